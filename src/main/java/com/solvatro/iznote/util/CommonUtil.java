/*
 * Static helpers over three stores: a private preferences file (first-load flag, app id, last user
 * name, theme), the IZNoteProvide content provider (user and note rows), and the note directories
 * on disk. The read helpers query the provider, take the first or last row, close the cursor, and
 * fall back to a default or null when nothing is found. delNote links the stores: it updates the
 * user log, removes the table rows and the files, and then notifies observers of the note URI.
 */
package com.solvatro.iznote.util;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.solvatro.iznote.R;
import com.solvatro.iznote.entity.Device;
import com.solvatro.iznote.entity.EUser;
import com.solvatro.iznote.iosimpl.UserLogHelper;
import com.solvatro.iznote.provide.IZNoteProvide;

import ejava.util.UUID;

import java.io.File;

/**
 * 公共方法：首次启动标记与应用标识（保存在 preferences_file_key 文件中）、当前用户与设备、笔记主题、缩略图、附件打开、删除笔记等。
 */
public class CommonUtil {

	private CommonUtil() {
	}

	/**
	 * Every preference read and write goes through this one file. commit writes synchronously, so
	 * callers on the UI thread wait for the disk.
	 */
	private static SharedPreferences getSP(Context ctx) {
		return ctx.getSharedPreferences(ctx.getString(R.string.preferences_file_key),
				Context.MODE_PRIVATE);
	}

	public static boolean isFirstLoad(Context ctx) {
		// The default is true, so a fresh install counts as a first load until
		// setIsFistLoad(false) is called.
		return getSP(ctx).getBoolean(StaticUtil.ISFIRSTLOAD, true);
	}

	public static void setIsFistLoad(Context ctx, boolean isFirstLoad) {
		getSP(ctx).edit().putBoolean(StaticUtil.ISFIRSTLOAD, isFirstLoad).commit();
	}

	/**
	 * 生成本次安装的应用标识
	 */
	public static void setAppID(Context ctx) {
		// Each call makes a new random id and overwrites the old one, so getDevice reports a
		// different app id afterwards.
		getSP(ctx).edit().putString(StaticUtil.APPID, UUID.randomUUID().toSimpleString()).commit();
	}

	public static Device getDevice(Context ctx) {
		// Pairs the stored app id, which is null if setAppID never ran, with the system
		// ANDROID_ID.
		return new Device(getSP(ctx).getString(StaticUtil.APPID, null), Settings.Secure.getString(
				ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	/**
	 * 当前登录用户（sjw_user 中的一行）；未登录时为游客：userid 为 ""，username 为 "游客"。不返回 null。
	 * 用户名同时记到配置文件 StaticUtil.USER_NAME（我的界面在取用户后读它，退出登录后即显示游客）。
	 */
	public static EUser getUser(Context ctx) {
		EUser user = new EUser();
		user.setUserid(StaticUtil.USER_VISITOR_ID);
		user.setUsername(StaticUtil.USER_VISITOR);
		// Only the first row is used. If the provider returns null or no rows, the visitor values
		// set above remain.
		Cursor c = ctx.getContentResolver().query(IZNoteProvide.QUERY_USER_URI, null, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				user.setUserid(c.getString(c.getColumnIndex("_id")));
				user.setUsername(c.getString(c.getColumnIndex("username")));
				user.setPassword(c.getString(c.getColumnIndex("password")));
			}
			c.close();
		}
		// Written on every call, visitors included, so the stored name matches the most recent
		// lookup.
		getSP(ctx).edit().putString(StaticUtil.USER_NAME, user.getUsername()).commit();
		return user;
	}

	public static boolean currentIsVisitor(Context ctx) {
		// Each call runs a full provider query and a preferences write.
		return StaticUtil.USER_VISITOR_ID.equals(getUser(ctx).getUserid());
	}

	/**
	 * 笔记主题的图片资源：sjw_note.theme 中保存的主题名（StaticUtil.DRAW_NAMW）对应的 DRAW_IMG；
	 * 笔记没有主题时为最近选用的主题（preferences 中的 theme，未设置为 -1）。
	 */
	public static int loadTheme(Context ctx, String noteID) {
		Cursor c = ctx.getContentResolver().query(IZNoteProvide.QUERY_NOTE_URI, null,
				"noteid = ?", new String[] { noteID }, null);
		String theme = null;
		if (c != null) {
			if (c.moveToFirst()) {
				theme = c.getString(c.getColumnIndex("theme"));
			}
			c.close();
		}
		// A null or unknown theme matches no entry, so the method falls through to the saved
		// preference.
		for (int i = 0; i < StaticUtil.DRAW_NAMW.length; i++) {
			if (StaticUtil.DRAW_NAMW[i].equals(theme)) {
				return StaticUtil.DRAW_IMG[i];
			}
		}
		return getSP(ctx).getInt(StaticUtil.SETTINGS_THEME, -1);
	}

	/**
	 * 把 content 画在拉伸到 w x h 的背景图上（背景可为 null），用作笔记缩略图
	 */
	public static Bitmap getViewBitmap(int w, int h, Bitmap background, View content) {
		// Width and height are clamped to at least 1 because createBitmap throws on zero. The
		// background rect still uses the raw w and h.
		Bitmap bm = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		// White is filled first so that transparent parts of the background or content do not stay
		// transparent in the thumbnail.
		canvas.drawColor(Color.WHITE);
		if (background != null) {
			canvas.drawBitmap(background, null, new Rect(0, 0, w, h), null);
		}
		// content is drawn at its own laid-out size from the canvas origin. It is not scaled to w
		// x h.
		content.draw(canvas);
		return bm;
	}

	/**
	 * 用其他应用打开 uri（附件、音视频）
	 */
	public static void playURI(Context ctx, Uri uri, String mimeType) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK allows this to be called with a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, mimeType);
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(ctx, "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show();
		}
	}

	public static String getMIMEType(String name) {
		return FileUtil.getMIMEType(name);
	}

	public static boolean isAudioFileStyle(String name) {
		return FileUtil.isAudioFileStyle(name);
	}

	public static boolean isVedioFileStyle(String name) {
		return FileUtil.isVedioFileStyle(name);
	}

	/**
	 * 缩短过长（超过 12 个字符）的文件名以便显示，如 "abcdefghijklmn.png" 显示为 "abcdef...klmn.png"
	 */
	public static String getSubName(String name) {
		// Null becomes an empty string, and names of 12 chars or fewer are returned unchanged.
		if (name == null || name.length() <= 12) {
			return name == null ? "" : name;
		}
		int dot = name.lastIndexOf(".");
		// If there is no dot (-1) or the dot is within the first five chars, the first 6 and last
		// 5 chars are kept. For example, "abcdefghijklmnop" becomes "abcdef...lmnop".
		if (dot <= 4) {
			return name.substring(0, 6) + "..." + name.substring(name.length() - 5);
		}
		// Otherwise the 4 chars before the dot and the extension are kept. "abcdefghijklmnopq.txt"
		// has its dot at 17, substring(13) is "nopq.txt", and the result is "abcdef...nopq.txt".
		return name.substring(0, 6) + "..." + name.substring(dot - 4);
	}

	/**
	 * 删除笔记：先清掉它以前的日志并记一条删除日志，再删除笔记行、附件行和笔记目录
	 */
	public static void delNote(Context ctx, String noteId) {
		ContentResolver cr = ctx.getContentResolver();
		UserLogHelper ulh = UserLogHelper.getInstance();
		// Logging happens before the rows are deleted, so the delete entry is already recorded
		// even if a later step fails.
		ulh.delLog(ctx, noteId, null);
		ulh.addLog(ctx, UserLogHelper.Action.del, UserLogHelper.Model.note, noteId);
		cr.delete(IZNoteProvide.DELETE_NOTE_URI, "noteid=?", new String[] { noteId });
		cr.delete(IZNoteProvide.DELETE_ATTACHMENT_URI, "noteid=?", new String[] { noteId });
		// Files are removed last, after both tables, from NOTE_BASE_DIR/<noteId>.
		FileUtil.deleteDirectory(StaticUtil.NOTE_BASE_DIR + File.separator + noteId);
		// Tells observers registered on the note query URI that its data changed.
		cr.notifyChange(IZNoteProvide.QUERY_NOTE_URI, null);
	}

	/**
	 * 笔记所在笔记本的 id，笔记不存在时为 null
	 */
	public static String getNoteBookID(Context ctx, String noteId) {
		Cursor c = ctx.getContentResolver().query(IZNoteProvide.QUERY_NOTE_URI, null,
				"noteid = ?", new String[] { noteId }, null);
		String bookid = null;
		if (c != null) {
			if (c.moveToFirst()) {
				bookid = c.getString(c.getColumnIndex("bookid"));
			}
			c.close();
		}
		return bookid;
	}

	/**
	 * 笔记本中（按创建时间）最后一个笔记的 id，没有笔记时为 null
	 */
	public static String getLastNoteid(Context ctx, String bookid) {
		Cursor c = ctx.getContentResolver().query(IZNoteProvide.QUERY_NOTE_URI, null,
				"bookid = ?", new String[] { bookid }, null);
		String noteid = null;
		if (c != null) {
			// No sortOrder is passed, so the row taken is the last one in the provider's default
			// order.
			if (c.moveToLast()) {
				noteid = c.getString(c.getColumnIndex("_id"));
			}
			c.close();
		}
		return noteid;
	}

	/**
	 * ActionBar 背景：图片上覆盖一层透明度为 alpha（0-255）的 color
	 */
	public static void setActionBarBacground(Activity act, int drawableRes, int alpha, int color) {
		ActionBar ab = act.getActionBar();
		if (ab != null) {
			ColorDrawable cover = new ColorDrawable(color);
			// An alpha of 0 leaves the image unchanged, and 255 hides it under solid color. For
			// example, 128 tints it about halfway.
			cover.setAlpha(alpha);
			Drawable image = act.getResources().getDrawable(drawableRes);
			// The layer order puts the image below the color cover.
			ab.setBackgroundDrawable(new LayerDrawable(new Drawable[] { image, cover }));
		}
	}
}
