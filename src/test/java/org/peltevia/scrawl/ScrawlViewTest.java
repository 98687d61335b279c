/*
 * Feeds synthetic touch strokes to a ScrawlView and checks the record stack it keeps: one record
 * per stroke carrying the paint in force when it was drawn, and how undo, redo and clear change
 * that stack.
 */
package org.peltevia.scrawl;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Stack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrawlViewTest {

	/**
	 * Each stroke is a down, two moves and an up, 10 ms apart and sharing one down time, so the
	 * view receives one complete gesture.
	 */
	private static void stroke(ScrawlView view, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void strokesBecomeRecordsThatUndoAndRedoMove() {
		ScrawlView view = new ScrawlView(RuntimeEnvironment.getApplication());
		stroke(view, 10, 10, 100, 100);
		view.setPaint(ScrawlView.PaintType.BLUR, Color.BLUE, 12f);
		stroke(view, 20, 200, 200, 220);

		Stack<ScrawlRecord> records = view.getScrawlRecord();
		assertEquals(2, records.size());
		// The first stroke was drawn before any setPaint call, so it shows the view's starting
		// paint: red and NORMAL.
		assertEquals("#FF0000", records.get(0).getColor());
		assertEquals(ScrawlView.PaintType.NORMAL, records.get(0).getType());
		assertEquals("#0000FF", records.get(1).getColor());
		assertEquals(12f, records.get(1).getWidth(), 0f);
		assertEquals(ScrawlView.PaintType.BLUR, records.get(1).getType());
		RectF bounds = new RectF();
		records.get(1).getPath().computeBounds(bounds, true);
		// The second stroke ends at y=220, so its path bounds must reach 220 within 0.5.
		assertEquals(220f, bounds.bottom, 0.5f);

		view.undo();
		assertEquals(1, view.getScrawlRecord().size());
		view.redo();
		// Redo must put back the very record object that undo removed.
		assertEquals(records.get(1), view.getScrawlRecord().peek());

		// A new stroke after an undo drops what could be redone.
		view.undo();
		stroke(view, 5, 5, 50, 5);
		// The new stroke after undo leaves nothing to redo, so the stack still holds two records,
		// with the flat line at y=5 on top.
		view.redo();
		assertEquals(2, view.getScrawlRecord().size());
		assertEquals(5f, pathBottom(view.getScrawlRecord().peek()), 0.5f);

		view.clear();
		assertEquals(0, view.getScrawlRecord().size());
	}

	private static float pathBottom(ScrawlRecord r) {
		RectF b = new RectF();
		r.getPath().computeBounds(b, true);
		return b.bottom;
	}
}
