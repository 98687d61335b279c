/*
 * Compares the running SDK_INT with platform version codes, so each check is true on the named
 * release and every later one.
 */
package org.peltevia.utils;

import android.os.Build;

/**
 * 系统版本判断
 */
public class VersionUtil {

	/** Android 3.0 (API 11) 及以上 */
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/** Android 4.3 (API 18) 及以上 */
	public static boolean hasJellyBeanMR2() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}
}
