/*
 * Shows user groups as expandable rows, with each group's members as children. Each header shows
 * the group title plus an owner name, looked up in the app's content provider by the group's
 * userid, or the name stored on the group when there is no match. The two indicator images follow
 * the expanded state.
 */
package com.solvatro.iznote.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.entity.EUser;
import com.solvatro.iznote.entity.UserGroup;
import com.solvatro.iznote.provide.IZNoteProvide;

import java.util.List;

public class GroupsAdapter extends BaseExpandableListAdapter {
	private Context mContext;
	private List<UserGroup> groups;
	/**
	 * Holds the last owner name looked up across binds. getGroupView overwrites it only when the
	 * query returns a cursor.
	 */
	private String name;

	public GroupsAdapter(Context context, List<UserGroup> groups) {
		this.mContext = context;
		this.groups = groups;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Expects every group to have a non-null user list; an empty list gives a group with no
		// children.
		return groups.get(groupPosition).getUserlist().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getUserlist().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A fresh holder is filled only for a newly inflated row; for a recycled row it is
		// replaced by the holder stored in the tag.
		GroupHolder groupHolder = new GroupHolder();
		UserGroup groupInfo = groups.get(groupPosition);
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.adapter_group, null);
			
			groupHolder.ivShowFriend = (ImageView) convertView
					.findViewById(R.id.iv_show_friend);
			groupHolder.tvGroupName = (TextView) convertView
					.findViewById(R.id.tv_group_name);
			groupHolder.tvGroupOwnerName = (TextView) convertView
					.findViewById(R.id.tv_groupowner_name);
			groupHolder.ivShowMember = (ImageView) convertView
					.findViewById(R.id.tv_show_member);

			convertView.setTag(groupHolder);
		} else {
			groupHolder = (GroupHolder) convertView.getTag();
		}

		if (groupInfo != null) {

			// 取得group所有人密友的用户名
			ContentResolver contentResolver = mContext.getContentResolver();
			// Matches rows whose userid equals the group's userid and reads "username" from the
			// first row. With no match, the group's own username is used. If the provider returns
			// a null cursor, name keeps the value left by the previous call.
			Cursor cursor = contentResolver.query(IZNoteProvide.QUERY_USER_URI,
					null, "userid=?",
					new String[] { groupInfo.getUserid() }, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					this.name = cursor.getString(cursor
							.getColumnIndex("username"));
				} else {
					this.name = groupInfo.getUsername();
				}
				cursor.close();
			}

			// Two spaces separate the title from the bracketed name, so title "Work" with owner
			// "Ann" shows as "Work  (Ann)".
			groupHolder.tvGroupName.setText(groupInfo.getTitle() + "  ("
					+ this.name + ")");
			// Both indicators get the same drawable: show_friend while expanded and unshow_friend
			// while collapsed.
			if (isExpanded) {
				groupHolder.ivShowMember
						.setBackgroundResource(R.drawable.show_friend);
				groupHolder.ivShowFriend
						.setBackgroundResource(R.drawable.show_friend);
			} else {
				groupHolder.ivShowMember
						.setBackgroundResource(R.drawable.unshow_friend);
				groupHolder.ivShowFriend
						.setBackgroundResource(R.drawable.unshow_friend);
			}
		}

		return convertView;

	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// 获取给定的子视图用来显示给定分组中的给定子元素
		EUser user = groups.get(groupPosition).getUserlist()
				.get(childPosition);
		// As with groups, the new holder is used only for a freshly inflated member row; a
		// recycled row brings its own holder in the tag.
		ItemHolder itemHolder = new ItemHolder();
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.adapter_group_member, null);
			itemHolder.tvName = (TextView) convertView
					.findViewById(R.id.tv_member_name);
			convertView.setTag(itemHolder);
		} else {
			itemHolder = (ItemHolder) convertView.getTag();
		}

		// A null member leaves the row's text as it was.
		if (user != null) {

			itemHolder.tvName.setText(user.getUsername());
		}
		return convertView;

	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	class GroupHolder {
		ImageView ivShowFriend;
		TextView tvGroupName;
		TextView tvGroupOwnerName;
		ImageView ivShowMember;
	}

	class ItemHolder {
		TextView tvName;
	}

}
