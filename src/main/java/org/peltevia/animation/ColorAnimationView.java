/*
 * A pager listener recomputes the background colour on every scroll step. The listener blends the
 * colours of the current page and the next page by the scroll offset.
 */
package org.peltevia.animation;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 跟随 ViewPager 滑动渐变的背景：第 i 页显示 colors[i]，两页之间按滑动比例混合
 */
public class ColorAnimationView extends View {
	private final ArgbEvaluator evaluator = new ArgbEvaluator();

	public ColorAnimationView(Context context) {
		super(context);
	}

	public ColorAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Listens to pager. Pages beyond count - 1, or beyond the colours given, keep the last colour.
	 */
	public void setmViewPager(ViewPager pager, final int count, final int... colors) {
		// Shows the first colour before any scrolling happens.
		setBackgroundColor(colors[0]);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				// E.g. count 3 with three colours: position 1 at offset 0.25 is a quarter of the
				// way from colors[1] to colors[2], and position 2 uses colors[2] for both ends.
				int last = Math.min(count, colors.length) - 1;
				int from = colors[Math.min(position, last)];
				int to = colors[Math.min(position + 1, last)];
				// The evaluator returns Object, so the boxed Integer is cast back.
				setBackgroundColor((Integer) evaluator.evaluate(offset, from, to));
			}
		});
	}
}
