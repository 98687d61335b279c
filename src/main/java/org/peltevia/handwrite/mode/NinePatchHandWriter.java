/*
 * Splits the view into a three-by-three grid whenever its size changes: regions lists the nine
 * cells row by row, left to right, and lineCoords holds the four separator lines as start and end
 * x,y pairs, two horizontal and then two vertical.
 */
package org.peltevia.handwrite.mode;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

import org.peltevia.handwrite.parser.AGestureParseTask;

/**
 * 九宫格手写输入，9个区域
 */
public class NinePatchHandWriter extends AFixedPatchHandWriter {
	private static final String TAG = NinePatchHandWriter.class.getSimpleName();
	
	public NinePatchHandWriter(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
	}

	public NinePatchHandWriter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NinePatchHandWriter(Context context, Class<? extends AGestureParseTask> parser) {
		super(context, parser);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Last-column and last-row cells end at w and h themselves, so the grid reaches the view's
		// edges.
		float trdWidth = w/3f;
		float trdHeight = h/3f;
		regions = new RectF[]{
				new RectF(0f, 				0f,				trdWidth,		trdHeight),
				new RectF(trdWidth,			0f,				trdWidth * 2,	trdHeight),
				new RectF(trdWidth * 2,		0f,				w,				trdHeight),
				new RectF(0f, 				trdHeight,		trdWidth,		trdHeight * 2),
				new RectF(trdWidth, 		trdHeight,		trdWidth * 2,	trdHeight * 2),
				new RectF(trdWidth * 2,		trdHeight,		w,				trdHeight * 2),
				new RectF(0f, 				trdHeight * 2,	trdWidth,		h),
				new RectF(trdWidth,			trdHeight * 2,	trdWidth * 2,	h),
				new RectF(trdWidth * 2,		trdHeight * 2,	w,				h),
		};
		lineCoords = new float[] {
				0f,			trdHeight,
				w,			trdHeight,
				0f,			trdHeight * 2, 
				w,			trdHeight * 2, 
				trdWidth,	0f, 
				trdWidth,	h, 
				trdWidth * 2,	0f, 
				trdWidth * 2,	h
		};
	}
}
