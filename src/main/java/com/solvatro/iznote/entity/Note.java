/*
 * Holds one note record as a plain serializable bean: string identifiers, title, content and two
 * time strings, a group of int flags and counters, and string paths plus a book identifier. Each
 * field is read and written only through its own getter and setter pair. None of them validates,
 * defaults or derives anything, so nulls and any int value are stored exactly as given.
 */
package com.solvatro.iznote.entity;

import java.io.Serializable;

public class Note implements Serializable  {
	/**
	 * Java serialization compares this value with the one recorded in a serialized stream, so
	 * changing it makes notes serialized earlier fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 1002689639291948277L;
	private String noteid;// '文章标示',
	private String userid;// '用户标示',
	private String title;// '标题',
	private String content; // '内容缩略',
	/**
	 * Both time values are kept as text; nothing here parses them or checks their format.
	 */
	private String createtime;// '创建时间',
	private String updatetime;// '修改时间',
	/**
	 * The has*, isShare and isDelete values are plain ints rather than booleans, and nothing here
	 * limits them to 0 or 1, so the meaning of each value is left to callers.
	 */
	private int hasPic;
	private int hasVideo;
	private int hasAudio;
	private int hasScrawl;
	private int hasPen;
	private int isShare;
	private int orderNum;//排序方式
	private String thumb;//缩略图
	private int isDelete;//是否删除
	/**
	 * The field name carries an underscore while its accessors are getIsSync and setIsSync, so
	 * field-based tools such as Java serialization see "is_Sync" and getter-based bean tools see
	 * "isSync".
	 */
	private int is_Sync;//是否同步
	/**
	 * contentUri, dirUri and scrawlUri are raw strings; no URI parsing or path checking happens in
	 * this class.
	 */
	private String contentUri;
	private String dirUri;
	private String scrawlUri;
	private String bookid;

	public String getNoteid() {
		return noteid;
	}

	public void setNoteid(String noteid) {
		this.noteid = noteid;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getHasPic() {
		return hasPic;
	}

	public void setHasPic(int hasPic) {
		this.hasPic = hasPic;
	}

	public int getHasVideo() {
		return hasVideo;
	}

	public void setHasVideo(int hasVideo) {
		this.hasVideo = hasVideo;
	}

	public int getHasAudio() {
		return hasAudio;
	}

	public void setHasAudio(int hasAudio) {
		this.hasAudio = hasAudio;
	}

	public int getHasScrawl() {
		return hasScrawl;
	}

	public void setHasScrawl(int hasScrawl) {
		this.hasScrawl = hasScrawl;
	}

	public int getHasPen() {
		return hasPen;
	}

	public void setHasPen(int hasPen) {
		this.hasPen = hasPen;
	}

	public int getIsShare() {
		return isShare;
	}

	public void setIsShare(int isShare) {
		this.isShare = isShare;
	}

	public String getContentUri() {
		return contentUri;
	}

	public void setContentUri(String contentUri) {
		this.contentUri = contentUri;
	}

	public String getDirUri() {
		return dirUri;
	}

	public void setDirUri(String dirUri) {
		this.dirUri = dirUri;
	}

	public String getScrawlUri() {
		return scrawlUri;
	}

	public void setScrawlUri(String scrawlUri) {
		this.scrawlUri = scrawlUri;
	}

	public String getBookid() {
		return bookid;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

	public int getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(int orderNum) {
		this.orderNum = orderNum;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public int getIsDelete() {
		return isDelete;
	}

	public void setIsDelete(int isDelete) {
		this.isDelete = isDelete;
	}

	public int getIsSync() {
		return is_Sync;
	}

	public void setIsSync(int isSync) {
		this.is_Sync = isSync;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(String updatetime) {
		this.updatetime = updatetime;
	}

}
