/*
 * Splits the writing surface into fixed rectangles held in regions, records which of them a
 * multi-stroke gesture touches, and hands the strokes to the parse task once per touched
 * rectangle. Touch callbacks add cell indexes to writenOrder, and onGestureEnded schedules
 * finishMethod after a 500 ms pause. A new stroke cancels that timer, so quick consecutive strokes
 * accumulate into one gesture. Starting a stroke in an already written cell other than the last
 * one flushes at once. Subclasses must fill regions and lineCoords, typically in onSizeChanged.
 */
package org.peltevia.handwrite.mode;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.peltevia.handwrite.MyGesture;
import org.peltevia.handwrite.parser.AGestureParseTask;

/**
 * 自定义GestureOverLayView，按固定的格子划分书写区域
 * 
 * @ClassName: AFixedPatchHandWriter
 */
public abstract class AFixedPatchHandWriter extends AHandwriter {
	private static final String TAG = AFixedPatchHandWriter.class.getSimpleName();
	
	private static final long WRITE_FINISH_TIME = 500;
	/**
	 * 区域
	 */
	protected RectF[] regions = new RectF[0];

	/**
	 * 书写过的格子，按书写顺序排列，-1表示不在任何格子内
	 */
	private List<Integer> writenOrder = new ArrayList<Integer>();

	private int currWritingArea = -1;// 正在书写的格子
	
	private Handler handler = new Handler();
	private Runnable writeFinish = new WriteFinishRunnalbe();
	/**
	 * Cell where the previous stroke ended, or where the last flush was triggered;
	 * onGestureStarted compares against it to detect a return to an earlier cell.
	 */
	private int lastWritingArea = -1 ;

	public AFixedPatchHandWriter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AFixedPatchHandWriter(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public AFixedPatchHandWriter(Context context,
			Class<? extends AGestureParseTask> parser) {
		super(context, parser);
	}
	
	/**
	 * Gesture captured when the last stroke ended; finishMethod reads and clones this field rather
	 * than the overlay's current gesture.
	 */
	public Gesture ges ;
	/**
	 * Touch-down position of the latest stroke, used by finishMethod to restart the path after a
	 * flush.
	 */
	public float gesCurX;
	public float gesCurY;
	
	@Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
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
        if (ges != null) {
        	// Only the cell at index currWritingArea is clipped out; when it is -1 (outside every
        	// cell) nothing is clipped and the gray background covers the whole path.
        	for (int i = 0;i<regions.length;i++) {
        		if (i == currWritingArea) {
        			canvas.clipRect(regions[i],Region.Op.DIFFERENCE);
        			
        		}
        	}
        	canvas.drawPath(ges.toPath(), gesPaint);
        	

            
        }
    }
	
	
	@Override
	protected void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
		gesCurX = event.getX();
		gesCurY = event.getY();
		
		// Cancels a pending flush so a stroke started within 500 ms of the last one joins the same
		// gesture.
		handler.removeCallbacks(writeFinish);// 阻止写时区域的切换
		
		currWritingArea = getWritingArea(event);
		// 换到另一个已写过的格子时，先提交之前的笔划
		if (writenOrder.contains(currWritingArea) && lastWritingArea != currWritingArea) {
			finishMethod();
			lastWritingArea = currWritingArea ;
		}
		
		if (!writenOrder.contains(currWritingArea)) {
			writenOrder.add(currWritingArea);
		}
	}

	@Override
	protected void onGesture(GestureOverlayView overlay, MotionEvent event) {
		// Runs for every move, so a stroke crossing several cells records each cell it enters,
		// including -1 for points outside all cells.
		currWritingArea = getWritingArea(event);
		if (!writenOrder.contains(currWritingArea)) {
			writenOrder.add(currWritingArea);
		}
	}

	@Override
	protected void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {

	}

	@Override
	protected void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {

		ges = overlay.getGesture();
		
		lastWritingArea = getWritingArea(event);
		
		// If no new stroke starts within WRITE_FINISH_TIME, the runnable flushes all written
		// cells.
		handler.postDelayed(writeFinish, WRITE_FINISH_TIME);
		
		
	}
	
	protected int getWritingArea(MotionEvent event){
		float x = event.getX();
		float y = event.getY();
		int patch = -1 ;
		// Returns -1 when the point lies in no region, including while regions is still the empty
		// initial array.
		for (int i = 0 ; i< regions.length;i++) {
			if (regions[i].contains(x, y)) {
				patch = i ;
				break;
			}
		}
		
		
		return patch;
	}
	

	private class WriteFinishRunnalbe implements Runnable {

		@Override
		public void run() {
			finishMethod();
		}

	}
	
	private void finishMethod(){
		// Each non-negative entry sends its own clone of the whole gesture masked by that cell, so
		// a gesture touching cells 0 and 2 yields two parse jobs with different masks; -1 entries
		// send nothing.
		if (ges.getStrokesCount() > 0) {
			for (int i : writenOrder) {
				if (i >= 0) {
					// 每次发送前clone一份手势
					MyGesture myGes = new MyGesture();
					myGes.setGes((Gesture) ges.clone());
					myGes.setMask(regions[i]);
					sendGesture2UI(myGes);
				}
			}

			writenOrder.clear();

			
			// The fresh Gesture empties the ink, and moving the overlay path to the last
			// touch-down lets a stroke already under way keep drawing from that point.
			setGesture(new Gesture());
			getGesturePath().moveTo(gesCurX, gesCurY);
		}
	}

}
