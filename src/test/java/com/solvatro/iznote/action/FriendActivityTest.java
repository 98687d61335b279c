package com.solvatro.iznote.action;

import static com.solvatro.iznote.action.ServerUsers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FriendActivityTest {
	private Context ctx;
	private EUser me;

	@Before
	public void setUp() throws Exception {
		TestServer.get();
		ctx = RuntimeEnvironment.getApplication();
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
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edittextdialog_content)).setText(text);
		d.findViewById(R.id.edittextdialog_queding).performClick();
	}

	/** Picks an item of the latest ListDialog. */
	static void pick(int position) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listviewdialog_lv);
		lv.performItemClick(null, position, position);
	}

	/** Confirms the latest TextViewDialog. */
	static void confirm() {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.textviewdialog_queding).performClick();
	}

	@Test
	public void contactsAreSortedByPinyinJumpedToFilteredAddedAndDeleted() throws Exception {
		EUser zhang = ServerUsers.register("张三"), li = ServerUsers.register("李四"), bob = ServerUsers.register("bob");
		FriendActivity a = Robolectric.buildActivity(FriendActivity.class).setup().get();
		final ListView lv = (ListView) a.findViewById(R.id.lv_contacts);
		waitFor(() -> lv.getAdapter() != null);
		for (EUser u : new EUser[] { zhang, li, bob }) {
			final int n = lv.getAdapter().getCount() + 1;
			shadowOf(a).clickMenuItem(R.id.action_addfriend);
			enter(u.getUsername());
			waitFor(() -> lv.getAdapter().getCount() == n);
		}
		assertEquals(Arrays.asList(bob.getUsername(), li.getUsername(), zhang.getUsername()), names(lv));
		View liRow = lv.getAdapter().getView(1, null, lv);
		assertEquals("L", ((TextView) liRow.findViewById(R.id.catalog)).getText().toString());

		// the side bar's "Z" (26th of 27 letters) selects 张三
		View bar = a.findViewById(R.id.sidrbar);
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 25.5f / 27, 0));
		assertEquals(2, lv.getSelectedItemPosition());

		// the filter box: pinyin prefix, then part of the name
		EditText filter = (EditText) a.findViewById(R.id.filter_edit);
		filter.setText("li");
		assertEquals(Arrays.asList(li.getUsername()), names(lv));
		filter.setText("张");
		assertEquals(Arrays.asList(zhang.getUsername()), names(lv));
		filter.setText("");

		// long press 李四 → delete → confirm
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.ll_constact).performLongClick();
		pick(0);
		confirm();
		waitFor(() -> lv.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList(bob.getUsername(), zhang.getUsername()), names(lv));
	}
}
