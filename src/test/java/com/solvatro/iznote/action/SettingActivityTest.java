package com.solvatro.iznote.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.solvatro.iznote.R;
import com.solvatro.iznote.TestServer;
import com.solvatro.iznote.util.DefaultSPHelper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.peltevia.handwrite.HWType;
import org.peltevia.handwrite.LineType;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	private SettingActivity settings;

	@Before
	public void open() {
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a settings row, types into its input dialog and confirms; returns the dialog's input. */
	private EditText type(int row, String text) {
		settings.findViewById(row).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		EditText input = (EditText) d.findViewById(R.id.edittextdialog_content);
		input.setText(text);
		d.findViewById(R.id.edittextdialog_queding).performClick();
		idle();
		// The input itself is returned, rather than the stored value, so a caller can read the
		// error set on it after a refused value.
		return input;
	}

	private void choose(int row, int position) {
		settings.findViewById(row).performClick();
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listviewdialog_lv);
		// The picked row's view is built from the adapter, so the click reaches the dialog's item
		// listener with a real view, position and id.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		idle();
	}

	/** Opens the screen that tapping the row starts. */
	private <T extends Activity> T openFrom(int row, Class<T> c) {
		settings.findViewById(row).performClick();
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(c.getName(), next.getComponent().getClassName());
		// The next screen is built from the intent the tap started, so it sees the extras the app
		// passed.
		return Robolectric.buildActivity(c, next).setup().get();
	}

	@Test
	public void settingsLandWhereTheEditorReadsThem() {
		type(R.id.tv_savetime, "30");
		type(R.id.tv_wordsetting, "90");
		// Handwriting choice 3 maps to TRI_LINE and line choice 0 to BOTTOM, as the asserts below
		// require.
		choose(R.id.tv_handwritenumsetting, 3);
		choose(R.id.tv_handlinesetting, 0);
		assertEquals(30, DefaultSPHelper.getAutoSaveDuration());
		assertEquals(90, DefaultSPHelper.getFontSize());
		assertEquals(HWType.TRI_LINE, DefaultSPHelper.getHandWriteType());
		assertEquals(LineType.BOTTOM, DefaultSPHelper.getHandWriteLineType());
	}

	@Test
	public void outOfRangeOrNotANumberIsRefused() {
		// 0 and 101 fall outside 1 to 100 and abc is not a number. Each gets the same range error,
		// and the dialog stays showing for another try.
		for (String bad : new String[] { "0", "101", "abc" }) {
			EditText input = type(R.id.tv_savetime, bad);
			assertEquals("请输入1--100内的正整数", input.getError().toString());
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
		}
		// The font size row has its own lower bound of 50, so 49 is refused with that row's range
		// text.
		assertEquals("请输入50--100内的正整数", type(R.id.tv_wordsetting, "49").getError().toString());
		// Neither stored value moved: 5 and 70 are what stood before any of the refused input.
		assertEquals(5, DefaultSPHelper.getAutoSaveDuration());
		assertEquals(70, DefaultSPHelper.getFontSize());
	}

	@Test
	public void helpHasFivePagesAndSwipingPastTheLastCloses() {
		HelperActivity help = openFrom(R.id.tv_help, HelperActivity.class);
		assertFalse(help.getActionBar().isShowing());
		ViewGroup pages = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		ViewFlipper flipper = (ViewFlipper) pages.getChildAt(0);
		assertEquals(5, flipper.getChildCount());
		// Each swipe moves a finger 200 px to the left, from x 300 to x 100, across the page
		// container.
		for (int page = 1; page <= 5; page++) {
			long t = SystemClock.uptimeMillis();
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 200, 0));
			assertEquals(page == 5, help.isFinishing());
			// Swipes 1 to 4 step the flipper to children 1 to 4. The fifth swipe, made on the last
			// child (index 4), leaves it there and finishes the activity, hence min(page, 4).
			assertEquals(Math.min(page, 4), flipper.getDisplayedChild());
		}
	}

	@Test
	public void feedbackEmptyIsRefusedAndSentTextIsKeptByTheServer() throws Exception {
		Object server = TestServer.get();
		FeedBackActivity fb = openFrom(R.id.tv_feedback, FeedBackActivity.class);
		// With nothing typed, sending is refused with the no_feedback toast and the screen stays
		// open.
		fb.findViewById(R.id.fbBtn).performClick();
		assertEquals(fb.getString(R.string.no_feedback), ShadowToast.getTextOfLatestToast());

		((TextView) fb.findViewById(R.id.fbContent)).setText("希望能导出PDF");
		fb.findViewById(R.id.fbBtn).performClick();
		// The loop sleeps and runs the main looper, up to 500 times 10 ms or about five seconds,
		// until the screen finishes after the send.
		for (int i = 0; i < 500 && !fb.isFinishing(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(fb.isFinishing());
		assertEquals(fb.getString(R.string.FeedbackActivity_feedbacksuccess), ShadowToast.getTextOfLatestToast());
		// The server's private feedbacks list is read by reflection while holding the server
		// object's monitor.
		synchronized (server) {
			List<?> kept = ReflectionHelpers.getField(server, "feedbacks");
			assertTrue(kept.toString().contains("希望能导出PDF"));
		}
	}

	@Test
	public void copyrightShowsItsPageWithoutActionBar() {
		CopyRightActivity copyright = openFrom(R.id.tv_copyright, CopyRightActivity.class);
		assertFalse(copyright.getActionBar().isShowing());
		ViewGroup page = (ViewGroup) ((ViewGroup) copyright.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(((TextView) page.getChildAt(1)).getText().toString().startsWith("版权所有"));
	}
}
