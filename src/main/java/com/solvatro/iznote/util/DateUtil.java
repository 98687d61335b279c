/*
 * Produces timestamps as text and splits timestamp text into its numeric fields.
 */
package com.solvatro.iznote.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具。createtime/updatetime 以文本保存并按文本排序，故两种取法都用 "yyyy-MM-dd HH:mm:ss"，按文本排序即按时间排序。
 */
public class DateUtil {
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	private DateUtil() {
	}

	/**
	 * 当前时间，如 "2015-02-19 08:30:05"
	 */
	public static String getCurrentTime() {
		// A new SimpleDateFormat is made on each call because the class is not thread-safe.
		// Locale.US keeps the digits ASCII, so text order still matches time order.
		return new SimpleDateFormat(FORMAT, Locale.US).format(new Date());
	}

	/**
	 * 当前日期（与 getCurrentTime 同格式，二者都写入 updatetime）
	 */
	public static String getCurrentDate() {
		return getCurrentTime();
	}

	/**
	 * 拆分时间文本: [0]年 [1]月 [2]日 [3]时 [4]分 [5]秒，缺少的部分为 ""
	 */
	public static String[] getTime(String time) {
		String[] result = { "", "", "", "", "", "" };
		if (time != null) {
			// Splits on runs of non-digits, so text in the form yyyy-MM-dd HH:mm gives five parts
			// and the seconds slot stays empty. Any parts after the sixth are dropped.
			String[] parts = time.trim().split("\\D+");
			System.arraycopy(parts, 0, result, 0, Math.min(parts.length, result.length));
		}
		return result;
	}
}
