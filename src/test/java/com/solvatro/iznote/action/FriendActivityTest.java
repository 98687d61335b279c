/*
 * Tests FriendActivity's contact list and group list against TestServer, with users made and
 * logged in through ServerUsers. Contacts are added through the menu and entry dialog, then
 * checked for pinyin order, section letters, the side letter bar and the filter box. Groups are
 * made partly through ServerUsers.call and partly through the screen. The dialog steps go through
 * enter, pick and confirm, each of which idles the main looper first. withReply makes one API
 * answer with an empty body, and callers then check that the list did not change.
 */
package com.solvatro.iznote.action;

import static com.solvatro.iznote.action.ServerUsers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.solvatro.iznote.R;
import com.solvatro.iznote.TestServer;
import com.solvatro.iznote.entity.EUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FriendActivityTest {
	private Context ctx;
	private EUser me;

	@Before
	public void setUp() throws Exception {
		TestServer.get();
		ctx = RuntimeEnvironment.getApplication();
		// Each test starts with the user "me" registered and logged in. The contacts and groups
		// made below belong to that user.
		me = ServerUsers.register("me");
		ServerUsers.login(ctx, me);
	}

	private static List<String> names(ListView lv) {
		List<String> l = new ArrayList<String>();
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			l.add(((EUser) a.getItem(i)).getUsername());
		}
		return l;
	}

	/** Types the text into the latest EditTextDialog and confirms it. */
	static void enter(String text) {
		// Idling first lets the dialog opened by the previous step appear, so getLatestDialog
		// returns it.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edittextdialog_content)).setText(text);
		d.findViewById(R.id.edittextdialog_queding).performClick();
	}

	/** Picks an item of the latest ListDialog. */
	static void pick(int position) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listviewdialog_lv);
		// Passes no view, and the list's listener receives the position as both position and id.
		lv.performItemClick(null, position, position);
	}

	/** Confirms the latest TextViewDialog. */
	static void confirm() {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.textviewdialog_queding).performClick();
	}

	/** Runs the steps while the stand-in server answers <api> with an empty body and the status; the app shows a network message. */
	private static void withReply(int status, String api, Runnable steps) throws Exception {
		// The override lasts only for the try block, so it ends even if the steps or the checks
		// throw.
		try (AutoCloseable reply = TestServer.answer(api, status)) {
			// Counted before the steps, so the wait ends on the first new toast they cause.
			final int toasts = ShadowToast.shownToastCount();
			steps.run();
			waitFor(() -> ShadowToast.shownToastCount() > toasts);
			// Status 200 with its empty body gives net_error. Any other status, such as 500, gives
			// the literal text checked here.
			assertEquals(status == 200 ? RuntimeEnvironment.getApplication().getString(R.string.net_error) : "网络不稳定",
					ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void contactListThatDoesNotComeLeavesFilterAndLettersWithoutRows() throws Exception {
		final ActivityController<FriendActivity> c = Robolectric.buildActivity(FriendActivity.class);
		// setup runs inside withReply, so the contact list requested while the activity starts
		// gets the empty reply.
		withReply(200, "contacts/list.action", () -> c.setup());
		((EditText) c.get().findViewById(R.id.filter_edit)).setText("li");
		View bar = c.get().findViewById(R.id.sidrbar);
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() / 2f, 0));
		// With no rows loaded, typing a filter and touching the middle of the letter bar throw
		// nothing, and the list stays without an adapter.
		assertNull(((ListView) c.get().findViewById(R.id.lv_contacts)).getAdapter());
	}

	@Test
	public void contactsAreSortedByPinyinJumpedToFilteredAddedAndDeleted() throws Exception {
		EUser zhang = ServerUsers.register("张三"), li = ServerUsers.register("李四"), bob = ServerUsers.register("bob");
		FriendActivity a = Robolectric.buildActivity(FriendActivity.class).setup().get();
		final ListView lv = (ListView) a.findViewById(R.id.lv_contacts);
		// Waits for the first list load before any contact is added.
		waitFor(() -> lv.getAdapter() != null);
		for (EUser u : new EUser[] { zhang, li, bob }) {
			// The expected count is taken before the click, so the wait ends once the added
			// contact's row arrives.
			final int n = lv.getAdapter().getCount() + 1;
			shadowOf(a).clickMenuItem(R.id.action_addfriend);
			enter(u.getUsername());
			waitFor(() -> lv.getAdapter().getCount() == n);
		}
		// Added as 张三, 李四, bob, the contacts come out by first pinyin letter: bob under B, 李四
		// under L, 张三 under Z.
		assertEquals(Arrays.asList(bob.getUsername(), li.getUsername(), zhang.getUsername()), names(lv));
		View liRow = lv.getAdapter().getView(1, null, lv);
		// Row 1, the only L name, shows the section letter L.
		assertEquals("L", ((TextView) liRow.findViewById(R.id.catalog)).getText().toString());

		// the side bar's "Z" (26th of 27 letters) selects 张三
		View bar = a.findViewById(R.id.sidrbar);
		long t = SystemClock.uptimeMillis();
		// The bar is split into 27 equal bands. The 26th spans 25/27 to 26/27 of the height, and
		// 25.5/27 is its middle, so the touch lands on Z and selects row 2.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 25.5f / 27, 0));
		assertEquals(2, lv.getSelectedItemPosition());

		// the filter box: pinyin prefix, then part of the name
		EditText filter = (EditText) a.findViewById(R.id.filter_edit);
		filter.setText("li");
		// "li" matches 李四 by its pinyin prefix, while "张" matches 张三 by the name itself.
		assertEquals(Arrays.asList(li.getUsername()), names(lv));
		filter.setText("张");
		assertEquals(Arrays.asList(zhang.getUsername()), names(lv));
		// Clearing the filter brings back all three rows for the deletes below.
		filter.setText("");

		// a delete that gets no answer keeps the row
		withReply(200, "contacts/del.action", () -> {
			// Row 1 is 李四. Pick 0 chooses delete, and confirm answers the question.
			lv.getAdapter().getView(1, null, lv).findViewById(R.id.ll_constact).performLongClick();
			pick(0);
			confirm();
		});
		assertEquals(3, lv.getAdapter().getCount());
		// so does a delete that the server answers with an error status
		withReply(500, "contacts/del.action", () -> {
			lv.getAdapter().getView(1, null, lv).findViewById(R.id.ll_constact).performLongClick();
			pick(0);
			confirm();
		});
		assertEquals(3, lv.getAdapter().getCount());

		// long press 李四 → delete → confirm
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.ll_constact).performLongClick();
		pick(0);
		confirm();
		waitFor(() -> lv.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList(bob.getUsername(), zhang.getUsername()), names(lv));
	}

	private static String groupTitle(ExpandableListView elv, int g) {
		// Titles read "name  (maker)" with two spaces, for example 读书会 followed by bob, who made
		// it.
		View v = elv.getExpandableListAdapter().getGroupView(g, false, null, elv);
		return ((TextView) v.findViewById(R.id.tv_group_name)).getText().toString();
	}

	private static List<String> members(ExpandableListView elv, int g) {
		List<String> l = new ArrayList<String>();
		for (int c = 0; c < elv.getExpandableListAdapter().getChildrenCount(g); c++) {
			l.add(((EUser) elv.getExpandableListAdapter().getChild(g, c)).getUsername());
		}
		return l;
	}

	/** Long-presses group g (c < 0) or its member c, as the list reports it to its listener. */
	private static void longPress(ExpandableListView elv, int g, int c) {
		// Expanding first is needed, because a member of a collapsed group has no flat position.
		elv.expandGroup(g);
		int flat = elv.getFlatListPosition(c < 0 ? ExpandableListView.getPackedPositionForGroup(g)
				: ExpandableListView.getPackedPositionForChild(g, c));
		// Calls the listener directly with the flat position and its id, passing no view.
		elv.getOnItemLongClickListener().onItemLongClick(elv, null, flat, elv.getItemIdAtPosition(flat));
	}

	@Test
	public void groupsAreAddedRenamedDeletedAndTheirMembersAddedAndRemoved() throws Exception {
		EUser bob = ServerUsers.register("bob"), li = ServerUsers.register("李四");
		for (EUser u : new EUser[] { bob, li }) {
			// Both users become contacts of me on the server, so the member picker later lists
			// them.
			ServerUsers.call("contacts/add.action", me, new JSONObject().fluentPut("content", u.getUsername()));
		}
		// bob's group with me in it, and my group 同事 with 李四 in it
		String club = ServerUsers.call("groups/add.action", bob, new JSONObject().fluentPut("title", "读书会")).getJSONObject(0).getString("groupid");
		ServerUsers.call("groups/user/add.action", bob, new JSONObject().fluentPut("groupid", club).fluentPut("addUserids", me.getUserid()));
		// As with the club above, the call's answer is an array, and the new group's groupid is
		// read from its first element.
		String work = ServerUsers.call("groups/add.action", me, new JSONObject().fluentPut("title", "同事")).getJSONObject(0).getString("groupid");
		ServerUsers.call("groups/user/add.action", me, new JSONObject().fluentPut("groupid", work).fluentPut("addUserids", li.getUserid()));

		FriendActivity a = Robolectric.buildActivity(FriendActivity.class).setup().get();
		final ExpandableListView elv = (ExpandableListView) a.findViewById(R.id.elv_grouplist);
		a.findViewById(R.id.ll_righttitle).performClick();
		waitFor(() -> elv.getExpandableListAdapter() != null);
		// The list holds bob's group, in which me is a member, as well as the group me made.
		assertEquals("读书会  (" + bob.getUsername() + ")", groupTitle(elv, 0));
		assertEquals("同事  (" + me.getUsername() + ")", groupTitle(elv, 1));

		// The first add gets an empty reply and the second creates 家人. A count of 3 then shows the
		// first attempt added nothing.
		withReply(200, "groups/add.action", () -> {
			shadowOf(a).clickMenuItem(R.id.action_addfriend);
			enter("家人");
		});
		shadowOf(a).clickMenuItem(R.id.action_addfriend);
		enter("家人");
		waitFor(() -> elv.getExpandableListAdapter().getGroupCount() == 3);

		// add members: both contacts ticked in the picker
		longPress(elv, 2, -1);
		// Pick 0 on a group means add members. The picker dialog is recognised by its
		// condlg_lvcountry list.
		pick(0);
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.condlg_lvcountry) != null);
		Dialog picker = ShadowDialog.getLatestDialog();
		ListView contacts = (ListView) picker.findViewById(R.id.condlg_lvcountry);
		for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
			// Ticks every contact in the picker, which here means bob and 李四.
			contacts.getAdapter().getView(i, null, contacts).findViewById(R.id.cb_contact).performClick();
		}
		picker.findViewById(R.id.condlg_sure).performClick();
		waitFor(() -> members(elv, 2).size() == 2);

		// remove 李四 from 家人 (first with no answer): he stays in 同事
		withReply(200, "groups/user/del.action", () -> {
			longPress(elv, 2, members(elv, 2).indexOf(li.getUsername()));
			pick(0);
			confirm();
		});
		longPress(elv, 2, members(elv, 2).indexOf(li.getUsername()));
		pick(0);
		confirm();
		waitFor(() -> members(elv, 2).size() == 1);
		assertEquals(Arrays.asList(bob.getUsername()), members(elv, 2));
		// 李四 stays in 同事, so the removal touched only 家人.
		assertEquals(Arrays.asList(li.getUsername()), members(elv, 1));

		longPress(elv, 2, -1);
		// Pick 1 renames the group, and pick 2 below deletes it after confirmation.
		pick(1);
		enter("亲人");
		waitFor(() -> groupTitle(elv, 2).startsWith("亲人  ("));
		longPress(elv, 2, -1);
		pick(2);
		confirm();
		waitFor(() -> elv.getExpandableListAdapter().getGroupCount() == 2);
	}
}
