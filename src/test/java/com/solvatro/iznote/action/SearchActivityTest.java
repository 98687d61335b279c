/*
 * Searches note titles from the main screen. A query submitted in the action bar search view
 * starts SearchActivity with the query as the searchInfo extra, and that screen's grid lists only
 * the matching notes, any of which can be tapped to open it.
 */
package com.solvatro.iznote.action;

import static com.solvatro.iznote.action.Rows.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.widget.GridView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	@Test
	public void findsNotesByTitleAndOpensOne() {
		TestServer.get();
		book("b1", "旧书", 0);
		note("n1", "b1", "周会记录", 1, "2026-01-01 10:00:00");
		note("n2", "b1", "购物清单", 2, "2026-01-02 10:00:00");
		// n1 and n3 contain the query in their titles and n2 does not; n3 has the later updatetime
		// and the higher order_num.
		note("n3", "b1", "月会记录", 3, "2026-01-03 10:00:00");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		SearchView sv = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
		sv.setQuery("会记", true);
		Intent search = shadowOf(main).getNextStartedActivity();
		assertEquals("会记", search.getStringExtra("searchInfo"));

		SearchActivity act = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
		GridView grid = (GridView) act.findViewById(R.id.gv_noteinfo);
		assertEquals(2, grid.getAdapter().getCount());
		tap(grid, 0);
		// The grid puts n3 first, and tapping a cell starts the note screen with that note's
		// noteID.
		assertEquals("n3", shadowOf(act).getNextStartedActivity().getStringExtra("noteID"));
	}
}
