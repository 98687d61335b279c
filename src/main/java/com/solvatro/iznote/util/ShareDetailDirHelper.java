/*
 * Builds and creates per-note share cache directories under NOTE_BASE_DIR/sharecache. Each getter
 * calls createDir first and returns the path whether or not creation succeeded.
 */
package com.solvatro.iznote.util;

import java.io.File;

/**
 * 分享信息缓存获取目录帮助类
 * 文件 结构
 * @sharecache
 * 		@[noteid]
 * 			@attachment
 * 			|
 * 			@handchar
 *  */
public class ShareDetailDirHelper {
	
	private ShareDetailDirHelper() {
		    /* cannot be instantiated */
	}
	
	private static final String PATH = StaticUtil.NOTE_BASE_DIR + File.separator + StaticUtil.SHARE_CACHE + File.separator;
	
	public static final boolean createDir(String noteId) {
		String path = PATH + noteId + File.separator;
		File notedir = new File(path);
		File attdir = new File(path + "attachment");
		File hcdir = new File(path + "handchar");
		
		// True only when all three are directories afterwards; the && chain stops at the first
		// failure, so later folders aren't attempted.
		return (notedir.isDirectory() || notedir.mkdirs()) 
				&& (attdir.isDirectory() || attdir.mkdirs())
				&& (hcdir.isDirectory() || hcdir.mkdirs());
	}
	
	public static final String getAttachDir(String noteId) {
		createDir(noteId);
		// For note "42" this is .../sharecache/42/attachment, with no trailing separator, unlike
		// getBaseDir.
		return PATH + noteId + File.separator +  "attachment";
	}
	
	public static final String getHandcharDir(String noteId) {
		createDir(noteId);
		return PATH + noteId + File.separator + "handchar";
	}
	
	public static final String getNoteDir(String noteId) {
		createDir(noteId);
		return PATH + noteId;
	}
	
	public static final String getBaseDir() {
		File f = new File(PATH);
		if (!f.isDirectory()) {
			f.mkdirs();
		}
		return PATH;
	}
	
}
