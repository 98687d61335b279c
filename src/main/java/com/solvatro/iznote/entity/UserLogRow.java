/*
 * All seven fields are strings, times included, and have getters only. Nothing in the class
 * assigns them, so each stays null until it is set from outside by field name.
 */
package com.solvatro.iznote.entity;

/**
 * sjw_user_log 的一行。DBUtil.cursor2List 按字段名填充，同步时 fastjson 按 getter 名写入 datalist。
 */
public class UserLogRow {
	private String logid;
	private String action;
	private String model;
	private String contentid;
	private String fid;
	private String createtime;
	private String updatetime;

	public String getLogid() {
		return logid;
	}

	public String getAction() {
		return action;
	}

	public String getModel() {
		return model;
	}

	public String getContentid() {
		return contentid;
	}

	public String getFid() {
		return fid;
	}

	public String getCreatetime() {
		return createtime;
	}

	public String getUpdatetime() {
		return updatetime;
	}
}
