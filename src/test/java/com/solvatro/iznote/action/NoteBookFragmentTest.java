/*
 * Drives the notebook grid of MainActivity through clicks, the options menu and its dialogs, then
 * checks the outcome through provider queries and started intents. setUp seeds three notebook rows
 * with the Rows helpers, builds the activity, clicks the hbbb view and only then looks up gv_note,
 * so every test starts on a grid of three books. The expected title lists put the two sysbook_
 * rows ahead of the others, and the tests use positions in that order: 0 and 1 are the sysbook_
 * rows, 2 is "旧书" (b1), and 3 is whatever a test adds.
 */
package com.solvatro.iznote.action;

import static com.solvatro.iznote.action.Rows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.TestServer;
import com.solvatro.iznote.dialog.EditTextHaveListDialog;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.StaticUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoteBookFragmentTest {
	/**
	 * Set again before every test by setUp; grid is the notebook GridView found inside this
	 * activity.
	 */
	private MainActivity act;
	private GridView grid;

	@Before
	public void setUp() {
		TestServer.get();
		// Only b1 gets 0 as its last argument; the tests below treat this row, at grid position 2,
		// as the book that can be long-pressed for a menu and deleted.
		book("b1", "旧书", 0);
		book("sysbook_default", "默认笔记本", 1);
		book("sysbook_work", "工作", 1);
		act = Robolectric.buildActivity(MainActivity.class).setup().get();
		// gv_note is looked up only after this click and an idle pass, so the grid is in place
		// before any test touches it.
		act.findViewById(R.id.hbbb).performClick();
		idle();
		grid = (GridView) act.findViewById(R.id.gv_note);
	}

	@Test
	public void addsANotebookAndOpensIt() {
		shadowOf(act).clickMenuItem(R.id.action_add);
		idle();
		// type returns null when the name is accepted and the refusal text otherwise, as
		// titleChecks shows.
		assertNull(type("读书笔记"));
		assertEquals("[默认笔记本, 工作, 旧书, 读书笔记]", column(IZNoteProvide.QUERY_NOTEBOOK_URI, "title", null).toString());
		// Position 0 of the adapter is the first sysbook_ row, matching the order of the
		// provider's title column above.
		assertEquals("默认笔记本", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_notebook_name)).getText());
		assertEquals(4, grid.getAdapter().getCount());

		// Position 3 is the book just added; its title and that same position come back as the
		// bookName and pos extras.
		tap(grid, 3);
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(NoteInfoListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("读书笔记", next.getStringExtra("bookName"));
		assertEquals(3, next.getIntExtra("pos", -1));
	}

	/** The app's provider, keeping each cursor it hands out. */
	public static class Kept extends IZNoteProvide {
		/**
		 * Static so the test can read what the provider instance built by Robolectric handed out;
		 * the test clears it first so only the taps' queries are counted.
		 */
		static final List<Cursor> given = new ArrayList<Cursor>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			Cursor c = super.query(uri, projection, selection, args, order);
			given.add(c);
			return c;
		}
	}

	@Test
	public void tapsLeaveNoQueryOpen() {
		// Registering Kept under the app's authority makes the resolver route the grid's queries
		// through it.
		Robolectric.buildContentProvider(Kept.class).create("com.solvatro.iznote");
		Kept.given.clear();
		tap(grid, 0);
		tap(grid, 1);
		// Exactly one query per tap, and each cursor must already be closed when the tap returns.
		assertEquals(2, Kept.given.size());
		for (Cursor c : Kept.given) {
			assertTrue(c.isClosed());
		}
	}

	@Test
	public void aLongPressOnOwnNotebookOpensTheMenuOnly() {
		idle();
		// Holding the book at position 2 shows a list dialog titled with its name and starts no
		// activity.
		hold(grid, 2);
		assertEquals("旧书", title(dialog(), R.id.listviewdialog_title));
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	@Test
	public void titleChecks() {
		shadowOf(act).clickMenuItem(R.id.action_add);
		idle();
		// Three refusals in turn: a blank name, a 21-character name (ten, ten, then one more), and
		// a name already taken; none adds a row, so the count stays at 3.
		assertEquals(act.getString(R.string.no_note_title), type("  ").toString());
		assertEquals(act.getString(R.string.title_tolong), type("一二三四五六七八九十一二三四五六七八九十一").toString());
		assertEquals(act.getString(R.string.note_alreadhave), type("工作").toString());
		assertEquals(3, column(IZNoteProvide.QUERY_NOTEBOOK_URI, "title", null).size());
	}

	/** The name dialog with its text preset (not a hint): an edited name is sent on confirm. */
	@Test
	public void presetNameEditedIsSent() {
		// A one-slot array lets the anonymous handler pass back the "content" string of the
		// message it receives.
		final String[] sent = new String[1];
		new EditTextHaveListDialog(act, "书名", "旧书", new String[] { "旧书" }, false, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				sent[0] = msg.getData().getString("content");
			}
		}).showDialog();
		android.app.Dialog d = dialog();
		((EditText) d.findViewById(R.id.edittextdialog_content)).setText("新书");
		d.findViewById(R.id.edittextdialog_queding).performClick();
		idle();
		assertEquals("新书", sent[0]);
		// Confirming both sends the edited text and dismisses the dialog.
		assertFalse(d.isShowing());
	}

	@Test
	public void renamesOnlyOwnNotebooks() {
		shadowOf(act).clickMenuItem(R.id.action_add);
		idle();
		type("新书");
		android.app.Dialog added = dialog();
		// A long press on the sysbook_ row at 0 opens nothing new: the latest dialog is still the
		// add dialog.
		longPress(grid, 0);
		assertTrue(dialog() == added);
		// The added book at 3 gets a menu whose item 1 leads to the name dialog; a taken name is
		// refused there, and then 改名 replaces 新书 at the same place in the list.
		longPress(grid, 3);
		pick(1);
		assertEquals(act.getString(R.string.add_notebook_error), type("工作").toString());
		assertNull(type("改名"));
		assertEquals("[默认笔记本, 工作, 旧书, 改名]", column(IZNoteProvide.QUERY_NOTEBOOK_URI, "title", null).toString());
	}

	@Test
	public void deletingANotebookLogsAndRemovesItsNotes() throws Exception {
		// One note with one attachment in b1, so deleting the book has rows, files and the log to
		// clean up.
		note("n1", "b1", "甲", 1, "2026-01-01 10:00:00");
		attachment("a1", "n1");
		assertEquals(1, column(IZNoteProvide.QUERY_ATTACHMENT_URI, "attachid", "noteid=?", "n1").size());

		// Position 2 is b1; menu item 0 and the confirmation remove it with its note, the note's
		// attachment and folder, and leave one del log entry for the note and one for the book.
		longPress(grid, 2);
		pick(0);
		confirm();
		assertEquals("[默认笔记本, 工作]", column(IZNoteProvide.QUERY_NOTEBOOK_URI, "title", null).toString());
		assertEquals(0, column(IZNoteProvide.QUERY_NOTE_URI, "noteid", "bookid=?", "b1").size());
		assertEquals(0, column(IZNoteProvide.QUERY_ATTACHMENT_URI, "attachid", "noteid=?", "n1").size());
		assertFalse(new File(StaticUtil.NOTE_BASE_DIR, "n1").exists());
		assertEquals("[del note b1]", logs("n1").toString());
		assertEquals("[del notebook b1]", logs("b1").toString());
	}
}
