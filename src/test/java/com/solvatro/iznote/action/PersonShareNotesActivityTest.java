/*
 * Drives the screen that lists one user's shares against the test server. It checks that the
 * screen loads ten shares per page, that pulling up at the end of the list fetches the next page,
 * and that a page whose request failed is asked for again on the next pull. Each test registers
 * users, logs one in on the device and posts eleven shares. It then builds the activity with a
 * NoteShare extra naming whose shares to list, and reads the rows through rows while pullUp does
 * the scrolling and dragging.
 */
package com.solvatro.iznote.action;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solvatro.iznote.R;
import com.solvatro.iznote.TestServer;
import com.solvatro.iznote.entity.EUser;
import com.solvatro.iznote.entity.NoteShare;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonShareNotesActivityTest {

	/**
	 * Returns the adapter that holds only the share rows. When the list has header or footer
	 * views, ListView wraps its adapter in a HeaderViewListAdapter whose count includes those
	 * views, so that wrapper is unwrapped.
	 */
	private static ListAdapter rows(ListView lv) {
		ListAdapter a = lv.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** Scrolled to the end, the list pulled up. */
	private static void pullUp(PullToRefreshListView list) {
		ListView lv = list.getRefreshableView();
		// Selects the second-to-last position, where the count includes any headers and footers.
		// The looper then runs for a second so the scroll and layout settle before the drag.
		lv.setSelection(lv.getCount() - 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		long t = SystemClock.uptimeMillis();
		// Eleven events 20 ms apart, with y running 300, 270 ... 0. At k 0 the finger presses, y
		// 270 to 30 are moves, and at y 0 the next step would go below zero, so that event is the
		// release: a 300 px upward pull.
		for (int y = 300, k = 0; y >= 0; y -= 30, k++) {
			int action = k == 0 ? MotionEvent.ACTION_DOWN : y - 30 < 0 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 20, action, 100, y, 0));
		}
	}

	@Test
	public void aFailedLoadIsAskedForAgainByTheNextPull() throws Exception {
		TestServer.get();
		Context ctx = RuntimeEnvironment.getApplication();
		EUser friend = ServerUsers.register("friend");
		ServerUsers.login(ctx, friend);
		String n = Shares.note(ctx, "笔记", "嗨", false);
		for (int i = 0; i < 11; i++) {
			Shares.share(ctx, n, "", "r" + i);
		}
		NoteShare of = new NoteShare();
		of.setUserid(friend.getUserid());
		of.setUsername(friend.getUsername());

		// While this handle is open the share list request answers 500, so the screen's first load
		// fails and shows a toast, which the wait below watches for.
		AutoCloseable failing = TestServer.answer("users/share.action", 500);
		Intent i = new Intent(ctx, PersonShareNotesActivity.class).putExtra("noteShare", of);
		PersonShareNotesActivity a = Robolectric.buildActivity(PersonShareNotesActivity.class, i).setup().get();
		Shares.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		final PullToRefreshListView list = (PullToRefreshListView) a.findViewById(R.id.list_items);
		final ListView lv = list.getRefreshableView();
		failing.close();
		// nothing shown yet: the pull asks for the first page
		pullUp(list);
		// Ten rows rather than eleven shows the page size. The wait also requires the refresh to
		// have ended before the next pull is made.
		Shares.waitFor(() -> lv.getAdapter() != null && rows(lv).getCount() == 10 && !list.isRefreshing());

		// The second-page request fails under this handle. Only the end of that refresh is
		// awaited, and the handle is closed before pulling again.
		failing = TestServer.answer("users/share.action", 500);
		pullUp(list);
		Shares.waitFor(() -> !list.isRefreshing());
		failing.close();
		pullUp(list);
		// Rows run newest first, so r0, the first share posted, lands at item 10. Eleven rows with
		// r0 last means the failed second page was asked for again.
		Shares.waitFor(() -> rows(lv).getCount() == 11);
		assertEquals("r0", ((NoteShare) rows(lv).getItem(10)).getRemarks());
	}

	@Test
	public void oneUsersSharesTenAPagePullingUpLoadsTheNext() throws Exception {
		TestServer.get();
		Context ctx = RuntimeEnvironment.getApplication();
		EUser me = ServerUsers.register("me"), friend = ServerUsers.register("friend");
		ServerUsers.login(ctx, friend);
		String n = Shares.note(ctx, "笔记", "嗨", false);
		// Each share names both users' ids, comma-separated, as its recipients, and the remarks r0
		// to r10 tell the shares apart.
		for (int i = 0; i < 11; i++) {
			Shares.share(ctx, n, me.getUserid() + "," + friend.getUserid(), "r" + i);
		}
		ServerUsers.login(ctx, me);
		// Logged in as me, the user adds a share of their own note, so the friend's shares are not
		// alone in the feed.
		Shares.share(ctx, Shares.note(ctx, "我的", "早", false), "", "mine");

		// the feed's share row gives its share when the avatar is tapped
		NoteShare tapped = Shares.feed(ctx).get(1);
		// The title below must show the username carried in the tapped share.
		Intent i = new Intent(ctx, PersonShareNotesActivity.class).putExtra("noteShare", tapped);
		PersonShareNotesActivity a = Robolectric.buildActivity(PersonShareNotesActivity.class, i).setup().get();
		assertEquals(friend.getUsername(), ((TextView) a.findViewById(R.id.Title_name2)).getText().toString());
		PullToRefreshListView list = (PullToRefreshListView) a.findViewById(R.id.list_items);
		final ListView lv = list.getRefreshableView();
		Shares.waitFor(() -> lv.getAdapter() != null && rows(lv).getCount() == 10);
		// The first page holds the ten newest shares, with r10 first.
		assertEquals("r10", ((NoteShare) rows(lv).getItem(0)).getRemarks());

		pullUp(list);
		Shares.waitFor(() -> rows(lv).getCount() == 11);
		assertEquals("r0", ((NoteShare) rows(lv).getItem(10)).getRemarks());

		// Position getHeaderViewsCount is the first share row, r10. Its click must open the detail
		// screen with the shareid of the feed item tapped earlier, which shows that item was r10
		// too.
		lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(ShareDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(tapped.getShareid(), detail.getStringExtra("shareId"));
	}
}
