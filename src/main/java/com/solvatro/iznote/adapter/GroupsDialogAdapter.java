/*
 * Backs a dialog list of user groups with one checkbox per row, and turns each tick into a shared
 * set of selected users rather than a set of groups. getView rebuilds every row's tick from that
 * set: a row shows checked only when its group has at least one user and all of them are in the
 * set. The row's listener adds or removes the group's whole user list. Because all groups share
 * the set, unticking one group drops its users and can clear overlapping groups on the next
 * rebind; getCheckedGroupChildren hands the live set to the caller.
 */
package com.solvatro.iznote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.entity.EUser;
import com.solvatro.iznote.entity.UserGroup;

import java.util.HashSet;
import java.util.List;

public class GroupsDialogAdapter extends BaseAdapter {
	private List<UserGroup> groups;// 组用户分组列表数据
	private Context mContext;

	/**
	 * Filled only through the row checkboxes and returned by reference, so callers see later
	 * changes.
	 */
	private HashSet<EUser> checkedGroupChildren = new HashSet<EUser>();

	public GroupsDialogAdapter(Context context, List<UserGroup> groups) {
		super();
		this.mContext = context;
		this.groups = groups;
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Captured as final so the row's listener acts on the group bound at this position.
		final UserGroup groupInfo = groups.get(position);// 这个用户组中的所有用户，包括他们的userlist[]

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.adapter_groups, null);
			holder.cbGroup = (CheckBox) convertView.findViewById(R.id.cb_group);
			// The shared row layout is adapted here: the checkbox is forced visible and the friend
			// icon hidden.
			holder.cbGroup.setVisibility(View.VISIBLE);
			holder.ivShowFriend = (ImageView) convertView
					.findViewById(R.id.iv_show_friend);
			holder.ivShowFriend.setVisibility(View.GONE);
			holder.tvGroupName = (TextView) convertView
					.findViewById(R.id.tv_group_name);
			holder.tvOwnerName = (TextView) convertView
					.findViewById(R.id.tv_groupowner_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tvGroupName.setText(groups.get(position).getTitle());

		//反显
		holder.cbGroup.setOnCheckedChangeListener(null);
		// The listener was detached just above, so setChecked on a recycled row does not fire the
		// previous row's listener and change the shared set. An empty group is never shown
		// checked, since containsAll of an empty list is always true.
		if (!groupInfo.getUserlist().isEmpty() && checkedGroupChildren.containsAll(groupInfo.getUserlist())) {
			holder.cbGroup.setChecked(true);
		} else {
			holder.cbGroup.setChecked(false);
		}
		holder.cbGroup
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							if (!checkedGroupChildren.contains(groupInfo
									.getUserlist())) {
								buttonView.setChecked(true);
								checkedGroupChildren.addAll(groupInfo
										.getUserlist());
							}
						} else {
							buttonView.setChecked(false);
							// Removes every user of this group, including users also reached
							// through other checked groups.
							checkedGroupChildren.removeAll(groupInfo
									.getUserlist());
						}
					}
				});


		return convertView;
	}

	/**
	 * 返回选中的要分享的组的对象(这个组对应所有要被分享的用户对这个对象)
	 */

	public HashSet<EUser> getCheckedGroupChildren() {
		return checkedGroupChildren;
	}

	class ViewHolder {
		ImageView ivShowFriend;
		TextView tvGroupName;
		TextView tvOwnerName;
		CheckBox cbGroup;
	}

}
