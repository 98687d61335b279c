/*
 * Mutable bean whose two fields are set and read only through their accessors; haveContent stays
 * false until it is set.
 */
package com.solvatro.iznote.entity;

/**
 * 笔记标题栏"打开"弹出列表的一项：标题，以及该项（附件、提醒）是否已有内容。
 */
public class OpenType {
	private String title;
	private boolean haveContent;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isHaveContent() {
		return haveContent;
	}

	public void setHaveContent(boolean haveContent) {
		this.haveContent = haveContent;
	}
}
