/*
 * Feeds a checkable contact list. Each row shows the name, a letter header on the first contact of
 * each initial, and a checkbox whose state is written straight into the EUser. The list is held by
 * reference, so checks made in the dialog are read back from the same objects through
 * getCheckedChildren. Letters form groups only when the list is sorted by sortLetters.
 */
package com.solvatro.iznote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.entity.EUser;

import java.util.List;

/**
 * 选择联系人的适配器：按首字母分组显示，每个联系人可勾选（勾选状态保存在EUser.checked）
 */
public class ContactsDialogAdapter extends BaseAdapter {

	private List<EUser> userList;
	private Context mContext;

	public ContactsDialogAdapter(Context mContext, List<EUser> list) {
		this.mContext = mContext;
		this.userList = list;
	}

	public int getCount() {
		return userList.size();
	}

	public Object getItem(int position) {
		return userList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		final EUser contact = userList.get(position);
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.adapter_contacts_dialog, null);
			holder.tvLetter = (TextView) view.findViewById(R.id.catalog);
			holder.tvName = (TextView) view.findViewById(R.id.tv_contactname);
			holder.cbContact = (CheckBox) view.findViewById(R.id.cb_contact);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// 该字母的第一个联系人显示字母
		if (position == getPositionForSection(contact.getSortLetters().charAt(0))) {
			// Example: with sortLetters A, A, B, the search returns 0 for A and 2 for B. Rows 0
			// and 2 show a header and row 1 hides it. sortLetters must be non-empty.
			holder.tvLetter.setVisibility(View.VISIBLE);
			holder.tvLetter.setText(contact.getSortLetters());
		} else {
			holder.tvLetter.setVisibility(View.GONE);
		}
		holder.tvName.setText(contact.getUsername());
		// A recycled row still carries the listener of a previous contact. Without clearing it
		// first, setChecked would write this row's state into that contact.
		holder.cbContact.setOnCheckedChangeListener(null);
		holder.cbContact.setChecked(contact.getChecked());
		holder.cbContact.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				contact.setChecked(isChecked);
			}
		});
		return view;
	}

	/**
	 * 全部联系人，勾选的getChecked()为true
	 */
	public List<EUser> getCheckedChildren() {
		// Returns every contact, checked or not, so the caller filters on getChecked().
		return userList;
	}

	/**
	 * 第一个首字母为section的联系人位置，没有时返回-1
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			// Only the stored letter is upper-cased here, so the section passed in must already be
			// an upper-case char to match. The first match wins.
			if (userList.get(i).getSortLetters().toUpperCase().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	static final class ViewHolder {
		TextView tvLetter;
		TextView tvName;
		CheckBox cbContact;
	}
}
