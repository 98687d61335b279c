/*
 * Splits the view into three horizontal bands and groups strokes into pieces, each masked by the
 * full height of its band and the horizontal extent of its points plus 8 pixels. A stroke starting
 * in another band, or beyond the extent by more than myDynaSize, stores the current mask with a
 * copy of the gesture and begins a new piece. Starting again in a band already used since the last
 * flush, from a different band, flushes everything, as does the timer 500 ms after a stroke ends,
 * sending the stored pairs in insertion order.
 */
package org.peltevia.handwrite.mode;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.peltevia.handwrite.MyGesture;
import org.peltevia.handwrite.parser.AGestureParseTask;

/**
 * 三宫格手写输入，三个横分割区
 */
public class TrilineHandWriter extends ADynamicPatchHandWriter {
	public static final String TAG = TrilineHandWriter.class.getSimpleName();
	/**
	 * Set in onLayout to a quarter of the width, at most 130.
	 */
	public float myDynaSize;
	protected boolean newStartWriting = true, crossRegion = false;
	protected int startRegion, endRegion, lastStartRegion; 
	private static final float MAX_DYNASIZE = 130;
	private static final long WRITE_FINISH_TIME = 500;
	private static final int REGION_A = 0;
	private static final int REGION_B = 1;
	private static final int REGION_C = 2;
	RectF myDynamicRectF;
	/**
	 * Used as a set of the bands touched by the current stroke.
	 */
	protected ArrayMap<Integer, Integer> gestureRegion;
	/**
	 * RectF compares by coordinates, so a piece with an identical mask replaces the earlier
	 * piece's gesture.
	 */
	LinkedHashMap<RectF, Gesture> rectFGesture;
	private Region regionA, regionB, regionC;
	private List<Integer> writedArea;
	private float myMaxX, myMaxY, myMinX, myMinY;
	private float gesCurX, gesCurY;
	protected boolean writeFinished;
	protected Handler handler = new Handler();
	protected Runnable writeFinishRunner = new WriteFinishRunnalbe();

	public TrilineHandWriter(Context context, AttributeSet attrs) {
		super(context, attrs);
		myInit(context);
	}

	public TrilineHandWriter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		myInit(context);
	}
	public TrilineHandWriter(Context context, Class<? extends AGestureParseTask> parser) {
		super(context, parser);
		myInit(context);
	}

	private void myInit(Context context) {
		rectFGesture = new LinkedHashMap<RectF, Gesture>();
		myDynamicRectF = new RectF();
		gestureRegion = new ArrayMap<Integer, Integer>();
		crossRegion = false;
		regionA = new Region();
		regionB = new Region();
		regionC = new Region();
		writedArea = new ArrayList<Integer>(3);
	}
	
	@Override
	public RectF getDynamicMask() {
		return myDynamicRectF;
	}
	
	@Override
	protected void onGestureStarted(GestureOverlayView overlay,MotionEvent event) {
		gesCurX = event.getX();
		gesCurY = event.getY();
		handler.removeCallbacks(writeFinishRunner);
		int curArea = getWritingArea(event);
		startRegion = curArea;
		// Example: strokes starting in A, then B, then A; the third finds A listed and B as the
		// last start, so all pieces flush first. finishMethod sets writeFinished, so the next
		// branch resets the extent here.
		if(writedArea.contains(curArea) && lastStartRegion != startRegion) {
			writedArea.clear();
			finishMethod();
		}
		writedArea.add(curArea);
		if(writeFinished) {
			myDynamicRectF.setEmpty();
			myMaxX = myMinX = event.getX();
			myMaxY = myMinY = event.getY();
			newStartWriting = writeFinished = false;
			lastStartRegion = startRegion;
		} else if(lastStartRegion != startRegion) {
			newStartWriting = true;
		} else if(event.getX() > myMaxX && Math.abs(event.getX() - myMaxX) > myDynaSize || 
				  event.getX() < myMinX && Math.abs(event.getX() - myMinX) > myDynaSize) {
			newStartWriting = true;
		} else {
			newStartWriting = false;
		}
		//如果开始一次书写，此时上面的笔画应该已经写完了
		if(newStartWriting) {
			if(!myDynamicRectF.isEmpty()) {
				// The copy holds whatever getGesture() returns now, which this class resets only
				// in finishMethod.
				rectFGesture.put(new RectF(myDynamicRectF), (Gesture) getGesture().clone());
			}
			myDynamicRectF.setEmpty();
			myMaxX = myMinX = event.getX();
			myMaxY = myMinY = event.getY();
		}
		//未跨区时扩大当前区域大小
		if(!crossRegion) {
			updateRegionSize(event);
		}
		//默认关闭，等到跨区再开启
		crossRegion = false;
		gestureRegion.clear();
		lastStartRegion = startRegion;
	}
	
	@Override
	protected void onGesture(GestureOverlayView overlay,MotionEvent event) {
		int location = getWritingArea(event);
		gestureRegion.put(location, location);
		// Once set, the flag stays true for the rest of the stroke, so its later points stop
		// growing the extent.
		if(gestureRegion.size() > 1) {
			crossRegion = true;
		}
		if(!crossRegion) {
			updateRegionSize(event);
		}
	}
	
	@Override
	protected void onGestureCancelled(GestureOverlayView overlay,MotionEvent event) {
	}
	
	@Override
	protected void onGestureEnded(GestureOverlayView overlay,MotionEvent event) {
		endRegion = getWritingArea(event);
		if(!crossRegion) {
			updateRegionSize(event);
		}
		handler.postDelayed(writeFinishRunner, WRITE_FINISH_TIME);
	}
	
	// 根据书写点更新当前区域的动态边界
	private void updateRegionSize(MotionEvent event) {
		float curX = event.getX();
		float curY = event.getY();
		myMinX = Math.min(curX, myMinX);
		myMinY = Math.min(curY, myMinY);
		myMaxX = Math.max(curX, myMaxX);
		myMaxY = Math.max(curY, myMaxY);
		// The mask's vertical span follows the band of the latest point.
		switch (getWritingArea(event)) {
		case REGION_A :
			myDynamicRectF.set(myMinX - 8, 0f, myMaxX + 8, getHeight() * 0.33333334f);
			break;
		case REGION_B : 
			myDynamicRectF.set(myMinX - 8, getHeight() * 0.33333334f, myMaxX + 8, getHeight() * 0.6666667f);
			break;
		case REGION_C :
			myDynamicRectF.set(myMinX - 8, getHeight() * 0.6666667f, myMaxX + 8, getHeight());
			break;
		}
	}
	
	protected int getWritingArea(MotionEvent event) {
		// Points outside every band fall back to REGION_A; RectF.contains includes only top and
		// left edges, so a point on a band boundary belongs to the lower band.
		int pointPosition = 0;
		float curX = event.getX();
		float curY = event.getY();
		if(new RectF(regionA.getBounds()).contains(curX, curY)) {
			pointPosition = REGION_A;
		} else if(new RectF(regionB.getBounds()).contains(curX, curY)) {
			pointPosition = REGION_B;
		} else if(new RectF(regionC.getBounds()).contains(curX, curY)) {
			pointPosition = REGION_C;
		}
		return pointPosition;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		float oneThird = 0.33333334f * getHeight();
		float twoThrid = 0.6666667f * getHeight();
		lineCoords = new float[]{
			0f,				oneThird,
			getWidth(),		oneThird,
			0f,				twoThrid,
			getWidth(),		twoThrid
		};
		regionA.set(0, 0, getWidth(), (int) (getHeight() * 0.33333334f));
		regionB.set(0, (int) (getHeight() * 0.33333334f), getWidth(),  (int) (getHeight() * 0.6666667f) );
		regionC.set(0, (int) (getHeight() * 0.6666667f), getWidth(), getHeight());
		// e.g. width 1080 gives 130, width 400 gives 100.
		myDynaSize = Math.min(getWidth() / 4f, MAX_DYNASIZE);
	}
	
	private void finishMethod() {
		if(!myDynamicRectF.isEmpty()) {
			rectFGesture.put(new RectF(myDynamicRectF), (Gesture) getGesture().clone());
		}
		for(Map.Entry<RectF, Gesture> entry : rectFGesture.entrySet()) {
			MyGesture myGes = new MyGesture();
			myGes.setMask(entry.getKey());
			myGes.setGes(entry.getValue());
			sendGesture2UI(myGes);
		}
		// Makes the next stroke start a fresh mask and a fresh set of used regions.
		newStartWriting = writeFinished = true;
		writedArea.clear();
		rectFGesture.clear();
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
