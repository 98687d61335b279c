/*
 * Carries one attachment's ids, layout numbers and flags. Only some fields have accessors, and the
 * int layout values are read and written through camelCase methods that map onto the snake_case
 * fields.
 */
package com.solvatro.iznote.entity;

import java.io.Serializable;

/**
 * 附件，即 sjw_attachment 的一行。DBUtil.cursor2List/obj2ContentValue 按字段名对应列名，故字段名即列名；
 * 服务器 JSON 用驼峰键（locationX, tagWidth ...），fastjson 按 getter/setter 名绑定。
 * type: 0 图片, 1 视频, 2 音频, 3 其他（StaticUtil.AttachType），列为 TEXT。
 */
public class Attachment implements Serializable {
	/**
	 * The class is Serializable, so attachments can travel inside a NoteShare's attachList.
	 */
	private static final long serialVersionUID = 1L;
	private String attachid;
	private String userid;
	private String noteid;
	private String uri;
	private String title;
	private String type;
	private String sha1;
	private String createtime;
	private String updatetime;
	private int tag_width;
	private int tag_height;
	private int location_x;
	private int location_y;
	private int canvas_width;
	private int canvas_height;
	private int is_sync;
	private String thumb;
	private int is_delete;

	public String getAttachid() {
		return attachid;
	}

	public void setAttachid(String attachid) {
		this.attachid = attachid;
	}

	/**
	 * noteid has no getter, so it can be set here but not read back through an accessor.
	 */
	public void setNoteid(String noteid) {
		this.noteid = noteid;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public int getType() {
		// A null type reads as 0. Any other text must parse as an integer, or parseInt throws
		// NumberFormatException. Example: a stored "2" returns 2.
		return type == null ? 0 : Integer.parseInt(type);
	}

	public void setType(int type) {
		// The int is stored as decimal text, so 3 becomes "3" and getType gives 3 back.
		this.type = String.valueOf(type);
	}

	/**
	 * Each camelCase pair reads and writes the matching snake_case field, for example setTagWidth
	 * writes tag_width.
	 */
	public int getTagWidth() {
		return tag_width;
	}

	public void setTagWidth(int tagWidth) {
		this.tag_width = tagWidth;
	}

	public int getTagHeight() {
		return tag_height;
	}

	public void setTagHeight(int tagHeight) {
		this.tag_height = tagHeight;
	}

	public int getLocationX() {
		return location_x;
	}

	public void setLocationX(int locationX) {
		this.location_x = locationX;
	}

	public int getLocationY() {
		return location_y;
	}

	public void setLocationY(int locationY) {
		this.location_y = locationY;
	}

	public int getCanvasWidth() {
		return canvas_width;
	}

	public void setCanvasWidth(int canvasWidth) {
		this.canvas_width = canvasWidth;
	}

	public int getCanvasHeight() {
		return canvas_height;
	}

	public void setCanvasHeight(int canvasHeight) {
		this.canvas_height = canvasHeight;
	}
}
