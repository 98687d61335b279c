/*
 * Static validators that each return false for null input instead of throwing.
 */
package com.solvatro.iznote.util;

import java.util.regex.Pattern;

/**
 * 输入检查
 */
public class CheckStrUtil {
	// 密码长度 6 到 16 位
	public static final int PASSWORD_MIN = 6, PASSWORD_MAX = 16;
	/**
	 * The address is trimmed before matching, and its last domain label must be at least two
	 * letters.
	 */
	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	/**
	 * At most nine digits, so any match fits in an int and Integer.parseInt cannot overflow on it.
	 */
	private static final Pattern INTEGER = Pattern.compile("^-?\\d{1,9}$");

	private CheckStrUtil() {
	}

	public static boolean isInteger(String str) {
		return str != null && INTEGER.matcher(str).matches();
	}

	public static boolean checkEmail(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	public static boolean checkPasswordLength(String pwd) {
		// Length counts UTF-16 chars and both bounds are inclusive: 6 and 16 pass, 5 and 17 fail.
		return pwd != null && pwd.length() >= PASSWORD_MIN && pwd.length() <= PASSWORD_MAX;
	}
}
