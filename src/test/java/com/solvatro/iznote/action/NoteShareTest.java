package com.solvatro.iznote.action;

import static com.solvatro.iznote.action.Shares.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.iznote.R;
import com.solvatro.iznote.TestServer;
import com.solvatro.iznote.entity.EUser;
import com.solvatro.iznote.iosimpl.NoteEditText;
import com.solvatro.iznote.util.StaticUtil;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing the open note from the editor's share button: to contacts and groups, or to WeChat. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteShareTest {
	private Context ctx;
	private EUser me, friend, member, other;

	@Before
	public void setUp() throws Exception {
		TestServer.get();
		ctx = RuntimeEnvironment.getApplication();
		// frames run only as the clock moves (the editor asks for a layout pass on every pass)
		ShadowChoreographer.setPaused(true);
		me = ServerUsers.register("me");
		friend = ServerUsers.register("友");
		member = ServerUsers.register("member");
		other = ServerUsers.register("other");
		ServerUsers.call("contacts/add.action", me, new JSONObject().fluentPut("content", friend.getUsername()));
		String g = ServerUsers.call("groups/add.action", me, new JSONObject().fluentPut("title", "组")).getJSONObject(0).getString("groupid");
		ServerUsers.call("groups/user/add.action", me, new JSONObject().fluentPut("groupid", g).fluentPut("addUserids", member.getUserid()));
		String g2 = ServerUsers.call("groups/add.action", me, new JSONObject().fluentPut("title", "组二")).getJSONObject(0).getString("groupid");
		ServerUsers.call("groups/user/add.action", me, new JSONObject().fluentPut("groupid", g2).fluentPut("addUserids", other.getUserid()));
		ServerUsers.login(ctx, me);
	}


	/** A new note with some text, its share button pressed and the target picked (0 contacts, 1 WeChat timeline, 2 WeChat chat). */
	private NoteInfoActivity shareNote(String noteID, int target) throws Exception {
		Intent i = new Intent(ctx, NoteInfoActivity.class).putExtra("noteID", noteID).putExtra("notebookId", "b1")
				.putExtra("isNew", true);
		NoteInfoActivity a = Robolectric.buildActivity(NoteInfoActivity.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		((NoteEditText) a.findViewById(R.id.editor)).append("出发");
		share(a, target);
		return a;
	}

	/** The share button pressed and the target picked. */
	private static void share(NoteInfoActivity a, int target) throws Exception {
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(R.id.note_head_share).performClick();
		// the note is saved first (a progress dialog), then the targets are offered
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog targets = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(targets).clickOnItem(target);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The contacts dialog opened after the one given. */
	private static Dialog contactsAfter(final Dialog before) throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() != before
				&& ShadowDialog.getLatestDialog().findViewById(R.id.sharemem_sure) != null);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void aNoteSharedToAContactAndAGroupReachesThemWithTheRemarkAndNoOneElse() throws Exception {
		shareNote("sh1", 0);
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.sharemem_sure) != null);
		Dialog d = ShadowDialog.getLatestDialog();
		ListView contacts = (ListView) d.findViewById(R.id.sharemem_lvcountry);
		// the contacts list holds everyone of the contacts and groups: tick the friend
		int f = 0;
		while (!friend.getUsername().equals(((EUser) contacts.getAdapter().getItem(f)).getUsername())) {
			f++;
		}
		contacts.getAdapter().getView(f, null, contacts).findViewById(R.id.cb_contact).performClick();
		d.findViewById(R.id.sharemem_righttitle).performClick();
		ListView groups = (ListView) d.findViewById(R.id.sharemem_grouplist);
		View row = groups.getAdapter().getView(0, null, groups);
		row.findViewById(R.id.cb_group).performClick();
		// the row reused for the other group leaves the ticked group's members; drawn again, it keeps its tick
		groups.getAdapter().getView(1, row, groups);
		groups.getAdapter().getView(0, row, groups);
		assertTrue(((CheckBox) row.findViewById(R.id.cb_group)).isChecked());
		EditText remark = (EditText) d.findViewById(R.id.sharemem_remark);
		// a remark longer than 50 characters is refused
		remark.setText(new String(new char[51]).replace('\0', '长'));
		d.findViewById(R.id.sharemem_sure).performClick();
		assertEquals(ctx.getString(R.string.remark_tolong), remark.getError().toString());
		assertTrue(d.isShowing());
		remark.setText("一起看");
		d.findViewById(R.id.sharemem_sure).performClick();
		waitFor(() -> ctx.getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(StaticUtil.NOTE_BASE_DIR, "sh1.zip").exists());
		// the zipped note's files are closed again
		String dir = new File(StaticUtil.NOTE_BASE_DIR, "sh1").getCanonicalPath() + File.separator;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(fd.getCanonicalPath().startsWith(dir));
		}

		for (EUser receiver : new EUser[] { friend, member }) {
			JSONArray seen = ShareNoteActivityTest.feed(receiver, me);
			assertEquals(1, seen.size());
			assertEquals("一起看", seen.getJSONObject(0).getString("remarks"));
			assertTrue(seen.getJSONObject(0).getString("summary").contains("\"text\":\"发\""));
		}
		assertEquals(0, ShareNoteActivityTest.feed(other, me).size());
	}

	@Test
	public void aSecondShareOffersTheSameContactsAgain() throws Exception {
		NoteInfoActivity a = shareNote("sh2", 0);
		Dialog first = contactsAfter(null);
		int count = ((ListView) first.findViewById(R.id.sharemem_lvcountry)).getAdapter().getCount();
		first.dismiss();
		share(a, 0);
		Dialog second = contactsAfter(first);
		assertEquals(count, ((ListView) second.findViewById(R.id.sharemem_lvcountry)).getAdapter().getCount());
	}

	/** The contacts request, then the upload, answered with an empty body: each shows the network message. */
	@Test
	public void contactsAndAShareThatGetNoAnswerShowTheNetworkMessage() throws Exception {
		final String netError = ctx.getString(R.string.net_error);
		NoteInfoActivity a;
		try (AutoCloseable empty = TestServer.answer("contacts/list.action", 200)) {
			a = shareNote("sh3", 0);
			waitFor(() -> netError.equals(ShadowToast.getTextOfLatestToast()));
		}
		share(a, 0);
		Dialog d = contactsAfter(null);
		ListView contacts = (ListView) d.findViewById(R.id.sharemem_lvcountry);
		contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.cb_contact).performClick();
		try (AutoCloseable empty = TestServer.answer("share/add.action", 200)) {
			final int toasts = ShadowToast.shownToastCount();
			d.findViewById(R.id.sharemem_sure).performClick();
			waitFor(() -> ShadowToast.shownToastCount() > toasts && !ShadowDialog.getLatestDialog().isShowing());
			assertEquals(netError, ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aNoteSharedToTheWeChatTimelineGoesThroughTheSdkWithItsThumbnail() throws Exception {
		shareNote("wx1", 1);
		assertTrue(new File(StaticUtil.NOTE_BASE_DIR, "wx1/thumb.jpg").isFile());
		// the SDK found WeChat installed and able: no toast after the save's
		assertEquals("保存完成", ShadowToast.getTextOfLatestToast());
	}
}
