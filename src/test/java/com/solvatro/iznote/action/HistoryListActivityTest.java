/*
 * Exercises the grid of recently changed notes. setUp seeds two notebooks and seven notes: six in
 * b1 and the seventh in b2, with later times for higher numbers. Each test builds the screen with
 * start(). The grid shows six of the seven, newest first, titled as notebook/note. A tap opens the
 * note editor with its ids, and a long press opens a menu whose move and copy entries offer target
 * notebooks and write the change through the content provider.
 */
package com.solvatro.iznote.action;

import static com.solvatro.iznote.action.Rows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.TestServer;
import com.solvatro.iznote.provide.IZNoteProvide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryListActivityTest {
	/**
	 * Set by start() and null until a test calls it, so every test calls start() before touching
	 * act or grid.
	 */
	private HistoryListActivity act;
	private GridView grid;

	@Before
	public void setUp() {
		book("b1", "旧书", 0);
		book("b2", "新书", 0);
		// Note i gets a later time than note i-1, so n7 is newest and n1 oldest; only n7 goes into
		// b2.
		for (int i = 1; i <= 7; i++) {
			note("n" + i, i == 7 ? "b2" : "b1", "笔记" + i, i, "2026-01-0" + i + " 10:00:00");
		}
	}

	private void start() {
		act = Robolectric.buildActivity(HistoryListActivity.class).setup().get();
		grid = (GridView) act.findViewById(R.id.gv_noteinfo);
	}

	@Test
	public void showsTheSixLastChangedAndOpensOne() {
		// This test also builds the main screen, so it obtains the test server first, as
		// GuidActivityTest does.
		TestServer.get();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The history entry is tapped only after switching tabs and idling, so the page holding it
		// has been built.
		main.findViewById(R.id.heee).performClick();
		idle();
		main.findViewById(R.id.mine_historyrl).performClick();
		assertEquals(HistoryListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The started intent is only checked; the history screen is then built fresh by start(),
		// not from that intent.
		start();
		// Seven notes are seeded but only six are shown, n7 down to n2. So position 0 is n7 in b2
		// and position 1 is n6 in b1.
		assertEquals(6, grid.getAdapter().getCount());
		TextView first = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_info_title);
		assertEquals("新书/笔记7", first.getText().toString());
		// Tapping position 1 opens n6, carrying both its noteID and its notebookId as extras.
		tap(grid, 1);
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(NoteInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("n6", next.getStringExtra("noteID"));
		assertEquals("b1", next.getStringExtra("notebookId"));
	}

	@Test
	public void aLongPressOpensTheMenuOnly() {
		start();
		idle();
		// A hold opens only the menu dialog, titled with the note's own title; no screen is
		// started.
		hold(grid, 0);
		assertEquals("笔记7", title(dialog(), R.id.listviewdialog_title));
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	@Test
	public void moveOffersOtherNotebooksAndCopyAsksWithCopyTexts() {
		start();
		// Menu entry 1 moves the note: the target list leaves out its current notebook b2, so b1
		// is the only target.
		longPress(grid, 0);
		pick(1);
		ListView targets = (ListView) dialog().findViewById(R.id.listviewdialog_lv);
		assertEquals(1, targets.getAdapter().getCount());
		pick(0);
		confirm();
		// After confirming, the note row's bookid is b1. Once idle reloads the grid, the new
		// notebook name shows before the title.
		assertEquals("[b1]", column(IZNoteProvide.QUERY_NOTE_URI, "bookid", "noteid=?", "n7").toString());
		idle();
		TextView first = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_info_title);
		assertEquals("旧书/笔记7", first.getText().toString());

		longPress(grid, 0);
		// Entry 2 copies the note. The target list is backed by a Cursor, and with n7 now in b1
		// its only row is b2. The confirm dialog then uses the copy strings.
		pick(2);
		Cursor target = (Cursor) ((ListView) dialog().findViewById(R.id.listviewdialog_lv)).getAdapter().getItem(0);
		assertEquals("新书", target.getString(target.getColumnIndex("title")));
		pick(0);
		assertEquals(act.getString(R.string.copyTo), title(dialog(), R.id.textviewdialog_title));
		assertEquals(act.getString(R.string.copyToContent), title(dialog(), R.id.textviewdialog_content));
		confirm();
		// The copy leaves the original in b1 and adds exactly one note with n7's title to b2.
		assertEquals(1, column(IZNoteProvide.QUERY_NOTE_URI, "noteid", "bookid=? and title=?", "b2", "笔记7").size());
	}
}
