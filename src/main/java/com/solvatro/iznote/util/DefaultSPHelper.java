/*
 * Reads and writes handwriting, display, theme and title-number settings in one private
 * SharedPreferences file named by a string resource. init must run with a Context before any
 * getter or setter, because getSP dereferences the stored context. Each setter writes through
 * commit, blocking until the write finishes and returning whether it succeeded. Each getter
 * supplies its own default when the key is absent, and the HWType and LineType getters map the
 * stored int through val.
 */
package com.solvatro.iznote.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.solvatro.iznote.R;

import org.peltevia.handwrite.HWType;
import org.peltevia.handwrite.LineType;

/**
 * 默认设置帮助,为默认设置的读取与保存提供方便
 * 
 */
public class DefaultSPHelper {
	/**
	 * This holds the application context, not the caller's, so keeping it in a static field does
	 * not keep an Activity alive.
	 */
	private static Context ctx;
	// 默认的手写要素设置
	private final static int DEFAULT_HANDWRITE_NUM = 2;
	/**
	 * Returned by getHandWriteLine when no line setting has been saved yet.
	 */
	private final static int DEFAULT_HANDWRITE_LINE = 1;

	private DefaultSPHelper() {
	}

	public static void init(Context context) {
		ctx = context.getApplicationContext();
	}

	public static SharedPreferences getSP() {
		// The file name comes from a string resource, so every caller shares the same file.
		// MODE_PRIVATE keeps it readable only by this app.
		return ctx.getSharedPreferences(ctx
				.getString(R.string.preferences_file_key), ctx.MODE_PRIVATE);
	}

	/**
	 * 获取手写数量
	 * 
	 * @return 手写数量
	 */
	public static int getHandWriteNum() {
		SharedPreferences sp = getSP();
		return sp.getInt(StaticUtil.SETTINGS_HANDWRITE_NUM,
				DEFAULT_HANDWRITE_NUM);
	}

	/**
	 * 获取手写数量类型。具体参考{@link HWType}
	 * 
	 * @return 手写数量类型
	 */
	public static HWType getHandWriteType() {
		int num = getHandWriteNum();
		// The stored number, or 2 when unset, is mapped through HWType.val.
		return HWType.val(num);
	}

	/**
	 * 保存手写数量设置
	 * 
	 * @param num
	 *            手写数量
	 */
	public static boolean setHandWriteNum(int num) {
		SharedPreferences sp = getSP();
		return sp.edit().putInt(StaticUtil.SETTINGS_HANDWRITE_NUM, num)
				.commit();
	}

	/**
	 * 保存手写数量类型到SharedPreferences
	 * 
	 * @param type
	 *            手写数量类型
	 */
	public static boolean setHandWriteNum(HWType type) {
		SharedPreferences sp = getSP();
		// type.val is stored under the same key as the int overload, so the two setters are
		// interchangeable.
		return sp.edit().putInt(StaticUtil.SETTINGS_HANDWRITE_NUM, type.val)
				.commit();
	}

	/**
	 * 获取手写线型
	 * 
	 * @return 线型
	 */
	public static int getHandWriteLine() {
		SharedPreferences sp = getSP();
		return sp.getInt(StaticUtil.SETTINGS_HANDWRITE_LINE,
				DEFAULT_HANDWRITE_LINE);
	}

	/**
	 * 获取手写线型类型,具体参考{@link LineType}
	 * 
	 * @return 线型
	 */
	public static LineType getHandWriteLineType() {
		int line = getHandWriteLine();
		return LineType.val(line);
	}

	/**
	 * 保存手写线型设置
	 * 
	 * @param num
	 *            线型
	 * @return 保存结果
	 */
	public static boolean setHandWriteLine(int num) {
		SharedPreferences sp = getSP();
		return sp.edit().putInt(StaticUtil.SETTINGS_HANDWRITE_LINE, num)
				.commit();
	}

	/**
	 * 保存手写线型设置
	 * 
	 * @param type
	 *            线型
	 * @return 保存结果
	 */
	public static boolean setHandWriteLine(LineType type) {
		SharedPreferences sp = getSP();
		return sp.edit().putInt(StaticUtil.SETTINGS_HANDWRITE_LINE, type.val)
				.commit();
	}
	/**
	 * 获取手写颜色设置
	 * @return 手写颜色设置
	 */
	public static int getHandWriteColor() {
		// This uses a literal key rather than a StaticUtil constant, so readers and writers must
		// keep the "setting_color" spelling identical. The default is white.
		return getSP().getInt("setting_color", Color.WHITE);
	}
	/**
	 * 获取手写粗细设置
	 * @return 手写粗细设置
	 */
	public static int getHandWriteLineWidth() {
		// The default width is 8 when nothing has been saved.
		return getSP().getInt("setting_line_width", 8);
	}
	/**
	 * 保存手写颜色设置
	 */
	public static boolean setHandWriteColor(int pos_color) {
		SharedPreferences sp=getSP();
		return sp.edit().putInt("setting_color", pos_color).commit();
	}
	/**
	 * 保存手写粗细设置
	 */
	public static boolean setHandWriteLineWidth(int cuxi) {
		SharedPreferences sp=getSP();
		return sp.edit().putInt("setting_line_width", cuxi).commit();
	}
	
	public static int getAutoSaveDuration() {
		SharedPreferences sp = getSP();
		// Returns 5 when no value has been saved.
		return sp.getInt(StaticUtil.SETTINGS_SAVETIME, 5);
	}
	
	public static int getFontSize() {
		SharedPreferences sp = getSP();
		// Returns 70 when no value has been saved.
		return sp.getInt(StaticUtil.SETTINGS_FONT_SIZE, 70);
	}
	
	/**
	 * 保存当前使用的主题
	 * @param theme 主题类型
	 */
	public static boolean setTheme(int theme) {
		SharedPreferences sp=getSP();
		return sp.edit().putInt("theme", theme).commit();
	}
	
	/**
	 * 获取当前使用的主题
	 * @return 主题类型，未设置时为-1
	 */
	public static int getTheme() {
		// -1 means no theme has been saved yet.
		return getSP().getInt("theme", -1);
	}
	
	/**
	 * 获取标题段编号
	 */
	public static int getTitleNum() {
		// Returns 0 until saveTitleNum has stored a value.
		return getSP().getInt("title_num", 0);
	}
	
	/**
	 * 保存标题段编号
	 */
	public static boolean saveTitleNum(int num) {
		SharedPreferences sp=getSP();
		return sp.edit().putInt("title_num", num).commit();
	}
}
