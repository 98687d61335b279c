/*
 * Bean for one shared note, with comment and view counters and nested lists of attachments and
 * comments. Every nested type is Serializable, so the whole share can go into a Bundle. The lists
 * are stored by reference and stay null until set.
 */
package com.solvatro.iznote.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 朋友圈中的一条笔记分享（share/notes、users/share 返回的 datalist 每一项）。
 * summary 为 IOSRow 数组的 JSON；createtime 形如 "yyyy-MM-dd HH:mm:ss"。以 Bundle 传给 PersonShareNotesActivity，故须可序列化。
 */
public class NoteShare implements Serializable {
	private static final long serialVersionUID = 1L;
	private String shareid;
	private String userid;
	private String username;
	private String avatarUrl;
	private String title;
	private String remarks;
	private String createtime;
	private String summary;
	/**
	 * commentNum and lookNum default to 0 and are independent of commentList.size(). Nothing here
	 * keeps them in step.
	 */
	private int commentNum;
	private int lookNum;
	/**
	 * List itself is not Serializable, so serialization succeeds only if the concrete list passed
	 * to the setter is, such as an ArrayList.
	 */
	private List<Attachment> attachList;
	private List<NoteComment> commentList;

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

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	/**
	 * createtime stays a string and must be parsed wherever a date value is needed.
	 */
	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public int getCommentNum() {
		return commentNum;
	}

	public void setCommentNum(int commentNum) {
		this.commentNum = commentNum;
	}

	public int getLookNum() {
		return lookNum;
	}

	public void setLookNum(int lookNum) {
		this.lookNum = lookNum;
	}

	public List<Attachment> getAttachList() {
		return attachList;
	}

	/**
	 * The list is stored as given, not copied, so later changes made by the caller show through.
	 */
	public void setAttachList(List<Attachment> attachList) {
		this.attachList = attachList;
	}

	public List<NoteComment> getCommentList() {
		return commentList;
	}

	public void setCommentList(List<NoteComment> commentList) {
		this.commentList = commentList;
	}
}
