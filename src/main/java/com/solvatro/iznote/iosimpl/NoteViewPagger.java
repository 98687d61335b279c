/*
 * Defines a ViewPager that draws gray strips at the left and right edges of its pages. It only
 * takes a gesture as a page swipe when the press starts in one of two wider touch strips. onLayout
 * sizes the strips from the layout bounds. onInterceptTouchEvent tracks whether the current
 * gesture began inside one of them. onDraw paints the narrower strips at page-width offsets so
 * every page shows them.
 */
package com.solvatro.iznote.iosimpl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoteViewPagger extends ViewPager {
	private static final String TAG = NoteViewPagger.class.getSimpleName();
	private static final float WIDTH_PERCENT = 0.015f;
	private static final float HEIGHT_PERCENT = 0.15f;

	/**
	 * The first two rects are the touch areas; the DrawPanel rects are the narrower visible
	 * strips.
	 */
	private RectF leftPanel;
	private RectF rightPanel;
	private RectF leftDrawPanel;
	private RectF rightDrawPanel;
	private RectF tmpDrawRect;
	private Paint panelPaint;
	private float viewWidth;

	public NoteViewPagger(Context context) {
		super(context);
		init(context);
	}

	public NoteViewPagger(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		leftPanel = new RectF();
		rightPanel = new RectF();
		leftDrawPanel = new RectF();
		rightDrawPanel = new RectF();
		tmpDrawRect = new RectF();

		panelPaint = new Paint();
		panelPaint.setColor(Color.GRAY);
		panelPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// With r=1000 and b=1600: w=15 and h=240, so the strips span y 680 to 920. The left touch
		// strip is 45 wide and the right one runs from 970 to 1000.
		float w = r * WIDTH_PERCENT;
		float h = b * HEIGHT_PERCENT;
		leftPanel.set(l, (b - h) / 2, l + 3 * w, (b + h) / 2);
		rightPanel.set(r - 2 * w, (b - h) / 2, r, (b + h) / 2);
		leftDrawPanel.set(l, (b - h) / 2, l + w, (b + h) / 2);
		rightDrawPanel.set(r - w, (b - h) / 2, r, (b + h) / 2);
		// Used as the page width when repeating the strips across pages.
		viewWidth = r;
		super.onLayout(changed, l, t, r, b);
	}

	private boolean scroll;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int act = ev.getAction();
		float x = ev.getX();
		float y = ev.getY();
		switch (act) {
		case MotionEvent.ACTION_DOWN:
			// Only a press inside a touch strip starts a swipe.
			if (leftPanel.contains(x, y) || rightPanel.contains(x, y)) {
				scroll = true;
			} else {
				scroll = false;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// A move keeps whatever the press decided, so a gesture begun elsewhere is never taken
			// mid-way.
			scroll = (scroll) ? true : false;
			break;

		default:
			// Up, cancel and other actions end the gesture.
			scroll = false;
			break;
		}
		// While a swipe is claimed, ancestors are asked not to intercept, so they cannot take the
		// gesture from the pager.
		requestDisallowInterceptTouchEvent(scroll);
		return scroll;
	}


	@Override
	protected void onDraw(Canvas canvas) {
		// In layout preview the strips are skipped and the adapter is not read.
		if (!isInEditMode()) {
			int c = getAdapter().getCount();
			int position = getCurrentItem();
			int s = 0;
			// before
			for (int i = 0; i < c; i++) {
				// With 3 pages and viewWidth 1000, this loop puts the left strip at offsets 0,
				// -1000 and -2000. The next loop puts it at 0, 1000 and 2000, so offset 0 is drawn
				// twice.
				tmpDrawRect.set(leftDrawPanel.left - viewWidth * s,
						leftDrawPanel.top, leftDrawPanel.right - viewWidth * s,
						leftDrawPanel.bottom);
				canvas.drawRect(tmpDrawRect, panelPaint);
				tmpDrawRect.set(rightDrawPanel.left - viewWidth * s,
						rightDrawPanel.top, rightDrawPanel.right - viewWidth
								* s, rightDrawPanel.bottom);
				canvas.drawRect(tmpDrawRect, panelPaint);
				s++;
			}
			// after
			s = 0;
			for (int i = 0; i < c; i++) {
				tmpDrawRect.set(leftDrawPanel.left + viewWidth * s,
						leftDrawPanel.top, leftDrawPanel.right + viewWidth * s,
						leftDrawPanel.bottom);
				canvas.drawRect(tmpDrawRect, panelPaint);
				tmpDrawRect.set(rightDrawPanel.left + viewWidth * s,
						rightDrawPanel.top, rightDrawPanel.right + viewWidth
								* s, rightDrawPanel.bottom);
				canvas.drawRect(tmpDrawRect, panelPaint);
				s++;
			}
			// The strips are drawn before super.onDraw, so anything the pager draws itself lands
			// on top.
			super.onDraw(canvas);
		}else
			super.onDraw(canvas);

	}

}
