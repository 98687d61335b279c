/*
 * Mutable bean for one contact group that is filled through its setters. userlist starts as an
 * empty ArrayList, so getUserlist returns a list even for a group with no members, unless
 * setUserlist is given null.
 */
package com.solvatro.iznote.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友分组（服务器 contacts/list 返回的 datalist 每一项）：groupid, title, userid(组的创建者), username(创建者用户名), userlist。
 * groupid 为 "00000000" 的组是联系人本身。
 */
public class UserGroup {
	private String groupid;
	private String title;
	private String userid;
	private String username;
	/**
	 * setUserlist stores the given reference itself, so later changes to the caller's list show up
	 * here.
	 */
	private List<EUser> userlist = new ArrayList<EUser>();

	public String getGroupid() {
		return groupid;
	}

	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public List<EUser> getUserlist() {
		return userlist;
	}

	public void setUserlist(List<EUser> userlist) {
		this.userlist = userlist;
	}
}
