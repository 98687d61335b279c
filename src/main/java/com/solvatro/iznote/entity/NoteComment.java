/*
 * Serializable bean for one comment, with plain getters and setters and no checks, so it can
 * travel inside a NoteShare's commentList.
 */
package com.solvatro.iznote.entity;

import java.io.Serializable;

/**
 * 分享笔记的评论。content 为 IOSRow 数组的 JSON；atUserids/atusername 不为空时是对某人的回复。
 * 删除评论时整个对象原样发回服务器，commentid 用来认出它。
 */
public class NoteComment implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized forms readable as long as the fields change only
	 * compatibly.
	 */
	private static final long serialVersionUID = 1L;
	private String commentid;
	private String shareid;
	private String userid;
	private String username;
	private String content;
	/**
	 * atUserids and atusername are set together for a reply. The accessor casing differs
	 * (getAtUserids and getAtusername), and fastjson derives the keys from these names.
	 */
	private String atUserids;
	private String atusername;

	public String getCommentid() {
		return commentid;
	}

	public void setCommentid(String commentid) {
		this.commentid = commentid;
	}

	public String getShareid() {
		return shareid;
	}

	public void setShareid(String shareid) {
		this.shareid = shareid;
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAtUserids() {
		return atUserids;
	}

	public void setAtUserids(String atUserids) {
		this.atUserids = atUserids;
	}

	public String getAtusername() {
		return atusername;
	}

	public void setAtusername(String atusername) {
		this.atusername = atusername;
	}
}
