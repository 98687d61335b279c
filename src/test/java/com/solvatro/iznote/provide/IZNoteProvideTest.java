/*
 * Checks the content provider's notebook and note paths: notebook b1 and three note inserts go in,
 * the third reusing noteid n1, and the notes of b1 are read back into a map of noteid to title.
 */
package com.solvatro.iznote.provide;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IZNoteProvideTest {

	private static ContentValues note(String noteid, String title) {
		ContentValues v = new ContentValues();
		v.put("noteid", noteid);
		v.put("userid", "");
		v.put("title", title);
		v.put("bookid", "b1");
		return v;
	}

	@Test
	public void notesOfABookAreStoredReadBackAndReplacedByKey() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues book = new ContentValues();
		book.put("bookid", "b1");
		book.put("title", "工作");
		cr.insert(IZNoteProvide.INSERT_NOTEBOOK_URI, book);
		cr.insert(IZNoteProvide.INSERT_NOTE_URI, note("n1", "first"));
		cr.insert(IZNoteProvide.INSERT_NOTE_URI, note("n2", "second"));
		// Inserting n1 again replaces the stored row instead of adding one, so two notes remain
		// and n1 carries the newer title.
		cr.insert(IZNoteProvide.INSERT_NOTE_URI, note("n1", "first again"));

		Cursor c = cr.query(IZNoteProvide.QUERY_NOTE_URI, null, "bookid=?", new String[] { "b1" }, null);
		Map<String, String> titles = new HashMap<String, String>();
		while (c.moveToNext()) {
			titles.put(c.getString(c.getColumnIndex("noteid")), c.getString(c.getColumnIndex("title")));
		}
		c.close();
		assertEquals(2, titles.size());
		assertEquals("first again", titles.get("n1"));
		assertEquals("second", titles.get("n2"));

		// The notebook row is found by its bookid exactly once.
		Cursor books = cr.query(IZNoteProvide.QUERY_NOTEBOOK_URI, null, "bookid=?", new String[] { "b1" }, null);
		assertEquals(1, books.getCount());
		books.close();
	}
}
