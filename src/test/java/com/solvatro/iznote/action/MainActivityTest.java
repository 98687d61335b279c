/*
 * Checks that the main screen's pager, bottom radio group and title strip stay in step. A page
 * change checks the matching radio and moves the strip's private currentPosition. A radio tap
 * moves the pager, and on the third page the note title view is gone. A first Back press only
 * shows a toast and does not finish the activity.
 */
package com.solvatro.iznote.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;

import com.solvatro.iznote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void swipeMovesStripAndRadiosTapShowsPageFirstBackWarns() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_main);
		RadioGroup radios = (RadioGroup) main.findViewById(R.id.main_radio);
		View strip = main.findViewById(R.id.vp_title);

		// a swipe to the next page
		pager.setCurrentItem(1, false);
		// Running the looper lets the page-change listener update the radio and the strip.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.id.hbbb, radios.getCheckedRadioButtonId());
		// The strip keeps its position in a private field, read here by reflection.
		assertEquals(1, (int) ReflectionHelpers.getField(strip, "currentPosition"));

		main.findViewById(R.id.hddd).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(R.id.hddd, radios.getCheckedRadioButtonId());
		assertEquals(View.GONE, main.findViewById(R.id.tv_noteTitle).getVisibility());

		// onKeyDown is called directly, so only the activity's own Back handling runs.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次将退出程序!", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}
}
