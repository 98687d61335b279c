/*
 * Draws a handwriting overlay whose gray stroke background appears everywhere except a rectangle
 * each subclass supplies through getDynamicMask. After the base overlay draws, draw adds the
 * dashed grid lines and guide lines when their coordinates are set. It then paints the current
 * gesture path with the wide light-gray paint outside the mask.
 */
package org.peltevia.handwrite.mode;

import android.content.Context;
import android.gesture.Gesture;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;

import org.peltevia.handwrite.parser.AGestureParseTask;

public abstract class ADynamicPatchHandWriter extends AHandwriter {

	public ADynamicPatchHandWriter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public ADynamicPatchHandWriter(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public ADynamicPatchHandWriter(Context context, Class<? extends AGestureParseTask> parser) {
		super(context, parser);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// In the layout editor preview only the base overlay drawing is shown.
		if(isInEditMode()){
			return;
		}
		 // 画横线的坐标
        if (lineCoords != null) {
        	canvas.drawLines(lineCoords, linePaint);
           
        }
        // 画提示的坐标
        if (ruleCoords != null) {
        	canvas.drawLines(ruleCoords, rulePaint);
        }
        final Gesture ges = getGesture();
        RectF clip = getDynamicMask();
        if (ges != null && (clip !=null && !clip.isEmpty())) {
        	// The DIFFERENCE clip removes the mask rectangle from the drawable area for the rest
        	// of this draw call, so the path only lands outside it; a null or empty mask skips the
        	// background path entirely.
        	canvas.clipRect(clip,Region.Op.DIFFERENCE);
        	canvas.drawPath(ges.toPath(), gesPaint);
        	
        }
	}
	
	/**
	 * 笔划底色不画在此区域内
	 */
	public abstract RectF getDynamicMask();
}
