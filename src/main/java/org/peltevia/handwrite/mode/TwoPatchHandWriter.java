/*
 * Splits the view into left and right halves whenever its size changes, with regions holding the
 * two halves in that order and lineCoords the start and end points of one vertical divider at the
 * middle.
 */
package org.peltevia.handwrite.mode;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

import org.peltevia.handwrite.parser.AGestureParseTask;

/**
 * 双宫格手写输入，左右2个区域
 */
public class TwoPatchHandWriter extends AFixedPatchHandWriter {
	private static final String TAG = TwoPatchHandWriter.class.getSimpleName();
	
	public TwoPatchHandWriter(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
	}

	public TwoPatchHandWriter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TwoPatchHandWriter(Context context, Class<? extends AGestureParseTask> parser) {
		super(context, parser);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Float division keeps odd widths exact, e.g. 101 gives 50.5.
		float halfWidth = w/2f;
		regions = new RectF[]{
				new RectF(0f, 		0f, halfWidth, h),
				new RectF(halfWidth, 0f, w, h),	
		};
		lineCoords = new float[] {
				halfWidth, 0f, 
				halfWidth, h,
		};
	}
}
