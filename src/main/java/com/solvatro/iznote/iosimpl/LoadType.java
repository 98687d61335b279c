package com.solvatro.iznote.iosimpl;

/**
 * Kinds of note content.
 */
public enum LoadType {
	/**
	 * 标题
	 */
	TITLE,
	/**
	 * 手写文字
	 */
	HANDWORD,
	/**
	 * 图片
	 */
	PHOTOS,
	/**
	 * 草稿线
	 */
	SCRAWLS,
	/**
	 * 视频
	 */
	MOVIE,
	/**
	 * 录音
	 */
	RECORD;
}
