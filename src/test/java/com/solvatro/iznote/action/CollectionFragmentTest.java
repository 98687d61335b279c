/*
 * Tests the collection tab of MainActivity and the screens it opens, on data seeded with the Rows
 * helpers: notebook b1 holding notes n1 and n2. setUp opens the tab with R.id.hccc and adds one
 * collection named through the add menu, so every test starts with that one collection. The tests
 * tap, long-press and pick from dialogs with the Rows helpers. They check results by querying
 * IZNoteProvide's URIs as well as the views.
 */
package com.solvatro.iznote.action;

import static com.solvatro.iznote.action.Rows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.TestServer;
import com.solvatro.iznote.provide.IZNoteProvide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CollectionFragmentTest {
	private MainActivity main;
	private ListView list;

	@Before
	public void setUp() {
		TestServer.get();
		book("b1", "旧书", 0);
		note("n1", "b1", "甲", 1, "2026-01-01 10:00:00");
		note("n2", "b1", "乙", 2, "2026-01-02 10:00:00");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.hccc).performClick();
		idle();
		list = (ListView) main.findViewById(R.id.lv_tag);
		shadowOf(main).clickMenuItem(R.id.action_add);
		idle();
		// A null from type is read as no error toast, meaning the name was taken.
		assertNull(type("读书"));
	}

	private String collection(String column) {
		// Returns one column of every collection row as a list's text, for example "[1]" for
		// note_num while the single collection holds one note.
		return column(IZNoteProvide.QUERY_COLLECTION_URI, column, null).toString();
	}

	@Test
	public void addsACollectionAndFillsIt() {
		String cid = column(IZNoteProvide.QUERY_COLLECTION_URI, "collectionid", null).get(0);
		// Adding the collection leaves exactly one log entry, naming its id.
		assertEquals("[add collection " + cid + "]", logs(cid).toString());
		tap(list, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		ActivityController<CollectionListActivity> c = Robolectric.buildActivity(CollectionListActivity.class, open).setup();
		idle();
		// The new collection has no notes yet, so the list shows its tv_showmsg message.
		assertEquals(android.view.View.VISIBLE, c.get().findViewById(R.id.tv_showmsg).getVisibility());

		shadowOf(c.get()).clickMenuItem(R.id.action_sign);
		CollectionNoteBookActivity books = Robolectric.buildActivity(CollectionNoteBookActivity.class,
				shadowOf(c.get()).getNextStartedActivity()).setup().get();
		tap((GridView) books.findViewById(R.id.gv_note), 0);
		CollectionNoteActivity notes = Robolectric.buildActivity(CollectionNoteActivity.class,
				shadowOf(books).getNextStartedActivity()).setup().get();
		GridView grid = (GridView) notes.findViewById(R.id.gv_noteinfo);
		// getView is called directly so that, after cell 1 is ticked, the same view can be handed
		// back as convertView.
		View cell = grid.getAdapter().getView(1, null, grid);
		cell.findViewById(R.id.cb_signtag).performClick();
		// the ticked cell reused for another note shows that note unticked
		grid.getAdapter().getView(0, cell, grid);
		assertFalse(((CheckBox) cell.findViewById(R.id.cb_signtag)).isChecked());
		// Saving the ticked notes toasts success_collection, closes the picker and raises note_num
		// from 0 to 1.
		shadowOf(notes).clickMenuItem(R.id.action_sign);
		assertEquals(notes.getString(R.string.success_collection), ShadowToast.getTextOfLatestToast());
		assertTrue(notes.isFinishing());
		assertEquals("[1]", collection("note_num"));

		// Pause and resume reload the note list, which now holds the one added note.
		c.pause().resume();
		assertEquals(1, ((ListView) c.get().findViewById(R.id.lv_noteinfo)).getAdapter().getCount());
		shadowOf(c.get()).clickMenuItem(R.id.action_show_type);
		GridView shown = (GridView) c.get().findViewById(R.id.gv_noteinfo);
		assertEquals(android.view.View.VISIBLE, shown.getVisibility());
		// Long press, pick 0 and confirm remove the note from the collection: note_num drops back
		// to 0 and its relation rows for cid are gone.
		longPress(shown, 0);
		pick(0);
		confirm();
		assertEquals("[0]", collection("note_num"));
		assertEquals(0, column(IZNoteProvide.QUERY_NOTE_COLLECTION_RELATION_URI, "noteid", null, cid).size());
	}

	/** The collection's note list, with note n1 in the collection. */
	private CollectionListActivity noteList() {
		ContentValues v = new ContentValues();
		v.put("collectionid", column(IZNoteProvide.QUERY_COLLECTION_URI, "collectionid", null).get(0));
		v.put("noteid", "n1");
		// Links n1 by inserting the relation row straight through the provider, without going
		// through the picker screens.
		main.getContentResolver().insert(IZNoteProvide.INSERT_NOTE_COLLECTION_RELATION_URI, v);
		tap(list, 0);
		CollectionListActivity a = Robolectric.buildActivity(CollectionListActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		return a;
	}

	@Test
	public void aLongPressOpensTheMenuOnly() {
		// The long press opens the dialog titled with the collection's name. It is not also taken
		// as a tap, so nothing is started.
		hold(list, 0);
		assertEquals("读书", title(dialog(), R.id.listviewdialog_title));
		assertNull(shadowOf(main).getNextStartedActivity());

		CollectionListActivity a = noteList();
		hold((ListView) a.findViewById(R.id.lv_noteinfo), 0);
		assertEquals(a.getString(R.string.tips), title(dialog(), R.id.listviewdialog_title));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void aReloadClosesTheNoteListsEarlierQuery() {
		CollectionListActivity a = noteList();
		// Captured before switching to the grid. The reload that the switch causes must close this
		// earlier cursor.
		Cursor shown = ((CursorAdapter) ((ListView) a.findViewById(R.id.lv_noteinfo)).getAdapter()).getCursor();
		shadowOf(a).clickMenuItem(R.id.action_show_type);
		assertTrue(shown.isClosed());
		assertEquals(1, ((GridView) a.findViewById(R.id.gv_noteinfo)).getAdapter().getCount());
	}

	@Test
	public void renamesAndDeletesACollection() {
		// A second collection with the taken name is refused with add_collection_error, and 工作 is
		// then accepted.
		shadowOf(main).clickMenuItem(R.id.action_add);
		idle();
		assertEquals(main.getString(R.string.add_collection_error), type("读书").toString());
		assertNull(type("工作"));
		longPress(list, 1);
		// Pick 1 on row 1 renames it. The taken name is refused again before 杂项 is accepted.
		pick(1);
		assertEquals(main.getString(R.string.add_collection_error), type("读书").toString());
		assertNull(type("杂项"));
		assertEquals("[读书, 杂项]", collection("title"));
		// Pick 0 and confirm delete row 0, leaving only the renamed collection.
		longPress(list, 0);
		pick(0);
		confirm();
		assertEquals("[杂项]", collection("title"));
	}
}
