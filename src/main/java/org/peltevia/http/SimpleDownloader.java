package org.peltevia.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.peltevia.utils.Util;

/**
 * 以 GET 下载 url 的内容，在调用线程上执行（需在后台线程调用）
 */
public class SimpleDownloader {

	private static final int BUFFER_SIZE = 8 * 1024;

	public interface DownloadProgress {
		/** 总长度，未知时为 -1；在第一次 curDownLenth 之前调用 */
		void onGetLenth(long contentLenth);

		/** 已下载的字节数（累计） */
		void curDownLenth(long downLenth);
	}

	public static boolean downloadUrlToStream(String urlString, OutputStream os) {
		return downloadUrlToStream(urlString, os, null);
	}

	/**
	 * Copies the whole body into os and flushes it, so the caller can read what was written at
	 * once. os is left open. Returns false on any error or a status other than 200.
	 */
	public static boolean downloadUrlToStream(String urlString, OutputStream os, DownloadProgress progress) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(urlString).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			if (progress != null) {
				progress.onGetLenth(conn.getContentLength());
			}
			in = conn.getInputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			long total = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				os.write(buffer, 0, n);
				total += n;
				if (progress != null) {
					progress.curDownLenth(total);
				}
			}
			os.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			Util.closeQuitely(in);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Appends the body, decoded as UTF-8, to sb.
	 */
	public static boolean downloadUrlToStringBuilder(String urlString, StringBuilder sb) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		if (!downloadUrlToStream(urlString, os)) {
			return false;
		}
		try {
			sb.append(os.toString("UTF-8"));
		} catch (IOException e) {
			return false;
		}
		return true;
	}
}
