/*
 * Splits the view into a 2×2 grid on each resize, with cells indexed left to right, then top to
 * bottom. It also sets one vertical and one horizontal line through the centre as the grid lines.
 */
package org.peltevia.handwrite.mode;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

import org.peltevia.handwrite.parser.AGestureParseTask;

public class FourPatchHandWriter extends AFixedPatchHandWriter {
	private static final String TAG = FourPatchHandWriter.class.getSimpleName();

	public FourPatchHandWriter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FourPatchHandWriter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FourPatchHandWriter(Context context, Class<? extends AGestureParseTask> parser) {
		super(context, parser);
	}

	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Float halves keep odd sizes exact: w = 301 gives a split at 150.5.
		float halfWidth = w /2f;
		float halfHeight = h /2f;
		regions = new RectF[]{
				//1
				new RectF(0, 0, halfWidth, halfHeight),
				//2
				new RectF(halfWidth, 0, w, halfHeight),
				//3
				new RectF(0, halfHeight, halfWidth, h),
				//4
				new RectF(halfWidth, halfHeight, w, h),
				
		};
		// Only the two centre lines are set, so no outer border is drawn.
		lineCoords = new float[] {
				//纵线
                halfWidth, 0, halfWidth, h,
                //横线
               0, halfHeight, w, halfHeight,
		};
	}
}
