/*
 * Shows a list of EUser rows with letter headers and implements SectionIndexer, where a section is
 * the character code of a user's first sort letter. A long press opens a ListDialog; its choice
 * reaches opeContactHandler, which stores the chosen user in the user field and, for option 0,
 * shows a confirmation dialog. The confirmation reaches delContactHandler, which passes the stored
 * user to the registered listener. The user field carries state from the first handler to the
 * second.
 */
package com.solvatro.iznote.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.dialog.ListDialog;
import com.solvatro.iznote.dialog.TextViewDialog;
import com.solvatro.iznote.entity.EUser;

import java.util.List;

/**
 * 联系人适配器
 * 
 */
public class ContactsAdapter extends BaseAdapter implements SectionIndexer{

	/**
	 * Only one listener is kept; it is called only when a deletion is confirmed.
	 */
	private MyOnItemLongClickListener mListener;//每一个Item图标单击事件监听器--删除好友
	private List<EUser> userList = null;
	private Context mContext;
	/**
	 * The contact chosen in the most recent long-press dialog, read later when the confirmation
	 * arrives.
	 */
	private EUser user;
	
	//操作好友--删除好友
	Handler opeContactHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Acts only on what 41. "key" indexes userList, which is the row position given to
			// ListDialog, and "position" is the chosen operation.
			if(msg.what==41){
				Bundle bd = msg.getData();
				int pos = bd.getInt("position");
				int key = bd.getInt("key");
				user = userList.get(key);
				
				if (pos == 0) {//删除好友
					TextViewDialog delContact=new TextViewDialog(mContext, mContext
							.getResources().getString(R.string.tips), mContext
							.getResources().getString(R.string.del_contact),
							delContactHandler);
					delContact.showDialog();
				}
			}
		};
	};

	Handler delContactHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Acts only on what 11, and only when a listener has been registered.
			if (msg.what == 11 && mListener != null) {
				mListener.onDelContact(user);
			}
		};
	};
	
	public ContactsAdapter(Context mContext, List<EUser> list) {
		this.mContext = mContext;
		this.userList = list;
	}

	/**
	 * 当ListView数据发生变化时,调用此方法来更新ListView
	 */
	public void updateListView(List<EUser> list) {
		// The given list is stored as is, not copied, and becomes the list the adapter reads.
		this.userList = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return this.userList.size();
	}

	public Object getItem(int position) {
		return userList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View view, ViewGroup parent) {
		final EUser contact = userList.get(position);
		ViewHolder viewHolder;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(
					R.layout.adapter_contacts, null);
			viewHolder.llContact = (LinearLayout) view
					.findViewById(R.id.ll_constact);// 每一行
			viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);// 索引字母
			viewHolder.ivIcon = (ImageView) view.findViewById(R.id.iv_icon);// 好友头像(暂时没有用到)
			viewHolder.tvName = (TextView) view.findViewById(R.id.tv_contactname);// 好友名称
			viewHolder.tvLetter.clearFocus();
			viewHolder.tvLetter.setSelected(false);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// 根据position获取分类的首字母的Char ascii值
		int section = getSectionForPosition(position);
		
		// 如果当前位置等于该分类首字母的Char的位置
		// ，则认为此位置为该分类的第一个位置
		// The letter header shows only on the first row with that letter. This assumes userList is
		// sorted by sort letters.
		if (position == getPositionForSection(section)) {
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setText(contact.getSortLetters());
		} else {
			viewHolder.tvLetter.setVisibility(View.GONE);
		}
		
		// 显示好友名字
		viewHolder.tvName.setText(this.userList.get(position).getUsername());
		
		// Reset to white on every bind because a long press turns the row blue and rows are
		// recycled.
		viewHolder.llContact.setBackgroundColor(Color.WHITE);// 颜色
		
		//长按--删除好友
		viewHolder.llContact.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Returns false, so the long press is not consumed and other handlers still see
				// it.
				v.setBackgroundColor(Color.rgb(44,182,221));
				String[] list = mContext.getResources().getStringArray(R.array.friend_contact);
				
				ListDialog lvDialog=new ListDialog(mContext, "点击好友操作", 
						list, opeContactHandler, position);
				lvDialog.showDialog();
				
				return false;
			}
		});
		
		viewHolder.llContact.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				v.setBackgroundColor(Color.WHITE);
			}
		});
		
		/** 触屏 */
		viewHolder.llContact.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(Color.WHITE);
					break;
				}
				// Returns false so that click and long-press handling still run after the
				// highlight is cleared.
				return false;
			}
		});
		
		return view;

	}

	/**
	 * 根据ListView的当前位置获取分类的首字母的Char ascii值
	 */
	public int getSectionForPosition(int position) {
		// Uses the first character as is, with no upper-casing. For example, "A" gives 65. Empty
		// sort letters throw.
		return userList.get(position).getSortLetters().charAt(0);
	}

	/**
	 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
	 */
	public int getPositionForSection(int section) {
		// A linear scan that upper-cases each first character before comparing. It returns -1 when
		// no user matches.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = userList.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 提取英文的首字母，非英文字母用#代替。
	 */
	private String getAlpha(String str) {
		// Example: "  bob" gives "B", and a name that starts with a non-Latin character gives "#".
		// A string that is empty after trimming throws.
		String sortStr = str.trim().substring(0, 1).toUpperCase();
		// 正则表达式，判断首字母是否是英文字母
		if (sortStr.matches("[A-Z]")) {
			return sortStr;
		} else {
			return "#";
		}
	}

	@Override
	public Object[] getSections() {
		// No section objects are given; sections exist only as the character codes used by the two
		// methods above.
		return null;
	}

	static final class ViewHolder {
		LinearLayout llContact;// 每个Item布局
		TextView tvLetter;// 字母排序索引
		ImageView ivIcon;// 好友头像
		TextView tvName;// 好友名称
	}

	/**
	 * Replaces any listener set earlier.
	 */
	public void addOnMyItemLongClickListener(MyOnItemLongClickListener listener) {
		this.mListener = listener;
	}

	public interface MyOnItemLongClickListener {
		void onDelContact(EUser user);
	}
}
