/*
 * Drives the share flow end to end under Robolectric. A text/plain send intent opens
 * ShareFromOtherActivity, and the test clicks list items in the dialogs it shows. The activity it
 * starts is run as NoteInfoActivity, and the note's saved note.json is then read back through the
 * notes of the default book. share, edit and saved are used in that order, and saved needs the
 * default book to hold exactly one note. Frames and later work are reached by moving the main
 * looper's clock, with the choreographer paused in setUp.
 */
package com.solvatro.iznote.action;

import static com.solvatro.iznote.action.Shares.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solvatro.iznote.R;
import com.solvatro.iznote.iosimpl.IOSRow;
import com.solvatro.iznote.iosimpl.NoteDirHelper;
import com.solvatro.iznote.iosimpl.SysBookHelper;
import com.solvatro.iznote.provide.IZNoteProvide;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareFromOtherActivityTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// the editor asks for a new layout pass on every pass: frames run only as the clock moves
		ShadowChoreographer.setPaused(true);
	}

	/**
	 * Moves the paused main looper's clock by ms and runs every task due by then, which is also
	 * how frames get drawn while the choreographer is paused.
	 */
	private static void frames(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}


	/** Another app shares text; the items given are picked in the dialogs one after another. */
	private Intent share(String text, int... picks) {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
		// setup() takes the activity through create, start and resume; the loop below expects its
		// first dialog to be showing already.
		ShareFromOtherActivity a = Robolectric.buildActivity(ShareFromOtherActivity.class, send).setup().get();
		for (int pick : picks) {
			// Each pick reads the newest dialog, so a pick that opens another dialog makes the
			// next pick land in that one; the 100 ms of frames lets it appear.
			ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listviewdialog_lv);
			lv.performItemClick(null, pick, 0);
			frames(100);
		}
		// Returns null if nothing was started; the tests treat the result as the editor's intent.
		return shadowOf(a).getNextStartedActivity();
	}

	/** The editor opens with the intent, shows the text expected and is left, which saves the note. */
	private void edit(Intent intent, String expected) throws Exception {
		ActivityController<NoteInfoActivity> c = Robolectric.buildActivity(NoteInfoActivity.class, intent).setup();
		final TextView content = (TextView) c.get().findViewById(R.id.editor);
		// Polls through Shares.waitFor, for up to 15 s, until the editor's field holds the
		// expected text, since it is filled in after setup returns.
		waitFor(() -> content.getText().toString().equals(expected));
		c.pause().stop().destroy();
	}

	/** The text of the book's only note as saved in its note.json. */
	private String saved() throws Exception {
		// Looks the note up by book, not by id, so it must be the default book's only note or the
		// count check fails.
		Cursor c = ctx.getContentResolver().query(IZNoteProvide.QUERY_NOTE_URI, null, "bookid=?",
				new String[] { SysBookHelper.getSysBookDefaultId(ctx) }, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		File json = new File(NoteDirHelper.getNoteDir(c.getString(c.getColumnIndex("_id"))), "note.json");
		c.close();
		// Returns null while note.json has not been written yet, so callers that compare with
		// equals keep polling instead of failing.
		if (!json.exists()) {
			return null;
		}
		// The file is a JSON array of rows whose texts are joined in order with no separator; a
		// null array from Gson counts as no text.
		IOSRow[] rows = new Gson().fromJson(new String(Files.readAllBytes(json.toPath()), "UTF-8"), IOSRow[].class);
		StringBuilder text = new StringBuilder();
		for (IOSRow row : rows == null ? new IOSRow[0] : rows) {
			text.append(row.text);
		}
		return text.toString();
	}

	@Test
	public void sharedTextBecomesANewNoteInTheDefaultBook() throws Exception {
		// Pick 0 in the first dialog is the new-note choice, and the intent it starts must carry
		// the default book's id as notebookId.
		Intent editor = share("好文章 http://example.com/a", 0);
		assertEquals(SysBookHelper.getSysBookDefaultId(ctx), editor.getStringExtra("notebookId"));
		// The expected editor text keeps the words and the space before the address but not the
		// address, and the saved note must match it.
		edit(editor, "好文章 ");
		waitFor(() -> "好文章 ".equals(saved()));
	}

	@Test
	public void aShareWithoutTextStillOffersANewNote() {
		// A send intent with no EXTRA_TEXT still yields an editor intent, which then has no
		// shareText extra.
		Intent editor = share(null, 0);
		assertEquals(SysBookHelper.getSysBookDefaultId(ctx), editor.getStringExtra("notebookId"));
		assertNull(editor.getStringExtra("shareText"));
	}

	@Test
	public void sharedTextIsAddedToAChosenNote() throws Exception {
		// The first share makes a new note with the first paragraph and waits until it is saved,
		// so the second share has a note to append to.
		edit(share("第一段", 0), "第一段");
		waitFor(() -> "第一段".equals(saved()));
		// Adds a notebook row for the default book, which holds the first note, so the second
		// share's notebook pick 0 is expected to reach it and its note 0.
		ContentValues book = new ContentValues();
		book.put("bookid", SysBookHelper.getSysBookDefaultId(ctx));
		book.put("title", "默认笔记本");
		ctx.getContentResolver().insert(IZNoteProvide.INSERT_NOTEBOOK_URI, book);

		// second choice: a notebook, then its note
		edit(share("第二段", 1, 0, 0), "第一段第二段");
		// Appending joins both texts with nothing between them, and the book still holds a single
		// note.
		waitFor(() -> "第一段第二段".equals(saved()));
	}
}
