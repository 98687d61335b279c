/*
 * Tests sharing notes to a friend through the real screens. It registers three users with the
 * server, makes one of them a contact of the logged-in user, and stores a notebook with two notes
 * and their note.json files. It then walks from ShareNoteActivity through the notebook and note
 * pickers, passing each started activity's intent and result back by hand. After the contact
 * dialog and remark checks, the server's feed is read for the friend and for an outsider. Those
 * reads show that only the chosen friend got both notes with the remark.
 */
package com.solvatro.iznote.action;

import static com.solvatro.iznote.action.ServerUsers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.iznote.R;
import com.solvatro.iznote.TestServer;
import com.solvatro.iznote.entity.EUser;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.StaticUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareNoteActivityTest {

	/** The shares of the given sharer that the viewer's feed holds (first page of 50). */
	static JSONArray feed(EUser viewer, EUser sharer) throws Exception {
		// Asks the server for the viewer's feed, page 1 with 50 entries, and keeps only entries
		// whose userid is the sharer's; anything beyond the first 50 is not seen.
		JSONArray all = ServerUsers.call("share/notes.action", viewer,
				new JSONObject().fluentPut("pageindex", 1).fluentPut("pagecount", 50));
		JSONArray mine = new JSONArray();
		for (int i = 0; i < all.size(); i++) {
			if (sharer.getUserid().equals(all.getJSONObject(i).getString("userid"))) {
				mine.add(all.getJSONObject(i));
			}
		}
		return mine;
	}

	@Test
	public void notesTickedInANotebookGoToTheChosenFriendWithTheRemark() throws Exception {
		TestServer.get();
		Context ctx = RuntimeEnvironment.getApplication();
		EUser me = ServerUsers.register("me"), friend = ServerUsers.register("友"), other = ServerUsers.register("other");
		// Only this contact is added, so the friend is row 0 of the contact dialog later.
		ServerUsers.call("contacts/add.action", me, new JSONObject().fluentPut("content", friend.getUsername()));
		ServerUsers.login(ctx, me);
		// The nanoTime suffix keeps the notebook and note ids distinct from any other rows, so the
		// lookups below can match only these.
		String book = "book" + System.nanoTime();
		ContentValues nb = new ContentValues();
		nb.put("bookid", book);
		nb.put("title", "旅行");
		ctx.getContentResolver().insert(IZNoteProvide.INSERT_NOTEBOOK_URI, nb);
		for (String id : new String[] { book + "a", book + "b" }) {
			ContentValues n = new ContentValues();
			n.put("noteid", id);
			n.put("bookid", book);
			n.put("title", "标题" + id);
			n.put("userid", me.getUserid());
			ctx.getContentResolver().insert(IZNoteProvide.INSERT_NOTE_URI, n);
			// Each note gets a folder named by its id holding a one-row note.json, and the feed's
			// summary text is later checked against that row.
			File dir = new File(StaticUtil.NOTE_BASE_DIR, id);
			dir.mkdirs();
			Files.write(new File(dir, "note.json").toPath(),
					("[{\"uri\":\"\",\"text\":\"正文" + id + "\",\"isPic\":\"0\"}]").getBytes(StandardCharsets.UTF_8));
		}

		ShareNoteActivity share = Robolectric.buildActivity(ShareNoteActivity.class).setup().get();
		// the notebook picker, then the notes of the notebook with both ticked
		share.findViewById(R.id.iv_addnotepic).performClick();
		// The picker is started for a result, so the same intent serves below as the request when
		// the result is delivered.
		Intent toBooks = shadowOf(share).getNextStartedActivityForResult().intent;
		ShareNoteBookActivity books = Robolectric.buildActivity(ShareNoteBookActivity.class, toBooks).setup().get();
		GridView bookGrid = (GridView) books.findViewById(R.id.gv_note);
		int pos = 0;
		// Scans the grid's cursor rows until column 0 equals the notebook id, because the click
		// needs that position.
		while (!book.equals(((Cursor) bookGrid.getAdapter().getItem(pos)).getString(0))) {
			pos++;
		}
		bookGrid.performItemClick(null, pos, 0);
		ShareNoteListActivity notes = Robolectric.buildActivity(ShareNoteListActivity.class,
				shadowOf(books).getNextStartedActivity()).setup().get();
		GridView noteGrid = (GridView) notes.findViewById(R.id.gv_noteinfo);
		// getView builds a fresh row for each position and clicking its checkbox ticks that note,
		// so every note of the notebook ends up ticked.
		for (int i = 0; i < noteGrid.getAdapter().getCount(); i++) {
			noteGrid.getAdapter().getView(i, null, noteGrid).findViewById(R.id.cb_signtag).performClick();
		}
		shadowOf(notes).clickMenuItem(R.id.action_sign);
		// Activities built separately are not linked, so the note picker's result code and intent
		// are handed to ShareNoteActivity by hand.
		shadowOf(share).receiveResult(toBooks, shadowOf(notes).getResultCode(), shadowOf(notes).getResultIntent());
		assertEquals(2 + 1, ((GridView) share.findViewById(R.id.gridView)).getAdapter().getCount()); // and the "+" cell

		// to a friend chosen from the contacts
		share.findViewById(R.id.to_friend).performClick();
		// The dialog may show after the click returns, so the test waits until it is showing.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog picker = ShadowDialog.getLatestDialog();
		ListView contacts = (ListView) picker.findViewById(R.id.condlg_lvcountry);
		// Ticks row 0, the friend, then confirms; idling runs what the confirm posted.
		contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.cb_contact).performClick();
		picker.findViewById(R.id.condlg_sure).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// a remark over 50 characters is refused
		EditText remark = (EditText) share.findViewById(R.id.et_remark);
		// Fills 51 NUL chars and replaces each with one character, giving a remark one over the 50
		// limit.
		remark.setText(new String(new char[51]).replace('\0', '长'));
		shadowOf(share).clickMenuItem(R.id.action_share_note);
		assertEquals(ctx.getString(R.string.remark_tolong), remark.getError().toString());
		// Runs about 1 s of real time and looper work, giving any send started by the refused
		// remark time to finish the activity, which must not happen.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(share.isFinishing());
		remark.setText("看看");
		shadowOf(share).clickMenuItem(R.id.action_share_note);
		// With a valid remark the test waits for the activity to finish, then expects the success
		// toast.
		waitFor(() -> share.isFinishing());
		assertEquals(ctx.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
		// No zip of the first note is left in the note base folder after the share.
		assertFalse(new File(StaticUtil.NOTE_BASE_DIR, book + "a.zip").exists());

		JSONArray seen = feed(friend, me);
		Set<String> titles = new HashSet<String>();
		for (int i = 0; i < seen.size(); i++) {
			assertEquals("看看", seen.getJSONObject(i).getString("remarks"));
			// Joins each entry's title with the text of its summary's first row, so each key
			// proves that both the title and the body reached the friend.
			titles.add(seen.getJSONObject(i).getString("title")
					+ JSON.parseArray(seen.getJSONObject(i).getString("summary")).getJSONObject(0).getString("text"));
		}
		assertEquals(new HashSet<String>(java.util.Arrays.asList(
				"标题" + book + "a正文" + book + "a", "标题" + book + "b正文" + book + "b")), titles);
		// The third user, neither a contact nor chosen, sees none of these shares.
		assertEquals(0, feed(other, me).size());
	}
}
