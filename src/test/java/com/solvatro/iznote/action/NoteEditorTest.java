/*
 * Tests the note editor and the home tiles under Robolectric with native graphics and a paused
 * Choreographer, so time only moves when frames advances the main looper's clock. open builds
 * NoteInfoActivity from the noteID, notebookId and isNew extras; stroke and zigzag make touch
 * streams; choose and select reach the popup windows; and waitFor blocks until a condition holds,
 * for work that ends off the main thread such as saves. Results are read back from the provider's
 * note rows and from the note's folder under NOTE_BASE_DIR, whose files (note.json, thumb.jpg,
 * scrawl, handchar SVGs) show what a save wrote.
 */
package com.solvatro.iznote.action;

import static com.solvatro.iznote.action.Shares.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.solvatro.iznote.R;
import com.solvatro.iznote.iosimpl.NoteEditText;
import com.solvatro.iznote.iosimpl.NoteViewPagger;
import com.solvatro.iznote.iosimpl.SysBookHelper;
import com.solvatro.iznote.iosimpl.WordParseUtil;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.StaticUtil;

import ecom.android.camera.SelectPictureActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.peltevia.file.FileUtil;
import org.peltevia.handwrite.mode.AHandwriter;
import org.peltevia.handwrite.mode.NinePatchHandWriter;
import org.peltevia.handwrite.mode.TrilineHandWriter;
import org.peltevia.scrawl.ScrawlView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * The note editor (NoteInfoActivity with its HandWriteEditor) driven as a user would: taps,
 * strokes fed to the writer and the scrawl layer, popup menus and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteEditorTest {

	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// The editor brings its scrollbar to the front on every layout pass, which asks for the
		// next pass: frames run only as the clock moves, as on a device.
		ShadowChoreographer.setPaused(true);
	}

	private static void frames(long ms) {
		// Moves the main looper's clock forward by ms and runs whatever falls due, frames
		// included, since the Choreographer is paused.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}


	/**
	 * Builds the editor, lets 100 ms of frames lay it out, then gives its window focus; noteID and
	 * bookID may be null, as the scrollbar test passes them.
	 */
	private ActivityController<NoteInfoActivity> open(String noteID, String bookID, boolean isNew) {
		Intent i = new Intent(ctx, NoteInfoActivity.class);
		i.putExtra("noteID", noteID);
		i.putExtra("notebookId", bookID);
		i.putExtra("isNew", isNew);
		ActivityController<NoteInfoActivity> c = Robolectric.buildActivity(NoteInfoActivity.class, i).setup();
		frames(100);
		c.windowFocusChanged(true);
		return c;
	}

	private static void stroke(View v, float[][] points) {
		// All events share one down time; each later point is 10 ms after the one before, so 13
		// points span 120 ms.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i++) {
			// The first point is DOWN, the last UP and any between MOVE; the palette's three
			// points give DOWN, MOVE, UP.
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, points[i][0], points[i][1], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** A zigzag from (x0, y0) across w by h, drawn as one stroke. */
	private static float[][] zigzag(float x0, float y0, float w, float h) {
		// Thirteen points with x in twelve equal steps across w and y alternating between y0 and
		// y0 + h; zigzag(20, 60, 200, 40) runs from (20, 60) through (36.7, 100) to (220, 60).
		float[][] p = new float[13][];
		for (int i = 0; i < p.length; i++) {
			p[i] = new float[] { x0 + w * i / (p.length - 1), y0 + (i % 2 == 0 ? 0 : h) };
		}
		return p;
	}

	private static File noteDir(String noteID) {
		return new File(StaticUtil.NOTE_BASE_DIR, noteID);
	}

	/**
	 * The returned cursor is on its first row and the caller closes it; null when no row has that
	 * noteid.
	 */
	private Cursor note(String noteID) {
		Cursor c = ctx.getContentResolver().query(IZNoteProvide.QUERY_NOTE_URI, null, "noteid = ?",
				new String[] { noteID }, null);
		return c.moveToFirst() ? c : null;
	}

	/** Picks an item of the PopupMenu just shown (support PopupMenu: a list in a PopupWindow). */
	private void choose(int itemId) {
		// The list is found depth-first in the popup's content and searched by item id; a missing
		// id fails the test.
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) find(pw.getContentView(), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
				list.performItemClick(null, i, 0);
				frames(10);
				return;
			}
		}
		throw new AssertionError("no menu item " + itemId);
	}

	private static View find(View v, Class<?> type) {
		// Checks the view itself before its children and returns the first match in child order,
		// or null.
		if (type.isInstance(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), type);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private static void click(View v) {
		v.performClick();
		frames(10);
	}

	/** Writes one glyph on the writer shown and waits until it is a word in the text. */
	private static void writeGlyph(NoteInfoActivity a) throws Exception {
		frames(50);
		ViewGroup hw = (ViewGroup) a.findViewById(R.id.frameLayoutContainer);
		// The writer in use is the container's last child.
		final View writer = hw.getChildAt(hw.getChildCount() - 1);
		final NoteEditText content = (NoteEditText) a.findViewById(R.id.editor);
		final int before = content.length();
		// The stroke starts a twentieth of the way in and covers a quarter of the width and a
		// fifth of the height, so it stays inside the writer.
		stroke(writer, zigzag(writer.getWidth() / 20f, writer.getHeight() / 20f, writer.getWidth() / 4f,
				writer.getHeight() / 5f));
		frames(600);
		// A recognised glyph adds exactly one character to the editor's text.
		waitFor(() -> content.length() == before + 1);
	}

	@Test
	public void handwritingUsesTheWriterOfTheSettingsAndAGlyphBecomesAHandwrittenWord() throws Exception {
		// With 1 stored here the writer shown is a NinePatchHandWriter.
		ctx.getSharedPreferences(ctx.getString(R.string.preferences_file_key), 0).edit()
				.putInt(StaticUtil.SETTINGS_HANDWRITE_NUM, 1).commit();
		NoteInfoActivity a = open("hw1", "b1", true).get();
		// The mode buttons are found under drawable resource ids used as view ids.
		click(a.findViewById(R.drawable.tmp_handwrite));
		ViewGroup hw = (ViewGroup) a.findViewById(R.id.frameLayoutContainer);
		assertEquals(1, hw.getChildCount());
		assertTrue(hw.getChildAt(0) instanceof NinePatchHandWriter);
		// the writer's parse task lowers its own thread's priority, not the screen's
		assertEquals(android.os.Process.THREAD_PRIORITY_DEFAULT, android.os.Process.getThreadPriority(android.os.Process.myTid()));

		writeGlyph(a);
		NoteEditText content = (NoteEditText) a.findViewById(R.id.editor);
		// The glyph is character 0, drawn by one ImageSpan, and its handwriting is stored as a
		// single svg- file.
		assertEquals(1, content.getText().getSpans(0, 1, ImageSpan.class).length);
		String[] svg = new File(noteDir("hw1"), "handchar").list();
		assertEquals(1, svg.length);
		assertTrue(svg[0].startsWith("svg-"));

		click(a.findViewById(R.id.spaceBtn));
		click(a.findViewById(R.id.enterBtn));
		// The glyph reads as "p" in plain text, then the space and the newline; delete removes the
		// newline only.
		assertEquals("p \n", content.getText().toString());
		click(a.findViewById(R.id.delBtn));
		assertEquals("p ", content.getText().toString());
		// the first change put the note's row in its book
		assertEquals("b1", column("hw1", "bookid"));
	}

	@Test
	public void homeTilesOpenANewNoteInTheDefaultBookAndStartTheirAction() {
		FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HomeFragment())
				.commitNow();
		int[] tiles = { R.id.cv_note, R.id.cv_photo, R.id.cv_vedio, R.id.cv_recode };
		// Each tile must open the editor on the default book; the new note is never edited, so
		// every one of them shows the first untitled number.
		for (int tile : tiles) {
			click(home.findViewById(tile));
			Intent i = shadowOf(home).getNextStartedActivity();
			assertEquals(NoteInfoActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(SysBookHelper.getSysBookDefaultId(ctx), i.getStringExtra("notebookId"));
			NoteInfoActivity a = Robolectric.buildActivity(NoteInfoActivity.class, i).setup().get();
			frames(100);
			assertEquals("A未命名1", ((TextView) a.findViewById(R.id.title)).getText().toString());
			Intent started = shadowOf(a).getNextStartedActivity();
			// Note tile: the new note is page 1 of 1 and nothing else starts. Photo starts picture
			// selection, video asks for a capture, and the last tile shows a dialog instead.
			if (tile == R.id.cv_note) {
				assertEquals("1/1", ((TextView) a.findViewById(R.id.tv_pagenum)).getText().toString());
				assertNull(started);
			} else if (tile == R.id.cv_photo) {
				assertEquals(SelectPictureActivity.class.getName(), started.getComponent().getClassName());
			} else if (tile == R.id.cv_vedio) {
				assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.getAction());
			} else {
				assertTrue(ShadowDialog.getLatestDialog().isShowing());
			}
		}
	}

	@Test
	public void aNoteOfANotebookIsSavedWhenLeavingAndShowsItsTextAgain() throws Exception {
		// No noteID extra here: the note's id is learnt afterwards from the one row in b7.
		Intent i = new Intent(ctx, NoteInfoActivity.class);
		i.putExtra("notebookId", "b7");
		i.putExtra("bookName", "工作");
		i.putExtra("isNew", true);
		ActivityController<NoteInfoActivity> c = Robolectric.buildActivity(NoteInfoActivity.class, i).setup();
		frames(100);
		NoteInfoActivity a = c.get();
		assertEquals("工作", ((TextView) a.findViewById(R.id.tv_bookname)).getText().toString());
		((TextView) a.findViewById(R.id.title)).setText("周会");
		((NoteEditText) a.findViewById(R.id.editor)).append("议程");
		// Leaving the editor saves; the row exists once destroy returns, while the thumbnail and
		// the title update arrive later, hence the two waits.
		c.pause().stop().destroy();
		Cursor row = ctx.getContentResolver().query(IZNoteProvide.QUERY_NOTE_URI, null, "bookid = ?",
				new String[] { "b7" }, null);
		assertEquals(1, row.getCount());
		row.moveToFirst();
		final String id = row.getString(row.getColumnIndex("noteid"));
		row.close();
		waitFor(() -> new File(noteDir(id), "thumb.jpg").exists());
		waitFor(() -> "周会".equals(column(id, "title")));

		// Reopened by its id, the note shows its text once loaded, with its title and page 1 of 1.
		NoteInfoActivity b = open(id, "b7", false).get();
		final NoteEditText content = (NoteEditText) b.findViewById(R.id.editor);
		waitFor(() -> "议程".equals(content.getText().toString()));
		assertEquals("周会", ((TextView) b.findViewById(R.id.title)).getText().toString());
		assertEquals("1/1", ((TextView) b.findViewById(R.id.tv_pagenum)).getText().toString());
	}

	private String column(String noteID, String column) {
		Cursor c = note(noteID);
		// Returns null when the note has no row; the cursor is closed otherwise.
		String t = c == null ? null : c.getString(c.getColumnIndex(column));
		if (c != null) {
			c.close();
		}
		return t;
	}

	@Test
	public void keyboardAndScrawlModesAndTheSettingsDialogChangeTheWriter() throws Exception {
		// Stored width 12 is expected back as the writer's stroke width.
		ctx.getSharedPreferences(ctx.getString(R.string.preferences_file_key), 0).edit()
				.putInt(StaticUtil.SETTINGS_HANDWRITE_LINE_WIDTH, 12).commit();
		NoteInfoActivity a = open("m1", "b1", true).get();
		View hwPanel = a.findViewById(R.id.handwritePanels);
		View scrawlPanel = a.findViewById(R.id.scrawlPanel);
		// Scrawl shows only the scrawl panel, keyboard hides both panels, and handwriting brings
		// the handwriting panel back.
		click(a.findViewById(R.drawable.tmp_scrawl));
		assertEquals(View.VISIBLE, scrawlPanel.getVisibility());
		assertEquals(View.GONE, hwPanel.getVisibility());
		click(a.findViewById(R.drawable.tmp_keyboard));
		assertEquals(View.GONE, scrawlPanel.getVisibility());
		assertEquals(View.GONE, hwPanel.getVisibility());
		click(a.findViewById(R.drawable.tmp_handwrite));
		assertEquals(View.VISIBLE, hwPanel.getVisibility());

		click(a.findViewById(R.id.writeMode));
		Dialog d = ShadowDialog.getLatestDialog();
		// Red and the three-line writer are picked, then confirmed; the new writer replaces the
		// old one rather than sitting beside it.
		click(d.findViewById(R.id.notetextdialog_hongse));
		click(d.findViewById(R.id.notetextdialog_threeline));
		click(d.findViewById(R.id.notetextdialog_queding));
		frames(100);
		ViewGroup hw = (ViewGroup) a.findViewById(R.id.frameLayoutContainer);
		assertEquals(1, hw.getChildCount());
		AHandwriter writer = (AHandwriter) hw.getChildAt(0);
		assertTrue(writer instanceof TrilineHandWriter);
		assertEquals(12f, writer.getGestureStrokeWidth(), 0);
		writeGlyph(a);
		File[] svg = new File(noteDir("m1"), "handchar").listFiles();
		// The glyph written afterwards keeps the dialog's red colour in its SVG.
		assertTrue(FileUtil.loadTinyFile(svg[0].getPath()).toString().contains("#FF0000"));
	}

	@Test
	public void scrawlPenTypeColourUndoRedoAndClearAfterTheQuestion() {
		NoteInfoActivity a = open("s1", "b1", true).get();
		click(a.findViewById(R.drawable.tmp_scrawl));
		ScrawlView scrawl = (ScrawlView) a.findViewById(R.id.scrawl);
		// Strokes on hweContainer in scrawl mode become records of the ScrawlView, one per stroke.
		stroke(a.findViewById(R.id.hweContainer), zigzag(20, 60, 200, 40));
		assertEquals(1, scrawl.getScrawlRecord().size());

		click(a.findViewById(R.id.penType));
		choose(R.id.emboss);
		assertEquals(ScrawlView.PaintType.EMBOSS, scrawl.getPaintType());

		click(a.findViewById(R.id.palette));
		Dialog picker = ShadowDialog.getLatestDialog();
		frames(100);
		View wheel = ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		// The wheel's centre is taken as half its width on both axes; the stroke goes down 100 dp
		// to the right of it and lifts at the centre, which picks pure red and closes the picker.
		float c = wheel.getWidth() / 2f;
		float ring = 100 * wheel.getResources().getDisplayMetrics().density;
		stroke(wheel, new float[][] { { c + ring, c }, { c + ring, c }, { c, c } });
		assertEquals(0xFFFF0000, scrawl.getPaintColor());
		assertFalse(picker.isShowing());

		click(a.findViewById(R.id.undo));
		assertEquals(0, scrawl.getScrawlRecord().size());
		click(a.findViewById(R.id.redo));
		assertEquals(1, scrawl.getScrawlRecord().size());
		// Clear only asks first; the record stays until the dialog's confirm button is clicked.
		click(a.findViewById(R.id.clear));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(1, scrawl.getScrawlRecord().size());
		click(ask.findViewById(R.id.textviewdialog_queding));
		assertEquals(0, scrawl.getScrawlRecord().size());
	}

	@Test
	public void savedFromTheMoreMenuTheNoteKeepsTextHandwritingAndStrokes() throws Exception {
		NoteInfoActivity a = open("sv1", "b1", true).get();
		click(a.findViewById(R.drawable.tmp_handwrite));
		writeGlyph(a);
		((NoteEditText) a.findViewById(R.id.editor)).append("ab");
		click(a.findViewById(R.drawable.tmp_scrawl));
		// One glyph, two typed letters and one scrawl stroke, all saved together from the more
		// menu.
		stroke(a.findViewById(R.id.hweContainer), zigzag(20, 60, 200, 40));
		click(a.findViewById(R.id.more));
		choose(R.id.saveItem);
		// the saver writes the row's flags last
		waitFor(() -> "1".equals(column("sv1", "has_scrawl")));
		File dir = noteDir("sv1");
		assertTrue(new File(dir, "thumb.jpg").isFile());
		assertTrue(new File(dir, "note.json").isFile());
		assertTrue(new File(dir, "scrawl").isFile());
		assertEquals(1, new File(dir, "handchar").list().length);
		assertEquals("1", column("sv1", "has_pen"));
		assertEquals("A未命名1", column("sv1", "title"));

		NoteInfoActivity b = open("sv1", "b1", false).get();
		final NoteEditText content = (NoteEditText) b.findViewById(R.id.editor);
		// Reloaded, the note has three characters: the glyph at 0 as an ImageSpan, then "ab", plus
		// the one scrawl record.
		waitFor(() -> content.length() == 3);
		assertEquals("ab", content.getText().subSequence(1, 3).toString());
		assertEquals(1, content.getText().getSpans(0, 1, ImageSpan.class).length);
		assertEquals(1, ((ScrawlView) b.findViewById(R.id.scrawl)).getScrawlRecord().size());
	}

	@Test
	public void autoSaveRunsEveryMinutesOfTheSetting() throws Exception {
		ctx.getSharedPreferences(ctx.getString(R.string.preferences_file_key), 0).edit()
				.putInt(StaticUtil.SETTINGS_SAVETIME, 1).commit();
		NoteInfoActivity a = open("as1", "b1", true).get();
		((NoteEditText) a.findViewById(R.id.editor)).append("x");
		// With the setting at 1 minute nothing is written at 59 seconds; the next second starts
		// the save, shown by its toast, and note.json exists once the finishing toast appears.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
		frames(10);
		assertFalse(new File(noteDir("as1"), "note.json").exists());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		frames(10);
		assertEquals("自动保存中...", ShadowToast.getTextOfLatestToast());
		waitFor(() -> "保存完成".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(new File(noteDir("as1"), "note.json").exists());
	}

	private void addNote(String noteID, String bookID, String createtime) {
		ContentValues v = new ContentValues();
		v.put("noteid", noteID);
		v.put("bookid", bookID);
		v.put("userid", "");
		v.put("title", noteID);
		v.put("createtime", createtime);
		ctx.getContentResolver().insert(IZNoteProvide.INSERT_NOTE_URI, v);
	}

	@Test
	public void previousNextAndNewPageWithTheirPlaceInTheBook() {
		// Page order follows createtime, so p2 is page 2 of 3.
		addNote("p1", "pb", "2024-01-01 10:00:00");
		addNote("p2", "pb", "2024-01-02 10:00:00");
		addNote("p3", "pb", "2024-01-03 10:00:00");
		NoteInfoActivity a = open("p2", "pb", false).get();
		assertEquals("2/3", ((TextView) a.findViewById(R.id.tv_pagenum)).getText().toString());
		// Previous and next start the neighbouring note and finish the current editor; at either
		// end only a toast shows.
		click(a.findViewById(R.id.tv_pre));
		assertEquals("p1", shadowOf(a).getNextStartedActivity().getStringExtra("noteID"));
		assertTrue(a.isFinishing());

		a = open("p2", "pb", false).get();
		click(a.findViewById(R.id.tv_next));
		assertEquals("p3", shadowOf(a).getNextStartedActivity().getStringExtra("noteID"));
		a = open("p3", "pb", false).get();
		click(a.findViewById(R.id.tv_next));
		assertEquals("已经是最后一个了", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		a = open("p1", "pb", false).get();
		click(a.findViewById(R.id.tv_pre));
		assertEquals("已经是第一个了", ShadowToast.getTextOfLatestToast());

		// A new page started from the book counts as one past its last note, so it shows 4/4 and
		// its previous is p3.
		click(a.findViewById(R.id.tv_add));
		Intent add = shadowOf(a).getNextStartedActivity();
		assertTrue(add.getBooleanExtra("isNew", false));
		NoteInfoActivity n = Robolectric.buildActivity(NoteInfoActivity.class, add).setup().get();
		frames(100);
		assertEquals("4/4", ((TextView) n.findViewById(R.id.tv_pagenum)).getText().toString());
		// a new page not yet in the book goes back to the book's last note
		click(n.findViewById(R.id.tv_pre));
		assertEquals("p3", shadowOf(n).getNextStartedActivity().getStringExtra("noteID"));
	}

	@Test
	public void deletedFromTheMoreMenuTheNoteIsGoneAndStaysGoneWhenTheEditorPauses() {
		ActivityController<NoteInfoActivity> c = open("d1", "b1", true);
		NoteInfoActivity a = c.get();
		((NoteEditText) a.findViewById(R.id.editor)).append("x");
		click(a.findViewById(R.drawable.tmp_scrawl));
		// The typed letter and the stroke change the note, so its row exists before the delete.
		stroke(a.findViewById(R.id.hweContainer), zigzag(20, 60, 200, 40));
		assertNotNull(note("d1"));
		click(a.findViewById(R.id.more));
		choose(R.id.delItem);
		// Delete returns to the note list of the same book and finishes the editor; pausing and
		// destroying it afterwards must not write the note back.
		Intent list = shadowOf(a).getNextStartedActivity();
		assertEquals(NoteInfoListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("b1", list.getStringExtra("notebookId"));
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();
		assertNull(note("d1"));
		assertFalse(noteDir("d1").exists());
	}

	/** Long-presses the writer (the editor's selection mode and its menu), then selects st..en. */
	private static View select(NoteInfoActivity a, int st, int en) {
		ViewGroup hw = (ViewGroup) a.findViewById(R.id.frameLayoutContainer);
		View writer = hw.getChildAt(hw.getChildCount() - 1);
		long t = SystemClock.uptimeMillis();
		// The finger stays down for 1000 ms of frames, long enough to be a long press that opens
		// the selection popup.
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30, 30, 0);
		writer.dispatchTouchEvent(down);
		frames(1000);
		MotionEvent up = MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 30, 30, 0);
		writer.dispatchTouchEvent(up);
		frames(10);
		((NoteEditText) a.findViewById(R.id.editor)).setSelection(st, en);
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	@Test
	public void selectedWordsAreCopiedCutPastedAndDeletedHandwritingIncluded() throws Exception {
		NoteInfoActivity a = open("cp1", "b1", true).get();
		writeGlyph(a);
		NoteEditText content = (NoteEditText) a.findViewById(R.id.editor);
		content.append("ab");
		// Starting from "pab" (glyph then ab): copying 0..2 and pasting at 3 gives "pabpa" with
		// two glyph spans; cutting 1..3 gives "ppa", pasting at 3 gives "ppaab", and deleting 0..1
		// leaves "paab".
		click(select(a, 0, 2).findViewById(R.id.btn_MyNote_Copy));
		click(select(a, 3, 3).findViewById(R.id.btn_MyNote_Past));
		assertEquals("pabpa", content.getText().toString());
		assertEquals(2, content.getText().getSpans(0, 5, ImageSpan.class).length);
		click(select(a, 1, 3).findViewById(R.id.btn_MyNote_Cut));
		assertEquals("ppa", content.getText().toString());
		click(select(a, 3, 3).findViewById(R.id.btn_MyNote_Past));
		assertEquals("ppaab", content.getText().toString());
		click(select(a, 0, 1).findViewById(R.id.btn_MyNote_DeleteSelection));
		assertEquals("paab", content.getText().toString());

		click(a.findViewById(R.id.more));
		choose(R.id.saveItem);
		waitFor(() -> "1".equals(column("cp1", "has_pen")));
		// note.json keeps one entry per character: the glyph marked isPic "1", then the three
		// letters.
		JSONArray rows = JSON.parseArray(FileUtil.loadTinyFile(new File(noteDir("cp1"), "note.json").getPath())
				.toString());
		assertEquals(4, rows.size());
		assertEquals("1", rows.getJSONObject(0).getString("isPic"));
		assertEquals("aab", rows.getJSONObject(1).getString("text") + rows.getJSONObject(2).getString("text")
				+ rows.getJSONObject(3).getString("text"));
		// One SVG file remains for the glyph after the copies and the deletion.
		assertEquals(1, new File(noteDir("cp1"), "handchar").list().length);
	}

	@Test
	public void theDateIsInsertedAndTheChosenThemeStaysWithTheNote() throws Exception {
		NoteInfoActivity a = open("th1", "b1", true).get();
		click(a.findViewById(R.id.note_head_add));
		ListView add = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.lv_draw_titlepop);
		// Item 5 of the add list inserts the current date and time as yyyy-MM-dd HH:mm:ss.
		add.performItemClick(null, 5, 5);
		assertTrue(((TextView) a.findViewById(R.id.editor)).getText().toString()
				.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));

		click(a.findViewById(R.id.note_head_add));
		add = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lv_draw_titlepop);
		// Item 6 opens the theme grid; theme 2 is stored in the row by name and shown as the
		// background from DRAW_IMG at the same index.
		add.performItemClick(null, 6, 6);
		GridView themes = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.draw_style_pop_gv);
		themes.performItemClick(null, 2, 2);
		assertEquals(StaticUtil.DRAW_NAMW[2], column("th1", "theme"));
		assertEquals(StaticUtil.DRAW_IMG[2],
				shadowOf(a.findViewById(R.id.bg).getBackground()).getCreatedFromResId());

		// A reopened note gets its background from the stored theme.
		NoteInfoActivity b = open("th1", "b1", false).get();
		assertEquals(StaticUtil.DRAW_IMG[2],
				shadowOf(b.findViewById(R.id.bg).getBackground()).getCreatedFromResId());
	}

	@Test
	public void onlyAChangedNoteIsWrittenAndOnlyASavedNewNoteUsesUpItsNumber() throws Exception {
		// An editor closed without a change writes neither a row nor note.json.
		open("e1", "b1", true).pause().stop().destroy();
		frames(100);
		assertNull(note("e1"));
		assertFalse(new File(noteDir("e1"), "note.json").exists());

		ActivityController<NoteInfoActivity> c = open("e2", "b1", true);
		// The first new note is number 1 and, once it is saved, the next new note gets 2; the
		// unsaved e1 did not use a number.
		assertEquals("A未命名1", ((TextView) c.get().findViewById(R.id.title)).getText().toString());
		((NoteEditText) c.get().findViewById(R.id.editor)).append("x");
		c.pause().stop().destroy();
		waitFor(() -> new File(noteDir("e2"), "thumb.jpg").exists());
		NoteInfoActivity a = open("e3", "b1", true).get();
		assertEquals("A未命名2", ((TextView) a.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void autoSaveIsOffWhenItsSettingIsZero() throws Exception {
		ctx.getSharedPreferences(ctx.getString(R.string.preferences_file_key), 0).edit()
				.putInt(StaticUtil.SETTINGS_SAVETIME, 0).commit();
		NoteInfoActivity a = open("as0", "b1", true).get();
		((NoteEditText) a.findViewById(R.id.editor)).append("x");
		// Ten minutes pass with the setting at 0; the sleep and a second pass of frames give any
		// save started in the background time to show before checking that none did.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
		frames(10);
		Thread.sleep(200);
		frames(10);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(new File(noteDir("as0"), "note.json").exists());
	}

	@Test
	public void aWideGlyphAskedForAWidthAndAHeightKeepsItsShape() {
		// A 200 by 100 glyph asked for 100 by 100 comes back 200 wide and 100 tall, its 2:1 shape
		// kept.
		android.graphics.RectF r = WordParseUtil.calScaledSize(200f, 100f, 100f, 100f);
		assertEquals(200f, r.width(), 0);
		assertEquals(100f, r.height(), 0);
	}

	@Test
	public void theScrollbarMovesAsFarAsTheFinger() {
		View bar = open(null, null, true).get().findViewById(R.id.scrollbar);
		// dragDown15 drags the scrollbar and returns how far it moved, which must be 15 within
		// half a pixel.
		assertEquals(15, Rows.dragDown15(bar), 0.5);
	}

	@Test
	public void aSwipeFromTheRightBarIsTakenByThePager() {
		NoteViewPagger pager = new NoteViewPagger(ctx);
		pager.layout(0, 0, 1000, 1600);
		// On a 1000 px wide pager, a touch down at x = 995, 5 px from the right edge, is
		// intercepted by the pager.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 995, 800, 0);
		assertTrue(pager.onInterceptTouchEvent(down));
		down.recycle();
	}
}
