/*
 * Maps a note id to directories under NOTE_BASE_DIR: the note directory with attachment and
 * handchar inside it. Each getter first tries to create the full layout, then returns the path
 * whether or not that worked.
 */
package com.solvatro.iznote.iosimpl;

import com.solvatro.iznote.util.StaticUtil;

import java.io.File;

public class NoteDirHelper {

	private static final String PATH = StaticUtil.NOTE_BASE_DIR
			+ File.separator;

	private NoteDirHelper() {
	}

	public static final boolean createDir(String noteid){
		String p = PATH + noteid + File.separator;
		File base = new File(p);
		File attach = new File(p + "attachment");
		File handchar = new File(p + "handchar");
		// True only if all three directories exist afterward; it stops at the first one that
		// cannot be made.
		return (base.isDirectory() || base.mkdirs())
				&& (attach.isDirectory() || attach.mkdirs())
				&& (handchar.isDirectory() || handchar.mkdirs());
	}

	public static final String getAttachDir(String noteid) {
		createDir(noteid);
		return PATH + noteid + File.separator + "attachment";
	}

	public static final String getHandcharDir(String noteid) {
		createDir(noteid);
		return PATH + noteid + File.separator + "handchar";
	}

	public static final String getNoteDir(String noteid) {
		createDir(noteid);
		// Unlike getBaseDir, this path has no trailing separator.
		return PATH + noteid;
	}

	public static final String getBaseDir() {
		File base = new File(PATH);
		if(!base.isDirectory()){
			base.mkdirs();
		}
		return PATH;
	}
}
