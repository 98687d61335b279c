/*
 * Static helpers for deleting, copying, sizing, sorting and typing files, plus one instance method
 * that needs a Context to resolve a content Uri. Every type check goes through the extension:
 * getFileType lowercases it and MimeTypeMap maps it. Audio, video and image tests therefore depend
 * only on the file name, never on the file's contents.
 */
package com.solvatro.iznote.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * 笔记目录与附件文件的工具。删除与复制单个文件由 org.peltevia.file.FileUtil 完成。
 */
public class FileUtil {
	/**
	 * Only getPathFromUri uses this field. The static helpers need no instance.
	 */
	private Context ctx;

	public FileUtil(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * file:// 或 content:// 的 Uri 转为文件路径，取不到时为 null
	 */
	public String getPathFromUri(Uri uri) {
		// The file scheme needs no lookup. Any other scheme is queried for its DATA column.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor c = ctx.getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		// A null cursor gives null, and so does an empty one.
		if (c == null) {
			return null;
		}
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * 递归删除目录
	 */
	public static boolean deleteDirectory(String dir) {
		return org.peltevia.file.FileUtil.delDir(dir);
	}

	/**
	 * 删除单个文件
	 */
	public static boolean deleteFiles(String path) {
		return org.peltevia.file.FileUtil.delFile(path);
	}

	/**
	 * 递归复制目录 src 到 dst
	 */
	public static boolean copyDirectiory(String src, String dst) {
		// listFiles is null when src is missing or is not a directory. The copy then fails before
		// dst is created.
		File[] files = new File(src).listFiles();
		if (files == null) {
			return false;
		}
		new File(dst).mkdirs();
		boolean ok = true;
		for (File f : files) {
			String target = dst + File.separator + f.getName();
			// &= keeps going after a failed file, so the rest are still copied, and the result is
			// false if any single copy failed.
			ok &= f.isDirectory() ? copyDirectiory(f.getPath(), target)
					: org.peltevia.file.FileUtil.copyFile(f.getPath(), target);
		}
		return ok;
	}

	/**
	 * 目录在前，再按名称排序
	 */
	public static File[] sort(File[] files) {
		if (files != null) {
			// Sorts the given array in place and returns that same array. Null is passed through.
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					if (a.isDirectory() != b.isDirectory()) {
						return a.isDirectory() ? -1 : 1;
					}
					// Comparison ignores case, so "b.txt" sorts before "C.txt".
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
		}
		return files;
	}

	/**
	 * 文件或目录（含子目录）的总大小
	 */
	public static long getFileSize(File file) {
		if (!file.isDirectory()) {
			// length() is 0 for a missing file, so missing paths add nothing to the total.
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		// A directory that cannot be listed counts as 0.
		if (files != null) {
			for (File f : files) {
				size += getFileSize(f);
			}
		}
		return size;
	}

	/**
	 * 如 1536 转为 "1.50KB"
	 */
	public static String formatFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		// Sizes under 1024 are printed whole. Larger sizes are divided by powers of 1024 and shown
		// with two decimals, so 3 * 1024 * 1024 gives "3.00MB".
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024d) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / (1024d * 1024)) + "MB";
		}
		return df.format(size / (1024d * 1024 * 1024)) + "GB";
	}

	public static String getFilename(String path) {
		return new File(path).getName();
	}

	/**
	 * 扩展名（小写，不含点），没有时为 ""
	 */
	public static String getFileType(String path) {
		String name = getFilename(path);
		int dot = name.lastIndexOf('.');
		// The last dot is used, so "a.tar.gz" gives "gz" and a name ending in a dot gives "".
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
	}

	public static boolean isImage(String type) {
		// type is the bare extension without the dot, in the form getFileType returns.
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type);
		return mime != null && mime.startsWith("image/");
	}

	/**
	 * 按扩展名取 MIME 类型，未知时为通配类型
	 */
	public static String getMIMEType(String name) {
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileType(name));
		// An unknown type becomes the wildcard, so isAudioFileStyle and isVedioFileStyle both
		// return false for it.
		return mime == null ? "*/*" : mime;
	}

	public static boolean isAudioFileStyle(String name) {
		return getMIMEType(name).startsWith("audio/");
	}

	public static boolean isVedioFileStyle(String name) {
		return getMIMEType(name).startsWith("video/");
	}
}
