/*
 * Writes a directory tree into a zip stream and extracts a zip stream into a directory, both
 * synchronously. Failure is reported as false after the stack trace is printed. zip walks the tree
 * recursively through add, which writes one entry per file plus an explicit entry for each empty
 * directory. copy streams the bytes in both directions.
 */
package com.solvatro.iznote.iosimpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 笔记目录的压缩与解压（同步、分享用）。zip 的条目名为 "<noteid>/..."，解压到笔记根目录即还原笔记目录。
 * 与 util.ZipUtil（在线程中压缩并通知 Handler）不同，这里是静态的同步方法，不关闭传入的流。
 */
public class ZipUtil {
	private ZipUtil() {
	}

	/**
	 * 把目录 dir 压缩到 os，条目名相对于 dir 的上级目录
	 */
	public static boolean zip(String dir, OutputStream os) {
		File src = new File(dir);
		try {
			ZipOutputStream zos = new ZipOutputStream(os);
			// The root entry name is the directory's own name, so zipping /x/notes/123 gives
			// entries like 123/a.svg.
			add(zos, src, src.getName());
			// finish writes the zip's central directory without closing os, and flush pushes it
			// out to the caller's stream.
			zos.finish();
			zos.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void add(ZipOutputStream zos, File file, String name) throws IOException {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			// listFiles returns null on an I/O error. This aborts the whole zip rather than
			// silently skipping the folder.
			if (files == null) {
				throw new IOException("cannot list " + file);
			}
			// An empty directory needs its own entry with a trailing slash, or it would not exist
			// after unzipping.
			if (files.length == 0) {
				zos.putNextEntry(new ZipEntry(name + "/"));
				zos.closeEntry();
			}
			for (File f : files) {
				add(zos, f, name + "/" + f.getName());
			}
		} else {
			zos.putNextEntry(new ZipEntry(name));
			FileInputStream in = new FileInputStream(file);
			try {
				copy(in, zos);
			} finally {
				in.close();
			}
			zos.closeEntry();
		}
	}

	/**
	 * 把 in 中的 zip 解压到目录 dir；条目不得指向 dir 之外
	 */
	public static boolean unzip(InputStream in, String dir) {
		try {
			File base = new File(dir).getCanonicalFile();
			ZipInputStream zis = new ZipInputStream(in);
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File target = new File(base, entry.getName()).getCanonicalFile();
				// Canonical paths resolve .. and symlinks. Appending the separator stops a sibling
				// such as base2 from passing the prefix test, and an entry that resolves to base
				// itself is rejected.
				if (!target.getPath().startsWith(base.getPath() + File.separator)) {
					throw new IOException("entry outside " + dir + ": " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// Parent directories are created here because an archive may list files
					// without any preceding directory entries.
					target.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(target);
					try {
						// Reading zis returns -1 at the end of the current entry, not at the end
						// of the archive, so only this entry is copied.
						copy(zis, out);
					} finally {
						out.close();
					}
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
	}
}
