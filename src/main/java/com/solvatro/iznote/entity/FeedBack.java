/*
 * Two-field bean pairing feedback text with the sender's userid, which may stay null.
 */
package com.solvatro.iznote.entity;

/**
 * 意见反馈，以 JSON {content, userid} 发送，游客没有 userid。
 */
public class FeedBack {
	private String userid;
	private String content;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
