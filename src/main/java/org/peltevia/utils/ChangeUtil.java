package org.peltevia.utils;

/**
 * 拼接带编号的字符串，如 ("A未命名", 3, "") 得到 "A未命名3"
 */
public class ChangeUtil {

	public static String changeToString(String prefix, int num, String suffix) {
		return prefix + num + suffix;
	}
}
