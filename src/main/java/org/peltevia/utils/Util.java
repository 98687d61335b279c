package org.peltevia.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.io.Closeable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.peltevia.constant.Constant;

public class Util {
	
    /**
     * Closes c and ignores any checked exceptions. Does nothing if c is null.
     * 
     * @param closeables
     *            Closeables to be closed and checked exceptions ignored.
     */
	public static void closeQuitely(Closeable... closeables) {
		if (closeables != null)
			for (Closeable c : closeables)
				if (c != null)
					try {
						c.close();
					} catch (RuntimeException rethrown) {
						throw rethrown;
					} catch (Exception ignoredException) {
					}
	}
	
    /**
     * Returns str with all leading and trailing occurrences of c removed.
     */
	public static String trim(final String str, final char c) {
		final char[] val = str.toCharArray();
		int st = 0;
		int len = val.length;

		while ((st < len) && (val[st] == c)) {
			st++;
		}
		// This loop is also bounded by st, so a string made only of c becomes "". For example,
		// trim("--a--", '-') gives "a".
		while ((st < len) && (val[len - 1] == c)) {
			len--;
		}
		// Returns the same instance when nothing was stripped.
		return ((st > 0) || (len < val.length)) ? str.substring(st, len) : str;
	}
	
	/**
	 * 設置軟鍵盤顯示狀態
	 * 
	 * @param act
	 * @param state
	 */
	public static void setSoftKeyboardState(Activity act, int state) {
		act.getWindow().setSoftInputMode(state);
	}
	
	/**
	 * 得到以时间戳为基础的自定义字符串
	 * 
	 * @param headstr
	 * @param footstr
	 * @return
	 */
	public static final String getTimeBasedStr(final String headstr, final String footstr) {
		return getTimeBasedStr(headstr, footstr, System.currentTimeMillis());
	}
	
	/**
	 * 得到以时间戳为基础的自定义字符串
	 * 
	 * @param headstr
	 * @param footstr
	 * @return
	 */
	public static final String getTimeBasedStr(final String headstr, final String footstr, final Long ms) {
		// A null headstr or footstr appears as the text "null".
		return new StringBuilder(String.valueOf(headstr))
				.append(getDefaultFormatTime(ms))
				.append(footstr).toString();
	}

	/**
	 * 得到格式化的当前时间
	 *
	 * @return
	 */
    public static final String getDefaultFormatTime() {
    	return getDefaultFormatTime(System.currentTimeMillis());
	}

	/**
	 * 得到格式化的时间
	 *
	 * @return
	 */
    public static final String getDefaultFormatTime(final Long ms) {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
		// output is 17 digits, from year down to milliseconds, with no separators.
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS", Constant.SYSTEM_LOCALE);// 设置日期格式
		return df.format(new Date(ms));
	}
	
	/**
	 * 釋放資源
	 * 
	 * @see android.view.View
	 * 
	 * @param view
	 */
	public static final void releaseResource(View... view) {
		if(view != null) {
			for(View v : view)
				unbindDrawables(v);
		}
	}
	
	/**
	 * 迴圈釋放內部所有的資源
	 * 
	 * @see android.view.View
	 * 
	 * @param view
	 */
	public static final void unbindDrawables(final View view) {
		if (view != null) {
			if (view.getBackground() != null) {
				// Clears the drawable's callback so it no longer references this view.
				view.getBackground().setCallback(null);
				view.setBackgroundDrawable(null);
			}
			if (view instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) view;
				final int size = vg.getChildCount();
				// Children are unbound before they are removed.
				for (int i = 0; i < size; i++) {
					unbindDrawables(vg.getChildAt(i));
				}
				// AdapterView 不支持 removeAllViews
				if (!(vg instanceof AdapterView)) {
					vg.removeAllViews();
				}
				// Groups return here, so only non-group views reach the ImageView step.
				return;
			}
			if (view instanceof ImageView) {
				ImageView iv = (ImageView) view;
				iv.setImageDrawable(null);
			}
		}
	}
	
	public static String toRightSlash(final String str) {
		// In a replacement string, "\\\\" is one literal backslash.
		return str.replaceAll("/", "\\\\");
	}
	
	public static String toLeftSlash(final String str) {
		// As a regex, "\\\\" matches a single backslash.
		return str.replaceAll("\\\\", "/");
	}

}
