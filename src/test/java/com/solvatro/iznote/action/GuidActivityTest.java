/*
 * Drives the first-run flow under Robolectric. The four-page guide hands off to the splash. The
 * splash starts the main screen and sends a launch report that the test server counts per device.
 * Afterwards, the type-1 notebook rows must match the resource arrays. The splash tests pause the
 * Choreographer so frames advance only as the looper clock moves. The two helpers poll by sleeping
 * real time while idling the main looper, since the splash also works on its own thread. Two tests
 * end the splash early: one checks that the launch is still reported, the other that no next
 * screen starts once its text has shown.
 */
package com.solvatro.iznote.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.TestServer;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.CommonUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GuidActivityTest {

	/**
	 * Obtains the shared test server before every test; launches() later reads its counts from the
	 * same object.
	 */
	@Before
	public void server() {
		TestServer.get();
	}

	/** Lets the splash's thread, animations and handler run until it starts the next screen. */
	static Intent nextStarted(Activity a) throws InterruptedException {
		Intent next = shadowOf(a).getNextStartedActivity();
		// Each of at most 400 rounds sleeps 10 ms of real time, so the splash's thread can
		// progress, then advances the main looper by 100 ms. The wait is capped at about 4 s real
		// and 40 s of looper time before the assertion fails.
		for (int i = 0; i < 400 && next == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			next = shadowOf(a).getNextStartedActivity();
		}
		assertNotNull(next);
		return next;
	}

	/** How many launch reports the server has counted for this device, once the first arrives (4 s at most). */
	private static int launches(Activity a) throws InterruptedException {
		Object server = TestServer.get();
		// Reads the server's private launches map by reflection. Its keys begin with a device's
		// appid followed by "|" and its values are Integer counts.
		Map<?, ?> launches = ReflectionHelpers.getField(server, "launches");
		int count = 0;
		// Polls only until some count arrives. Once count is nonzero the loop stops, so a second
		// report arriving later is not waited for. If nothing arrives in 200 rounds the result is
		// 0.
		for (int i = 0; i < 200 && count == 0; i++) {
			Thread.sleep(20);
			synchronized (server) {
				for (Map.Entry<?, ?> e : launches.entrySet()) {
					// Sums over every key with this device's prefix, so reports spread over
					// several keys add up. For example, two entries of 1 give 2, which fails the
					// tests expecting exactly 1.
					if (e.getKey().toString().startsWith(CommonUtil.getDevice(a).getAppid() + "|")) {
						count += (Integer) e.getValue();
					}
				}
			}
		}
		return count;
	}

	@Test
	public void aSplashLeftDuringItsPauseStillReportsTheLaunch() throws Exception {
		// With frames paused, the splash's animations advance only when the looper clock is moved,
		// not during setup.
		ShadowChoreographer.setPaused(true);
		ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
		// Tearing the activity down at once, before its pause ends, must still leave one launch
		// report for launches() to find.
		c.pause().stop().destroy();
		assertEquals(1, launches(c.get()));
	}

	@Test
	public void aSplashLeftWhileItsLettersComeInStopsThem() throws Exception {
		ShadowChoreographer.setPaused(true);
		ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
		View des = c.get().findViewById(R.id.des);
		// Waits up to 200 rounds of 20 ms real and 20 ms looper time for the des view to turn
		// visible.
		for (int i = 0; i < 200 && des.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertEquals(View.VISIBLE, des.getVisibility());
		c.pause().stop().destroy();
		// A further second of looper time lets any pending step run; none of it may start the next
		// screen after destroy.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	@Test
	public void firstRunGoesThroughGuideAndSplashToMainNextRunSkipsGuide() throws Exception {
		GuidActivity guid = Robolectric.buildActivity(GuidActivity.class).setup().get();
		ViewPager pager = (ViewPager) guid.findViewById(R.id.viewPager);
		// Jumps straight to the fourth and last page without smooth scrolling.
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(3, false);
		// Runs the page-change callbacks so the background colour and the enter button settle.
		shadowOf(Looper.getMainLooper()).idle();
		// the colour behind the pages follows them to the last page's colour
		assertEquals(0xFFFFBB33, ((ColorDrawable) guid.findViewById(R.id.ColorAnimationView).getBackground()).getColor());
		// The pager holds several page views as children; only the last page's enter view is
		// visible. If none were, enter stays null and the click throws.
		View enter = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			View b = pager.getChildAt(i).findViewById(R.id.enter);
			if (b.getVisibility() == View.VISIBLE) {
				enter = b;
			}
		}
		enter.performClick();
		assertTrue(guid.isFinishing());

		// The guide's intent is passed on unchanged so the splash is built from it.
		Intent toSplash = shadowOf(guid).getNextStartedActivity();
		// the splash's background pulses for ever: frames only as the clock moves
		ShadowChoreographer.setPaused(true);
		assertEquals(SplashActivity.class.getName(), toSplash.getComponent().getClassName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, toSplash).setup().get();
		Intent toMain = nextStarted(splash);
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		// By the time the main screen is started, the first-load flag is cleared; this makes the
		// later guide skip itself.
		assertFalse(CommonUtil.isFirstLoad(splash));

		List<String> books = new ArrayList<String>();
		// Type-1 notebooks are compared as "bookid title" strings, sorted on both sides so row
		// order does not matter. The expected side pairs each id with the name at the same index
		// of the two arrays.
		Cursor c = splash.getContentResolver().query(IZNoteProvide.QUERY_NOTEBOOK_URI, null, "type = 1", null, null);
		while (c.moveToNext()) {
			books.add(c.getString(c.getColumnIndex("bookid")) + " " + c.getString(c.getColumnIndex("title")));
		}
		c.close();
		Collections.sort(books);
		String[] ids = splash.getResources().getStringArray(R.array.noteBookIds);
		String[] names = splash.getResources().getStringArray(R.array.noteBookNames);
		List<String> expected = new ArrayList<String>();
		for (int i = 0; i < ids.length; i++) {
			expected.add(ids[i] + " " + names[i]);
		}
		Collections.sort(expected);
		assertEquals(expected, books);

		MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		// The strip's first child holds one TextView per tab. Only the first four titles are
		// checked, so extra tabs would not fail the test.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.vp_title)).getChildAt(0);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
		}
		assertEquals(Arrays.asList("首页", "笔记本", "朋友圈", "我的"), titles.subList(0, 4));

		// the launch report reaches the server, which counts it for this device
		assertEquals(1, launches(splash));

		// A second guide sees the first load already done, so it finishes at once and goes
		// straight to the splash.
		GuidActivity again = Robolectric.buildActivity(GuidActivity.class).setup().get();
		assertTrue(again.isFinishing());
		assertEquals(SplashActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
