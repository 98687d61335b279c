package com.solvatro.iznote.action;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.StaticUtil;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Rows in the app's database and taps on its dialogs, for the notebook, history and collection tests. */
final class Rows {
	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/** A notebook row as SplashActivity (type 1) or NoteBookFragment (type 0) writes it. */
	static void book(String id, String title, int type) {
		ContentValues v = new ContentValues();
		v.put("bookid", id);
		v.put("title", title);
		v.put("type", type);
		v.put("icon", "loosepapers");
		ctx().getContentResolver().insert(IZNoteProvide.INSERT_NOTEBOOK_URI, v);
	}

	static void note(String id, String bookid, String title, int order, String updatetime) {
		ContentValues v = new ContentValues();
		v.put("noteid", id);
		v.put("userid", "");
		v.put("bookid", bookid);
		v.put("title", title);
		v.put("order_num", order);
		v.put("createtime", updatetime);
		v.put("updatetime", updatetime);
		ctx().getContentResolver().insert(IZNoteProvide.INSERT_NOTE_URI, v);
	}

	/** An attachment row of the note, and a file in the note's folder. */
	static void attachment(String id, String noteid) throws Exception {
		ContentValues v = new ContentValues();
		v.put("attachid", id);
		v.put("noteid", noteid);
		v.put("uri", id + ".jpg");
		ctx().getContentResolver().insert(IZNoteProvide.INSERT_ATTACHMENT_URI, v);
		File dir = new File(StaticUtil.NOTE_BASE_DIR, noteid);
		dir.mkdirs();
		new File(dir, id + ".jpg").createNewFile();
	}

	/** The values of one column, row by row. */
	static List<String> column(Uri uri, String column, String where, String... args) {
		List<String> result = new ArrayList<String>();
		Cursor c = ctx().getContentResolver().query(uri, null, where, args, null);
		while (c.moveToNext()) {
			result.add(c.getString(c.getColumnIndex(column)));
		}
		c.close();
		return result;
	}

	/** "action model fid" of each user-log row about contentid. */
	static List<String> logs(String contentid) {
		List<String> result = new ArrayList<String>();
		Cursor c = ctx().getContentResolver().query(IZNoteProvide.QUERY_USERLOG_URI, null, "contentid=?", new String[] { contentid }, null);
		while (c.moveToNext()) {
			result.add(c.getString(c.getColumnIndex("action")) + " " + c.getString(c.getColumnIndex("model")) + " " + c.getString(c.getColumnIndex("fid")));
		}
		c.close();
		return result;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Taps row i of the latest list dialog (ListDialog, ListByCursorAdapterDialog). */
	static void pick(int i) {
		ListView lv = (ListView) dialog().findViewById(R.id.listviewdialog_lv);
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		idle();
	}

	/** Types into the latest text dialog and confirms; returns the error shown, or null. */
	static CharSequence type(String text) {
		Dialog d = dialog();
		EditText et = (EditText) d.findViewById(R.id.edittextdialog_content);
		et.setError(null);
		et.setText(text);
		d.findViewById(R.id.edittextdialog_queding).performClick();
		idle();
		return et.getError();
	}

	/** Confirms the latest TextViewDialog. */
	static void confirm() {
		dialog().findViewById(R.id.textviewdialog_queding).performClick();
		idle();
	}

	static void longPress(AdapterView<?> v, int i) {
		v.getOnItemLongClickListener().onItemLongClick(v, null, i, i);
		idle();
	}

	/** Presses the view at y 30, moves the finger 15 down and gives where the view is then. */
	static float dragDown15(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 30, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 5, 45, 0));
		return v.getY();
	}

	/** Holds row i down past the long-press time, then lets go, as a finger does. */
	static void hold(AdapterView<?> v, int i) {
		View row = v.getChildAt(i - v.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	static void tap(AdapterView<?> v, int i) {
		v.performItemClick(null, i, i);
		idle();
	}

	/** The text of a TextView of the dialog. */
	static String title(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}
}
