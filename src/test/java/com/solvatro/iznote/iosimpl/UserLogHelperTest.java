/*
 * Tests how UserLogHelper folds repeated log entries for one note. note inserts a note row in book
 * b1, and actions lists each log row of a content id as its action and fid. The expectations show
 * that fid is the note's book id, that add then upd keeps only the add, and that add then del
 * leaves nothing. They also show that upd then del leaves a single del and that delLog removes
 * just the row with the given logid.
 */
package com.solvatro.iznote.iosimpl;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solvatro.iznote.iosimpl.UserLogHelper.Action;
import com.solvatro.iznote.iosimpl.UserLogHelper.Model;
import com.solvatro.iznote.provide.IZNoteProvide;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserLogHelperTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	private void note(String noteid) {
		ContentValues v = new ContentValues();
		v.put("noteid", noteid);
		v.put("userid", "");
		v.put("bookid", "b1");
		ctx.getContentResolver().insert(IZNoteProvide.INSERT_NOTE_URI, v);
	}

	/**
	 * Each entry reads "action fid", for example "add b1", in cursor order.
	 */
	private List<String> actions(String contentid) {
		List<String> result = new ArrayList<String>();
		Cursor c = ctx.getContentResolver().query(IZNoteProvide.QUERY_USERLOG_URI, null,
				"contentid = ?", new String[] { contentid }, null);
		while (c.moveToNext()) {
			result.add(c.getString(c.getColumnIndex("action")) + " " + c.getString(c.getColumnIndex("fid")));
		}
		c.close();
		return result;
	}

	@Test
	public void addThenDelLeavesNoLogAndUpdThenDelLeavesADel() {
		UserLogHelper ulh = UserLogHelper.getInstance();
		note("n1");
		ulh.addLog(ctx, Action.add, Model.note, "n1");
		ulh.addLog(ctx, Action.upd, Model.note, "n1");
		assertEquals("[add b1]", actions("n1").toString());
		ulh.addLog(ctx, Action.del, Model.note, "n1");
		assertEquals("[]", actions("n1").toString());

		note("n2");
		ulh.addLog(ctx, Action.upd, Model.note, "n2");
		ulh.addLog(ctx, Action.del, Model.note, "n2");
		assertEquals("[del b1]", actions("n2").toString());
	}

	@Test
	public void delByLogidRemovesThatLogOnly() {
		UserLogHelper ulh = UserLogHelper.getInstance();
		note("n3");
		note("n4");
		ulh.addLog(ctx, Action.add, Model.note, "n3");
		ulh.addLog(ctx, Action.add, Model.note, "n4");
		// Reads n3's log row to get its logid, the key delLog takes.
		Cursor c = ctx.getContentResolver().query(IZNoteProvide.QUERY_USERLOG_URI, null,
				"contentid = ?", new String[] { "n3" }, null);
		c.moveToFirst();
		String logid = c.getString(c.getColumnIndex("logid"));
		c.close();
		ulh.delLog(ctx, logid);
		assertEquals("[]", actions("n3").toString());
		// n4's own add row is untouched by deleting n3's.
		assertEquals("[add b1]", actions("n4").toString());
	}
}
