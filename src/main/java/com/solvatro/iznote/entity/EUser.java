/*
 * Plain bean for a user. Every field has a getter and setter, and none checks or copies its input.
 * One object carries login data, server profile data and the UI state of the contact list.
 */
package com.solvatro.iznote.entity;

/**
 * 用户。fastjson 按 getter/setter 名绑定，登录、注册、修改密码、修改地区等请求与服务器返回的 datalist 都用这些属性名：
 * userid, username, password, email, newpwd, address, avatarUrl；sortLetters 与 checked 为联系人列表排序和选择所用。
 */
public class EUser {
	private String userid;
	private String username;
	private String password;
	private String email;
	private String newpwd;
	private String address;
	private String avatarUrl;
	private String sortLetters;// 拼音首字母，非字母为 "#"
	private boolean checked;// 分享时是否被选中

	/**
	 * BaseActivity.getLoginUser compares this value to decide whether the cached user is still
	 * current.
	 */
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

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getNewpwd() {
		return newpwd;
	}

	public void setNewpwd(String newpwd) {
		this.newpwd = newpwd;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	/**
	 * ContactsDialogAdapter reads the first char of this value, so it must be non-empty for users
	 * shown in that list.
	 */
	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	/**
	 * Named getChecked rather than isChecked. A new object starts as false.
	 */
	public boolean getChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
