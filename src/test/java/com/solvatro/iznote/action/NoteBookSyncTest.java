/*
 * Runs the sync against the server from TestServer as two devices sharing one account inside a
 * single process. switchDevice moves the current device's database folder, files folder, note
 * folders and preferences into a temp directory, brings the other device's back, and sets the
 * provider up again; newDevice gives a fresh install its app ID and a logged-in user row. Content
 * is made the way the app makes it, through the notebook fragment's handler, the content resolver,
 * UserLogHelper and IOSSaveTask. sync taps the Sync menu item and returns the progress dialog's
 * lines. Two tests stand apart: DBUtil's row conversions on an in-memory database, and the refusal
 * when no user row exists.
 */
package com.solvatro.iznote.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.TestServer;
import com.solvatro.iznote.iosimpl.IOSSaveTask;
import com.solvatro.iznote.iosimpl.NoteDirHelper;
import com.solvatro.iznote.iosimpl.PhotoAttributes;
import com.solvatro.iznote.iosimpl.UserLogHelper;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.CommonUtil;
import com.solvatro.iznote.util.DBUtil;
import com.solvatro.iznote.util.StaticUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.peltevia.file.FileUtil;
import org.peltevia.richword.HandWriteWord;
import org.peltevia.richword.PlainTextWord;
import org.peltevia.richword.Word;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoteBookSyncTest {

	/**
	 * Written as every photo attachment and compared byte for byte after download.
	 */
	private static final byte[] PHOTO = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 };
	private Context ctx;
	/**
	 * Temp directory that holds each device's folders while it is switched out, named by device
	 * label plus folder index, e.g. "A0" for A's database folder.
	 */
	private File aside;
	/**
	 * Preference snapshots per device label, taken on switching away and written back on switching
	 * in.
	 */
	private final Map<String, Map<String, ?>> prefs = new HashMap<String, Map<String, ?>>();

	@Before
	public void setUp() throws Exception {
		TestServer.get();
		ctx = RuntimeEnvironment.getApplication();
		aside = Files.createTempDirectory("devices").toFile();
	}

	@Test
	public void notesReachTheOtherDeviceAndTheirChangesAndDeletesFollow() throws Exception {
		// device A: a notebook added on the Notebooks tab, two notes in it
		String user = "sync" + System.nanoTime();
		newDevice(user);
		String book = addNotebook("旅行");
		saveNote("n1", book, "你好", "image-n1.jpg");
		saveNote("n2", book, "再见", "image-n2.jpg");
		// Device A's notebook and both notes go up before any switch.
		assertSynced();

		// device B, fresh: gets them, changes one and deletes the other
		switchDevice("A", "B");
		newDevice(user);
		assertSynced();
		// The notebook arrives on B under the same bookid it was given on A.
		assertEquals(book, query(IZNoteProvide.QUERY_NOTEBOOK_URI, "title = ?", "旅行", "bookid"));
		for (String id : new String[] { "n1", "n2" }) {
			assertEquals(id.equals("n1") ? "你好" : "再见", query(IZNoteProvide.QUERY_NOTE_URI, "noteid = ?", id, "title"));
			assertEquals("attachment/image-" + id + ".jpg", query(IZNoteProvide.QUERY_ATTACHMENT_URI, "noteid = ?", id, "uri"));
			String dir = NoteDirHelper.getNoteDir(id);
			// Each downloaded photo and handwriting file must match what was written on A, with a
			// different photo name per note.
			assertArrayEquals(PHOTO, Files.readAllBytes(new File(dir, "attachment/image-" + id + ".jpg").toPath()));
			assertEquals(svg(id), read(new File(dir, "handchar/svg-" + id + ".svg")));
		}
		assertTrue(read(new File(NoteDirHelper.getNoteDir("n2"), "note.json")).contains("再见"));
		// the photo taken out as the editor's onDel does, another put in
		new File(NoteDirHelper.getNoteDir("n1"), "attachment/image-n1.jpg").delete();
		ctx.getContentResolver().delete(IZNoteProvide.DELETE_ATTACHMENT_URI, "uri = ?", new String[] { "attachment/image-n1.jpg" });
		saveNote("n1", book, "你好吗", "image-2.jpg");
		// n2 is deleted on B, which must remove it on A after the next sync.
		CommonUtil.delNote(ctx, "n2");
		assertSynced();

		// back on A: the change and the delete arrive
		switchDevice("B", "A");
		// No newDevice here: switching back restores A's database and preferences, so A is still
		// set up and logged in.
		assertSynced();
		assertEquals("你好吗", query(IZNoteProvide.QUERY_NOTE_URI, "noteid = ?", "n1", "title"));
		assertTrue(read(new File(NoteDirHelper.getNoteDir("n1"), "note.json")).contains("你好吗"));
		// One attachment row is left for n1, the new photo, so the removal on B reached A as well.
		assertEquals(1, count(IZNoteProvide.QUERY_ATTACHMENT_URI, "noteid = ?", "n1"));
		assertEquals("attachment/image-2.jpg", query(IZNoteProvide.QUERY_ATTACHMENT_URI, "noteid = ?", "n1", "uri"));
		assertNull(query(IZNoteProvide.QUERY_NOTE_URI, "noteid = ?", "n2", "title"));
		// The deleted note's folder under NOTE_BASE_DIR is gone on A, not only its row.
		assertFalse(new File(StaticUtil.NOTE_BASE_DIR, "n2").exists());
	}

	@Test
	public void aRenamedNotebookIsRenamedOnTheOtherDevice() throws Exception {
		String user = "rename" + System.nanoTime();
		newDevice(user);
		String book = addNotebook("旅行");
		assertSynced();
		switchDevice("A", "B");
		newDevice(user);
		assertSynced();
		// renamed on B as the tab's rename dialog does
		ContentValues cv = new ContentValues();
		cv.put("title", "远行");
		ctx.getContentResolver().update(IZNoteProvide.UPDATE_NOTEBOOK_URI, cv, "bookid=?", new String[] { book });
		// The rename is a row update plus an upd log entry for the notebook; both are done here,
		// in that order.
		UserLogHelper.getInstance().addLog(ctx, UserLogHelper.Action.upd, UserLogHelper.Model.notebook, book);
		assertSynced();

		switchDevice("B", "A");
		assertSynced();
		assertEquals("远行", query(IZNoteProvide.QUERY_NOTEBOOK_URI, "bookid = ?", book, "title"));
	}

	@Test
	public void aNoteThatCannotBeDownloadedIsReportedAndNotListed() throws Exception {
		String user = "lost" + System.nanoTime();
		newDevice(user);
		// The note is saved into the book id b1 without a notebook row for it being added first.
		saveNote("n1", "b1", "你好", "image-n1.jpg");
		assertSynced();
		// the note's file is gone from the server
		Object server = TestServer.get();
		// The server object's private dataDir field is read by reflection to reach its stored
		// files.
		java.lang.reflect.Field dataDir = server.getClass().getDeclaredField("dataDir");
		dataDir.setAccessible(true);
		File data = (File) dataDir.get(server);
		// The server keeps each note as sync/<user>/<noteid>.zip; deleting it makes B's download
		// of n1 fail.
		assertTrue(new File(data, "sync/" + user + "/n1.zip").delete());

		switchDevice("A", "B");
		newDevice(user);
		String lines = sync();
		// The failure line names the note by its title, and the note then gets no row on B.
		assertTrue(lines, lines.contains("下载文件 你好 失败！"));
		assertNull(query(IZNoteProvide.QUERY_NOTE_URI, "noteid = ?", "n1", "title"));
	}

	/** A row with a blob and a number past 32 bits, as the sync's conversions read it. */
	@Test
	public void rowsWithABlobOrALargeNumberConvertWhole() {
		// create(null) opens an in-memory database, so no file is involved.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE t (data BLOB, size INTEGER)");
		// 5000000000 is past Integer.MAX_VALUE (2147483647), so a conversion that reads the column
		// as an int would lose it.
		db.execSQL("INSERT INTO t VALUES (x'0102', 5000000000)");
		Cursor c = db.rawQuery("SELECT * FROM t", null);
		c.moveToFirst();
		com.alibaba.fastjson.JSONObject row = DBUtil.cursor2JSONObject(c);
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) row.get("data"));
		assertEquals(5000000000L, row.getLongValue("size"));
		// Each conversion gets a fresh cursor moved to the first row, so none depends on where an
		// earlier one left off.
		c = db.rawQuery("SELECT * FROM t", null);
		c.moveToFirst();
		// With true the blob becomes Base64 text: the bytes 01 02 encode as "AQI=".
		assertEquals("AQI=", DBUtil.simpleCursor2JSONObject(c, true).getString("data"));
		c = db.rawQuery("SELECT * FROM t", null);
		c.moveToFirst();
		assertArrayEquals(new byte[] { 1, 2 }, DBUtil.cursor2ContentValues(c, true).getAsByteArray("data"));
		// cursor2List fills the Size field named like the column; being a long it holds the full
		// value.
		assertEquals(5000000000L, DBUtil.cursor2List(Size.class, db.rawQuery("SELECT size FROM t", null)).get(0).size);
	}

	/**
	 * Target type for cursor2List; its one field is named after the queried column and is long so
	 * values past 32 bits fit.
	 */
	public static class Size {
		long size;
	}

	@Test
	public void aVisitorIsRefused() {
		// No newDevice call in this test, so there is no user row: Sync shows the login_foruse
		// toast and opens no dialog.
		shadowOf(openNotebooks().getActivity()).clickMenuItem(R.id.action_sync);
		assertEquals(ctx.getString(R.string.login_foruse), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** Adds a notebook as the Notebooks tab's add dialog does; returns its id. */
	private String addNotebook(String title) {
		// Message what 21 with the name under "content", the shape the name dialog sends;
		// handleMessage is called directly, so the row exists once it returns and is then found by
		// its title.
		Message add = Message.obtain(null, 21);
		Bundle b = new Bundle();
		b.putString("content", title);
		add.setData(b);
		openNotebooks().handler.handleMessage(add);
		return query(IZNoteProvide.QUERY_NOTEBOOK_URI, "title = ?", title, "bookid");
	}

	private NoteBookFragment openNotebooks() {
		// A bare FragmentActivity hosts the fragment; commitNow attaches it before its handler or
		// menu is used.
		FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		NoteBookFragment f = new NoteBookFragment();
		act.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		return f;
	}

	/** Taps Sync on the Notebooks tab, waits for the last progress line and returns the lines. */
	private String sync() throws Exception {
		shadowOf(openNotebooks().getActivity()).clickMenuItem(R.id.action_sync);
		TextView info = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_syntransinfo);
		// Polls up to 1000 times at 20 ms, about 20 seconds, idling the main looper each time so
		// progress lines posted from the sync reach the TextView; on timeout the text is returned
		// as it stands and the callers' checks fail.
		for (int i = 0; i < 1000 && !info.getText().toString().contains("同步完成!"); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return info.getText().toString();
	}

	private void assertSynced() throws Exception {
		String lines = sync();
		// The last two lines must be the status update and the final "同步完成!" line, and no line may
		// mention a failure.
		assertTrue(lines, lines.startsWith("开始同步...") && lines.endsWith("更新同步状态完成!\n同步完成!\n"));
		assertFalse(lines, lines.contains("失败"));
	}

	/** A fresh install's first launch and the user's login. */
	private void newDevice(String user) {
		CommonUtil.setAppID(ctx);
		ContentValues cv = new ContentValues();
		cv.put("userid", user);
		cv.put("username", user);
		// The inserted user row is what counts as logged in; aVisitorIsRefused shows Sync refused
		// without it.
		ctx.getContentResolver().insert(IZNoteProvide.INSERT_USER_URI, cv);
	}

	/** Puts the device's data (database, files, note folders, preferences) aside and brings back another's, if any. */
	private void switchDevice(String from, String to) throws Exception {
		File[] dirs = { ctx.getDatabasePath("iznote.db").getParentFile(), ctx.getFilesDir(), new File(StaticUtil.NOTE_BASE_DIR) };
		// Each folder goes aside, the other device's copy comes back if it exists, and mkdirs then
		// leaves an empty folder for a device seen for the first time.
		for (int i = 0; i < dirs.length; i++) {
			Files.move(dirs[i].toPath(), new File(aside, from + i).toPath());
			File back = new File(aside, to + i);
			if (back.exists()) {
				Files.move(back.toPath(), dirs[i].toPath());
			}
			dirs[i].mkdirs();
		}
		SharedPreferences sp = ctx.getSharedPreferences(ctx.getString(R.string.preferences_file_key), Context.MODE_PRIVATE);
		// A copy of the current values is taken before clear() empties the file.
		prefs.put(from, new HashMap<String, Object>(sp.getAll()));
		SharedPreferences.Editor e = sp.edit().clear();
		if (prefs.containsKey(to)) {
			for (Map.Entry<String, ?> kv : prefs.get(to).entrySet()) {
				// Booleans are written back as booleans; every other value comes back as its
				// String.valueOf text.
				if (kv.getValue() instanceof Boolean) {
					e.putBoolean(kv.getKey(), (Boolean) kv.getValue());
				} else {
					e.putString(kv.getKey(), String.valueOf(kv.getValue()));
				}
			}
		}
		// commit writes at once, so the next device sees its own preferences straight away.
		e.commit();
		// The provider is set up again after its database folder has been swapped.
		Robolectric.setupContentProvider(IZNoteProvide.class, "com.solvatro.iznote");
	}

	/** Saves a note as the editor does: its row and log entry, its words with one handwritten, and a photo. */
	private void saveNote(String id, String book, String text, String photoName) throws Exception {
		// A null title means no row yet: the first save inserts the row with an add log entry,
		// later saves only log upd.
		if (query(IZNoteProvide.QUERY_NOTE_URI, "noteid = ?", id, "title") == null) {
			ContentValues cv = new ContentValues();
			cv.put("noteid", id);
			cv.put("bookid", book);
			cv.put("userid", "x");
			ctx.getContentResolver().insert(IZNoteProvide.INSERT_NOTE_URI, cv);
			UserLogHelper.getInstance().addLog(ctx, UserLogHelper.Action.add, UserLogHelper.Model.note, id, book);
		} else {
			UserLogHelper.getInstance().addLog(ctx, UserLogHelper.Action.upd, UserLogHelper.Model.note, id, book);
		}
		String dir = NoteDirHelper.getNoteDir(id);
		HandWriteWord hand = new HandWriteWord();
		hand.setID(id);
		hand.setSvgXML(svg(id));
		// The handwriting goes to handchar/svg-<id>.svg, the path the other device's copy is
		// checked at.
		FileUtil.saveFile(dir + "/handchar/svg-" + id + ".svg", hand.toXmlString());
		Files.write(new File(dir, "attachment/" + photoName).toPath(), PHOTO);
		PhotoAttributes photo = new PhotoAttributes();
		photo.setUuid(photoName);
		photo.setUri("attachment/" + photoName);
		photo.setDisplayRect(new Rect(0, 0, 40, 30));
		photo.setViewRect(new Rect(0, 0, 300, 400));
		IOSSaveTask saver = new IOSSaveTask();
		// save runs on the saver's own thread; join waits up to 10 seconds for it before the test
		// goes on to sync.
		saver.init(ctx, id, dir, null);
		saver.save(new ArrayList<Word>(Arrays.<Word>asList(new PlainTextWord(text), hand)), text,
				Arrays.asList(photo), null, null);
		saver.getThread().join(10000);
	}

	/**
	 * The path differs per note by the id's second character, e.g. "n1" gives d="M1,2,1,9", so
	 * each note's SVG has its own content.
	 */
	private static String svg(String id) {
		return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"20\" height=\"20\" ><g><path line-width=\"3\" line-color=\"#000000\" d=\"M1,2,"
				+ id.charAt(1) + ",9\" ></path></g></svg>";
	}

	private String query(android.net.Uri uri, String where, String arg, String column) {
		Cursor c = ctx.getContentResolver().query(uri, null, where, new String[] { arg }, null);
		try {
			// Returns the named column of the first matching row, or null when nothing matches;
			// the cursor is closed either way.
			return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
		} finally {
			c.close();
		}
	}

	private int count(android.net.Uri uri, String where, String arg) {
		Cursor c = ctx.getContentResolver().query(uri, null, where, new String[] { arg }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
