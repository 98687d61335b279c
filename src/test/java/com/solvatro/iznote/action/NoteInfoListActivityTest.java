/*
 * Robolectric tests for the note-list screen of one notebook. They cover listing, the sort and
 * view toggles, switching notebooks through the action bar, the long-press menu (rename, move,
 * copy, delete, files), bulk delete and drag reordering. setUp seeds three notebooks and three
 * notes through the Rows helpers and opens the screen on "b1". Results are checked through adapter
 * row titles, provider columns and what logs() returns for a note. A test that seeds more data
 * calls start() again so the new screen reads it.
 */
package com.solvatro.iznote.action;

import static com.solvatro.iznote.action.Rows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.adapter.LvNoteinfoAdapter;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.StaticUtil;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoteInfoListActivityTest {
	private NoteInfoListActivity act;

	@Before
	public void setUp() {
		book("sysbook_default", "默认笔记本", 1);
		book("b1", "旧书", 0);
		book("b2", "新书", 0);
		// Notes n1 and n2 belong to b1 and n3 to b2, so the screen opened on b1 lists two titles.
		note("n1", "b1", "甲", 1, "2026-01-01 10:00:00");
		note("n2", "b1", "乙", 2, "2026-01-02 10:00:00");
		note("n3", "b2", "丙", 3, "2026-01-03 10:00:00");
		act = start();
	}

	private NoteInfoListActivity start() {
		Intent i = new Intent(ctx(), NoteInfoListActivity.class).putExtra("notebookId", "b1").putExtra("bookName", "旧书");
		NoteInfoListActivity a = Robolectric.buildActivity(NoteInfoListActivity.class, i).setup().get();
		// Called after setup() so that posted work has run before the caller reads any view.
		idle();
		return a;
	}

	/**
	 * Joins each row's tv_info_title with no separator, using fresh adapter views, so rows "甲" and
	 * "乙" give "甲乙". It works for the list and for the grid, since both are AdapterViews.
	 */
	private String titles(int id) {
		android.widget.AdapterView<?> v = (android.widget.AdapterView<?>) act.findViewById(id);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < v.getAdapter().getCount(); i++) {
			View row = v.getAdapter().getView(i, null, v);
			b.append(((TextView) row.findViewById(R.id.tv_info_title)).getText());
		}
		return b.toString();
	}

	@Test
	public void listsSortsAndSwitchesNotebooks() {
		assertEquals("甲乙", titles(R.id.lv_noteinfo));
		shadowOf(act).clickMenuItem(R.id.action_show_sort);
		shadowOf(act).clickMenuItem(R.id.action_show_type);
		assertEquals(View.VISIBLE, act.findViewById(R.id.gv_noteinfo).getVisibility());
		// After reopening, the grid is still chosen and the sort is still reversed. Grid rows
		// prefix the notebook name, so "旧书/乙旧书/甲" is "旧书/乙" followed by "旧书/甲".
		act = start();
		assertEquals(View.GONE, act.findViewById(R.id.rl_list_noteinfo).getVisibility());
		assertEquals("旧书/乙旧书/甲", titles(R.id.gv_noteinfo));

		// Navigation index 2 lands on b2, as the grid's "新书/丙" shows.
		act.getActionBar().setSelectedNavigationItem(2);
		idle();
		assertEquals("新书/丙", titles(R.id.gv_noteinfo));
		// Add opens the editor for the notebook now selected, not the one the screen was started
		// with.
		shadowOf(act).clickMenuItem(R.id.action_add);
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(NoteInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("b2", next.getStringExtra("notebookId"));
		assertTrue(next.getBooleanExtra("isNew", false));
	}

	@Test
	public void aLongPressOpensTheMenuOnly() {
		// A hold shows the menu titled with the note and starts no activity.
		hold(list(), 0);
		assertEquals("甲", title(dialog(), R.id.listviewdialog_title));
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	@Test
	public void renameRefusesAnExistingTitle() {
		longPress(list(), 0);
		pick(0);
		// Menu item 0 is rename. "丙" already exists in b2, so a title clash is refused across
		// notebooks; type() returns null once the title is accepted.
		assertEquals(act.getString(R.string.add_note_error), type("丙").toString());
		assertNull(type("丁"));
		assertEquals("[丁]", column(IZNoteProvide.QUERY_NOTE_URI, "title", "noteid=?", "n1").toString());
		assertEquals("[upd note b1]", logs("n1").toString());
	}

	@Test
	public void movesAndCopiesToAnotherNotebook() throws Exception {
		attachment("a1", "n2");

		longPress(list(), 0);
		// Item 1 offers two targets, and the second leads to the move confirmation; the bookid
		// check after confirm shows that it is b2.
		pick(1);
		assertEquals(2, ((ListView) dialog().findViewById(R.id.listviewdialog_lv)).getAdapter().getCount());
		pick(1);
		assertEquals(act.getString(R.string.moveTo), title(dialog(), R.id.textviewdialog_title));
		confirm();
		assertEquals("[b2]", column(IZNoteProvide.QUERY_NOTE_URI, "bookid", "noteid=?", "n1").toString());
		// A move is logged as a delete from the old notebook plus an add to the new one.
		assertEquals("[del note b1, add note b2]", logs("n1").toString());

		// After the move, row 0 of b1 is n2 ("乙"), so this copies n2 together with its attachment
		// a1.
		longPress(list(), 0);
		pick(2);
		pick(1);
		assertEquals(act.getString(R.string.copyTo), title(dialog(), R.id.textviewdialog_title));
		confirm();
		// The copy gets its own noteid, found by notebook and title.
		String copy = column(IZNoteProvide.QUERY_NOTE_URI, "noteid", "bookid=? and title=?", "b2", "乙").get(0);
		assertEquals(1, column(IZNoteProvide.QUERY_ATTACHMENT_URI, "attachid", "noteid=? and title is null", copy).size());
		assertTrue(new File(StaticUtil.NOTE_BASE_DIR, copy + "/a1.jpg").exists());
		assertEquals("[add note b2]", logs(copy).toString());
		// Copying leaves the original in b1.
		assertEquals("[n2]", column(IZNoteProvide.QUERY_NOTE_URI, "noteid", "bookid=?", "b1").toString());
	}

	@Test
	public void showsFilesAndDeletesOneOrTheSelected() throws Exception {
		attachment("a1", "n1");
		longPress(list(), 0);
		pick(4);
		assertTrue(title(dialog(), R.id.listviewdialog_title).startsWith("甲:"));
		longPress(list(), 0);
		// Item 3 deletes after confirmation; the note row, its log and its directory all go.
		pick(3);
		confirm();
		assertEquals("[n2]", column(IZNoteProvide.QUERY_NOTE_URI, "noteid", "bookid=?", "b1").toString());
		assertEquals("[del note b1]", logs("n1").toString());
		assertFalse(new File(StaticUtil.NOTE_BASE_DIR, "n1").exists());

		// Select-all followed by delete removes every remaining note in b1.
		act.findViewById(R.id.ib_selectAll).performClick();
		act.findViewById(R.id.ib_del).performClick();
		idle();
		confirm();
		assertEquals("[]", column(IZNoteProvide.QUERY_NOTE_URI, "noteid", "bookid=?", "b1").toString());
	}

	@Test
	public void dragReordersTheListInBothSortOrders() {
		note("n4", "b1", "丁", 4, "2026-01-04 10:00:00");
		act = start();
		TextView handle = (TextView) list().getAdapter().getView(0, null, list()).findViewById(R.id.tv_xuhao);
		assertEquals(View.VISIBLE, handle.getVisibility());
		assertFalse(handle.getText().toString().isEmpty());
		// Default order is 甲乙丁; moving position 0 to 2 shifts the others up, giving 乙丁甲. The sort
		// toggle then reverses it to 甲丁乙.
		drop(0, 2);
		assertEquals("乙丁甲", titles(R.id.lv_noteinfo));
		shadowOf(act).clickMenuItem(R.id.action_show_sort);
		idle();
		assertEquals("甲丁乙", titles(R.id.lv_noteinfo));
		drop(0, 2);
		assertEquals("丁乙甲", titles(R.id.lv_noteinfo));
		// 甲 moves from 2 to 1: 丁乙甲 becomes 丁甲乙.
		drop(2, 1);
		assertEquals("丁甲乙", titles(R.id.lv_noteinfo));
		// n3 lives in b2, so reordering b1 leaves its order_num at 3.
		assertEquals("[3]", column(IZNoteProvide.QUERY_NOTE_URI, "order_num", "noteid=?", "n3").toString());
	}

	/**
	 * Calls the adapter's drop directly instead of simulating a touch drag.
	 */
	private void drop(int from, int to) {
		((LvNoteinfoAdapter) ((DragSortListView) list()).getInputAdapter()).drop(from, to);
		idle();
	}

	private ListView list() {
		return (ListView) act.findViewById(R.id.lv_noteinfo);
	}
}
