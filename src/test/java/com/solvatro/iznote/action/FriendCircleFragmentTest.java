/*
 * Tests MainActivity's share feed tab, opened with R.id.hddd, against TestServer. It covers
 * paging, groups shown expanded, loading more on scroll, pull-to-refresh, and the actions on one
 * share row and its comments. Notes, shares and comments are made through Shares while the right
 * user is logged in with ServerUsers.login, and the tab is then opened as me. Each share is a
 * group of the expandable list and its comments are the children. Results are checked in the
 * adapter and, through Shares.feed, on the server.
 */
package com.solvatro.iznote.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import java.time.Duration;

import com.solvatro.iznote.R;
import com.solvatro.iznote.TestServer;
import com.solvatro.iznote.entity.EUser;
import com.solvatro.iznote.entity.NoteShare;
import com.solvatro.iznote.view.AutoExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FriendCircleFragmentTest {

	private Context ctx;
	private EUser me, friend;
	private MainActivity main;
	private AutoExpandableListView lv;

	@Before
	public void setUp() throws Exception {
		TestServer.get();
		ctx = RuntimeEnvironment.getApplication();
		me = ServerUsers.register("me");
		friend = ServerUsers.register("friend");
	}

	/** The 朋友圈 tab of the main screen, once its first page has come. */
	private ExpandableListAdapter openFeed() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.hddd).performClick();
		lv = (AutoExpandableListView) main.findViewById(R.id.lv_friend_circle);
		// Waits for both an adapter and at least one group, so tests read a loaded first page.
		Shares.waitFor(() -> lv.getExpandableListAdapter() != null && lv.getExpandableListAdapter().getGroupCount() > 0);
		return lv.getExpandableListAdapter();
	}

	private static String remark(ExpandableListAdapter a, int group) {
		return ((NoteShare) a.getGroup(group)).getRemarks();
	}

	/**
	 * Drags at x=100 from y=from to y=to as one DOWN, four evenly spaced MOVEs 20 ms apart and an
	 * UP. For example, pull(10, 400) moves through y 107.5, 205, 302.5 and 400.
	 */
	private void pull(float from, float to) {
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
		for (int i = 1; i <= 4; i++) {
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 4, 0));
		}
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, to, 0));
	}

	@Test
	public void newestFirstTenAPageEveryShareExpandedLoadMoreAndPullToRefresh() throws Exception {
		ServerUsers.login(ctx, friend);
		String n = Shares.note(ctx, "朋友的笔记", "你好", false);
		String toUs = me.getUserid() + "," + friend.getUserid();
		// Eleven shares, r0 to r10, go from friend to both users. A page holds ten, so r0 is left
		// for the second page.
		for (int i = 0; i < 11; i++) {
			Shares.share(ctx, n, toUs, "r" + i);
		}
		ServerUsers.login(ctx, me);

		ExpandableListAdapter a = openFeed();
		assertEquals(10, a.getGroupCount());
		// Newest first: r10 heads the list and r1 ends the first page.
		assertEquals("r10", remark(a, 0));
		assertEquals("r1", remark(a, 9));
		for (int i = 0; i < 10; i++) {
			assertTrue(lv.isGroupExpanded(i));
		}

		// scrolled to the end: the next page comes after the first
		lv.setSelection(lv.getCount() - 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Shares.waitFor(() -> lv.getExpandableListAdapter().getGroupCount() > 10);
		// r0 is appended as group 10 and expanded like the rest.
		assertEquals("r0", remark(a, 10));
		assertTrue(lv.isGroupExpanded(10));

		// a new share shows on top after pulling the list down
		ServerUsers.login(ctx, friend);
		Shares.share(ctx, n, toUs, "new");
		ServerUsers.login(ctx, me);
		// Scrolls back to the very first row before dragging down.
		while (lv.getFirstVisiblePosition() > 0) {
			lv.scrollListBy(-200);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pull(10, 400);
		Shares.waitFor(() -> "new".equals(remark(lv.getExpandableListAdapter(), 0)));
		// Ten groups after the refresh means the first page replaced the eleven loaded groups
		// instead of adding to them.
		assertEquals(10, lv.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void shareRowOpensItsNoteAndPersonOwnCommentDeletedOthersRepliedOwnShareDeleted() throws Exception {
		ServerUsers.login(ctx, me);
		String n = Shares.note(ctx, "我的笔记", "早", true);
		String id = Shares.share(ctx, n, me.getUserid() + "," + friend.getUserid(), "mine");
		Shares.comment(id, friend, "好");
		// friend comments first and me second, so child 0 is friend's comment and child 1 is me's.
		Shares.comment(id, me, "谢谢");

		ExpandableListAdapter a = openFeed();
		assertEquals(id, ((NoteShare) a.getGroup(0)).getShareid());
		assertEquals(2, a.getChildrenCount(0));

		// the row: its text, its photo and media; the title opens the note, the avatar the person's shares
		final View row = a.getGroupView(0, true, null, lv);
		// The description fills in after the view is made, so the test waits for it.
		Shares.waitFor(() -> ((TextView) row.findViewById(R.id.noteDesc)).getText().toString().startsWith("早"));
		assertEquals(1, ((GridView) row.findViewById(R.id.noteImages)).getAdapter().getCount());
		GridView media = (GridView) row.findViewById(R.id.mutiMedia);
		assertEquals(2, media.getAdapter().getCount());
		// the cell hidden for the document shows again when reused for the recording
		int doc = String.valueOf(media.getAdapter().getItem(0)).contains(".txt") ? 0 : 1;
		// doc is whichever of the two items names a .txt file, so the check does not depend on
		// their order.
		View cell = media.getAdapter().getView(doc, null, media);
		assertEquals(View.VISIBLE, media.getAdapter().getView(1 - doc, cell, media).getVisibility());
		row.findViewById(R.id.noteTitle).performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(ShareDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(id, detail.getStringExtra("shareId"));
		row.findViewById(R.id.userImage).performClick();
		Intent person = shadowOf(main).getNextStartedActivity();
		assertEquals(PersonShareNotesActivity.class.getName(), person.getComponent().getClassName());
		assertEquals(me.getUserid(), ((NoteShare) person.getSerializableExtra("noteShare")).getUserid());

		// tap one's own comment: asked, then deleted here and on the server
		clickChild(a, 0, 1);
		// Tapping me's own comment asks for confirmation first. Confirming removes the comment
		// from the list and from the server's feed.
		ShadowDialog.getLatestDialog().findViewById(R.id.textviewdialog_queding).performClick();
		Shares.waitFor(() -> lv.getExpandableListAdapter().getChildrenCount(0) == 1);
		assertEquals(1, Shares.feed(ctx).get(0).getCommentList().size());

		// tap another's comment: a reply to its writer
		clickChild(a, 0, 0);
		Intent reply = shadowOf(main).getNextStartedActivity();
		assertEquals(ShareCommentActivity.class.getName(), reply.getComponent().getClassName());
		assertEquals(id, reply.getStringExtra("shareId"));
		// Tapping friend's comment starts ShareCommentActivity, addressed to friend by id and
		// name.
		assertEquals(friend.getUserid(), reply.getStringExtra("atUserId"));
		assertEquals(friend.getUsername(), reply.getStringExtra("atUsername"));

		// delete one's own share
		row.findViewById(R.id.delete_note).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.textviewdialog_queding).performClick();
		// Either the feed is empty or its first share is a different one.
		Shares.waitFor(() -> a.getGroupCount() == 0 || !id.equals(((NoteShare) a.getGroup(0)).getShareid()));
		for (NoteShare s : Shares.feed(ctx)) {
			assertNotEquals(id, s.getShareid());
		}
	}

	/**
	 * Clicks a comment as the list would, using its flat position and the child index as the id.
	 * It then idles so the dialog or started activity the click causes is in place.
	 */
	private void clickChild(ExpandableListAdapter a, int group, int child) {
		int pos = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		lv.performItemClick(a.getChildView(group, child, false, null, lv), pos, child);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
