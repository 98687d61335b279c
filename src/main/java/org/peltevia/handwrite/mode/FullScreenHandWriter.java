/*
 * Groups strokes into glyphs by keeping a bounding box of every point of the current glyph and
 * rebuilding a padded mask from it after each point. A stroke that starts more than dynaSize left
 * or right of the box, or a pause of WRITE_FINISH_TIME after a stroke ends, commits the glyph:
 * finishMethod sends the gesture with the mask, zeroes the box and starts a fresh gesture. A zero
 * maxX marks that no glyph is in progress, so this reset makes the next stroke open a new box.
 */
package org.peltevia.handwrite.mode;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.peltevia.handwrite.MyGesture;
import org.peltevia.handwrite.parser.AGestureParseTask;
import org.peltevia.utils.DensityUtil;

/**
 * 区域会根据书写而动态改变
 * 新笔画离当前字形太远时，先提交当前字形再开始新的字形
 */
public class FullScreenHandWriter extends ADynamicPatchHandWriter {
	/**
	 * Pause in milliseconds; onGestureStarted cancels the pending commit, so only a longer gap
	 * after a stroke commits the glyph.
	 */
	private static final long WRITE_FINISH_TIME = 500;
	private float  maxX, maxY, minX, minY, lineHeight, dynaSize, gesCurX, gesCurY;
	/**
	 * dynaFrist is the mask sent with the glyph; extendRectF holds the padding added on the left,
	 * top, right and bottom of the box.
	 */
	private RectF  dynaFrist, extendRectF;
	protected Handler handler = new Handler();
	protected Runnable writeFinishRunner = new WriteFinishRunnalbe();
	
	public FullScreenHandWriter(Context context, AttributeSet attrs) {
		super(context, attrs);
		myInit(context);
	}

	public FullScreenHandWriter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		myInit(context);
	}
	
	public FullScreenHandWriter(Context context, Class<? extends AGestureParseTask> parser) {
		super(context, parser);
		myInit(context);
	}
	
	private void myInit(Context c)
	{
		dynaFrist = new RectF();
		extendRectF = new RectF();
		maxY = maxX = minY = minX = 0f;
		gesCurX = gesCurY = 0f;
		lineHeight = DensityUtil.dip2px(c, 50f);
	}

	@Override
	public RectF getDynamicMask() {
		return null;
	}

	@Override
	protected void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
		handler.removeCallbacks(writeFinishRunner);
		gesCurX = event.getX();
		gesCurY = event.getY();
		if(maxX == 0f) {
			minX = maxX = gesCurX;
			minY = maxY = gesCurY;
		} else {
			float maxLine, minLine, width = getWidth();
			maxLine = maxX + dynaSize > width ? width : maxX + dynaSize;
			minLine = minX - dynaSize > 0f ? minX - dynaSize : 0f;
			// Example: with minX=300, maxX=400 and dynaSize=180, a stroke starting at x 120..580
			// (clamped to the view) joins the glyph. Otherwise the old glyph is committed first;
			// gesCurX is already set, so the new path starts at this point.
			if(gesCurX > maxLine || gesCurX < minLine) {
				finishMethod();
				minX = maxX = gesCurX;
				minY = maxY = gesCurY;
			} else {
				maxX = Math.max(gesCurX , maxX);
				maxY = Math.max(gesCurY , maxY);
				// A minimum of zero counts as unset, so it is replaced by the point instead of
				// compared.
				minX = minX == 0 ? gesCurX : Math.min(gesCurX, minX);
				minY = minY == 0 ? gesCurY : Math.min(gesCurY, minY);
			}
		}
		changeRectFDynamic();
	}

	@Override
	protected void onGesture(GestureOverlayView overlay, MotionEvent event) {
		float curX = event.getX();
		float curY = event.getY();
		maxX = Math.max(curX, maxX);
		maxY = Math.max(curY, maxY);
		minX = minX == 0 ? curX : Math.min(curX, minX);
		minY = minY == 0 ? curY : Math.min(curY, minY);
		changeRectFDynamic();
	}

	@Override
	protected void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {

	}

	@Override
	protected void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
		float curX = event.getX();
		float curY = event.getY();
		maxX = Math.max(curX, maxX);
		maxY = Math.max(curY, maxY);
		minX = minX == 0 ? curX : Math.min(curX, minX);
		minY = minY == 0 ? curY : Math.min(curY, minY);
		changeRectFDynamic();
		// Schedules the commit; a new stroke that starts sooner removes it.
		handler.postDelayed(writeFinishRunner, WRITE_FINISH_TIME);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// One sixth of the right edge in integer division, e.g. 1080 gives 180.
		dynaSize = right / 6;
	}
	
	/**
	 * 根据当前字形的宽高动态更新mask：
	 * 		1、宽高都小于两倍行高时，按字形底部所在的三分之一高度区域对齐。
	 * 		2、高小于三倍行高时，按三倍行高补齐上下高度，左右各扩展一点。
	 * 		3、宽小于行高且高大于三倍行高时，左右扩展到与高相当。
	 * 		4、其他情况上方扩展高度的18%，下方扩展5%，左右按比例扩展。
	 */
	private void changeRectFDynamic() {
		final float myGesWidth = maxX - minX;
		final float myGesHeight = maxY - minY;
		final float myLineWidth = 2 * lineHeight;
		final float myLineHeight = 2 * lineHeight;
		float minWidth = lineHeight;
		float minHeight = lineHeight * 3;
		float tWSize = myGesHeight * 0.18f;
		float bWSize = myGesHeight * 0.05f;
		float tHDynamicSize = (minWidth - myGesWidth) / 2;
		float bHDynamicSize = (((tWSize + bWSize + myGesHeight) * myGesWidth / myGesHeight) - myGesWidth) / 2;
		// Both sides under 2*lineHeight: in every sub-case the mask is 2*lineHeight wide and
		// getHeight()/3 tall, placed by which third maxY lies in; e.g. top third: gesture height +
		// tWSize + eY = thirdHeight.
		if(maxX - minX < myLineWidth && maxY - minY < myLineHeight) {
			float thirdHeight = getHeight() / 3;
			float myHDise = (2 * lineHeight - myGesWidth) / 2;
			tWSize = minHeight * 0.18f;
			bWSize = minHeight * 0.05f;
			if(maxY < getHeight() / 3) {
				float eY = thirdHeight - myGesHeight - tWSize;
				dynaFrist.set(minX - myHDise, minY - tWSize, maxX + myHDise, maxY + eY);
				extendRectF.set(myHDise, tWSize, myHDise, eY);
			} else if(maxY >= getHeight() / 3 && maxY < getHeight() / 3 * 2) {
				float eY = (thirdHeight - myGesHeight - tWSize - bWSize) / 2;
				dynaFrist.set(minX - myHDise, minY - eY - tWSize, maxX + myHDise, maxY + eY + bWSize);
				extendRectF.set(myHDise, eY + tWSize, myHDise, eY + bWSize);
			} else {
				float eY = thirdHeight - myGesHeight - bWSize;
				dynaFrist.set(minX - myHDise, minY - eY, maxX + myHDise, maxY + bWSize);
				extendRectF.set(myHDise, eY, myHDise, bWSize);
			}
		} else if(maxX - minX < minWidth && maxY - minY < minHeight) {
			tWSize = minHeight * 0.18f;
			bWSize = minHeight * 0.05f;
			float minEH = Math.abs((minHeight - myGesHeight - tWSize - bWSize) / 2);
			bHDynamicSize = (tWSize + bWSize) / 2;
			dynaFrist.set(minX - bHDynamicSize, minY - minEH - tWSize, maxX + bHDynamicSize, maxY + minEH + bWSize);
			extendRectF.set(bHDynamicSize, tWSize + minEH, bHDynamicSize, bWSize + minEH);
		} else if(maxX - minX > minWidth && maxY - minY < minHeight) {
			tWSize = minHeight * 0.18f;
			bWSize = minHeight * 0.05f;
			float minEH = Math.abs((minHeight - myGesHeight - tWSize - bWSize) / 2);
			bHDynamicSize = (tWSize + bWSize) / 2;
			dynaFrist.set(minX - bHDynamicSize, minY - minEH - tWSize, maxX + bHDynamicSize, maxY + minEH + bWSize);
			extendRectF.set(bHDynamicSize, tWSize + minEH, bHDynamicSize, bWSize + minEH);
		} else if(maxX - minX < minWidth && maxY - minY > minHeight) {
			float minEW = (myGesHeight - myGesWidth) / 2;
			dynaFrist.set(minX - minEW, minY - tWSize, maxX + minEW, maxY + bWSize);
			extendRectF.set(minEW, tWSize, minEW, bWSize);
		} else {
			// Width scales by the same factor as height; e.g. 200x400 gives tWSize 72, bWSize 20,
			// height 492, width 492*200/400=246, so 23 per side.
			dynaFrist.set(minX - bHDynamicSize, minY - tWSize, maxX + bHDynamicSize, maxY + bWSize);
			extendRectF.set(bHDynamicSize, tWSize, bHDynamicSize, bWSize);
		}
	}
	
	/**
	 * An empty mask sends nothing; either way the box and gesture are cleared and the new path
	 * moves to the latest stroke's start.
	 */
	private void finishMethod() {
		if(!dynaFrist.isEmpty()) {
			MyGesture myGes = new MyGesture();
			Gesture ges = getGesture();
			myGes.setGes(ges);
			myGes.setMask(dynaFrist);
			sendGesture2UI(myGes);
		}
		maxY = maxX = minY = minX = 0f;
		setGesture(new Gesture());
		getGesturePath().moveTo(gesCurX, gesCurY);
	}

	private class WriteFinishRunnalbe implements Runnable {
		@Override
		public void run() {
			finishMethod();
		}
	}
}
