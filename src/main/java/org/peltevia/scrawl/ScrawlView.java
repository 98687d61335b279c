/*
 * Finger-drawing canvas with undo and redo. Touch events build a smoothed Path; on release the
 * stroke is recorded into a new Picture on top of the earlier strokes and pushed as a
 * ScrawlRecord, so each record holds the whole drawing up to that stroke. onDraw paints the
 * current Picture plus the stroke in progress. Undo and redo move records between two stacks, and
 * restorePic re-derives the pictures from the undo top. fillScrawlRecords replays saved records'
 * paths to rebuild their pictures.
 */
package org.peltevia.scrawl;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Stack;

import org.peltevia.handwrite.OnBoundsChangedListener;
import org.peltevia.utils.VersionUtil;

/**
 * 绘图
 * 
 */
public class ScrawlView extends View {

	private static final String TAG = ScrawlView.class.getSimpleName();

	/**
	 * Movement smaller than this on both axes is ignored; for example, going from (10, 10) to (12,
	 * 13) adds nothing.
	 */
	private static final float TOUCH_TOLERANCE = 4f;
	private static final float DEFAULT_PAIT_WIDTH = 8f;

	private Paint mPaint;

	private Path mPath;

	private Picture mPicture; // 需要绘制的图
	private Picture oldPicture; // 之前画的图

	private Stack<ScrawlRecord> undoRecord, redoRecord;// 还原、重做
	private float mX, mY;
	/**
	 * Recording canvas used inside touch_up, valid only between beginRecording and endRecording.
	 */
	private Canvas mCanvas;

	private RectF bounds = new RectF();// fix 宽高情况，引用外面的
	private OnBoundsChangedListener listener; // fix 宽高情况，引用外面的
	private PaintType paintType;
	
	public enum PaintType {
		NORMAL, ERASE, EMBOSS, BLUR
	}

	public ScrawlView(Context context) {
		super(context);
		init(context);
	}

	public ScrawlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScrawlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void init(Context context) {

		if (VersionUtil.hasHoneycomb()) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null); // 关闭硬件加速，否则不能擦除
		}

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setDither(true);
		setPaint(PaintType.NORMAL, Color.RED, DEFAULT_PAIT_WIDTH);

		mPath = new Path();
		mPicture = new Picture();
		oldPicture = new Picture();

		undoRecord = new Stack<ScrawlRecord>();
		redoRecord = new Stack<ScrawlRecord>();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onDraw(Canvas canvas) {

		boolean isHardware = false;
		if (VersionUtil.hasHoneycomb()) { // 硬件加速不需要
			isHardware = canvas.isHardwareAccelerated();
		}

		// Drawing is skipped on a hardware-accelerated canvas, which is why init gives the view a
		// software layer.
		if (!isInEditMode() && !isHardware) {
			canvas.drawPicture(mPicture);
			canvas.drawPath(mPath, mPaint);
		}
		super.onDraw(canvas);
	}

	private void touch_start(float x, float y) {
		// Each down starts a fresh path, dropping any unfinished one.
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
	}

	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// Uses the last point as the control and the midpoint as the end, which smooths the
			// stroke: going from (0, 0) to (10, 6) ends the curve at (5, 3).
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
		}
	}

	private void touch_up() {

		// Once a new stroke is committed, strokes undone earlier can no longer be redone.
		redoRecord.clear();// 清空重做历史

		// Finishes the path at the last accepted point, which the midpoint curves stop short of.
		mPath.lineTo(mX, mY);

		mPicture = new Picture(oldPicture);

		mCanvas = mPicture.beginRecording(0, 0);

		// Replaying the old picture first makes the new one cumulative: every committed stroke
		// plus this one.
		oldPicture.draw(mCanvas);
		mCanvas.drawPath(mPath, mPaint);

		mPicture.endRecording();

		// The path is copied because mPath is reset below; color, width and type are kept so
		// fillScrawlRecords can replay the stroke.
		undoRecord.push(new ScrawlRecord(getPaintStrColor(), mPaint.getStrokeWidth(), paintType, new Path(mPath), mPicture));

		oldPicture = new Picture(mPicture);

		mPath.reset();
	}

	private String getPaintStrColor() {
		// Keeps only RGB and drops alpha: opaque red 0xFFFF0000 becomes "#FF0000".
		return String.format("#%06X", (0xFFFFFF & mPaint.getColor()));
	}

	public void undo() {
		if (undoRecord.size() != 0) {
			// The undone record moves to the redo stack, and restorePic then shows the picture
			// stored in the new top record.
			redoRecord.push(undoRecord.pop());
			restorePic();
			invalidate();// 刷新
		}
	}

	public void redo() {
		if (redoRecord.size() != 0) {
			undoRecord.push(redoRecord.pop());
			mPicture = undoRecord.peek().getPicture();
			restorePic();
			invalidate();// 刷新
		}
	}

	/**
	 * 恢复mPicture、oldPicture之前的绘图
	 */
	private void restorePic() {
		int undoSize = undoRecord.size();
		if (undoSize > 0) {
			// Each record's picture is cumulative, so the top one alone reproduces the whole
			// drawing.
			mPicture = undoRecord.peek().getPicture();
			if (undoSize > 1) {
				oldPicture = undoRecord.get(undoSize - 1).getPicture();
			} else {
				oldPicture = new Picture(mPicture);
			}
		} else {// 没存任何东西
			mPicture = new Picture();
			oldPicture = new Picture();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Scroll offsets are added so the path is in content coordinates.
		float x = event.getX() + getScrollX();
		float y = event.getY() + getScrollY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touch_start(x, y);
			this.invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			touch_move(x, y);
			this.invalidate();
			break;
		case MotionEvent.ACTION_UP:
			touch_up();
			this.invalidate();
			break;
		}
		// Returning true for every action keeps the move and up events coming after a down.
		return true;
	}

	/**
	 * 清除绘画
	 */
	public void clear() {
		undoRecord.clear();
		redoRecord.clear();
		mPicture = new Picture();
		oldPicture = new Picture();

		mPath.reset();

		invalidate();
	}

	public Paint setPaint(PaintType paintType) {
		// Zero color and zero width tell the three-argument overload to keep the current ones.
		return setPaint(paintType, 0, 0);
	}

	public void setPaintColor(int paintColor) {
		mPaint.setColor(paintColor);
	}

	public void setPaintWidth(float paintWidth) {
		mPaint.setStrokeWidth(paintWidth);
	}

	/**
	 * Changes the shared mPaint in place and returns it; because 0 means "keep", a color of 0 or a
	 * width of 0 cannot be set through here.
	 */
	public Paint setPaint(PaintType paintType, int paintColor, float paintWidth) {
		this.paintType = paintType;
		if (paintColor != 0)
			mPaint.setColor(paintColor);
		if (paintWidth != 0)
			mPaint.setStrokeWidth(paintWidth);

		switch (paintType) {
		case NORMAL:
			mPaint.setMaskFilter(null);
			mPaint.setXfermode(null);
			break;
		case ERASE:
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR)); // 橡皮擦
			mPaint.setMaskFilter(null);
			break;
		case EMBOSS:
			mPaint.setMaskFilter(new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f));
			mPaint.setXfermode(null);
			break;

		case BLUR:
			mPaint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));
			mPaint.setXfermode(null);
			break;
		}

		return mPaint;
	}

	public void addBoundsLisener(OnBoundsChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * @return 涂鸦记录
	 */
	@SuppressWarnings("unchecked")
	public Stack<ScrawlRecord> getScrawlRecord() {
		// Shallow copy: the stack is new, but its records, pictures and paths are shared.
		return (Stack<ScrawlRecord>) undoRecord.clone();
	}

	/**
	 * @param records
	 *            填充当前画布
	 */
	public void fillScrawlRecords(Stack<ScrawlRecord> records) {
		Stack<ScrawlRecord> recovery = new Stack<ScrawlRecord>();

		int size = records.size();
		Picture last = new Picture();
		for (int i = 0; i < size; i++) {
			ScrawlRecord record = records.get(i);
			Picture p = new Picture(last);
			Canvas c = p.beginRecording(0, 0);

			// setPaint also changes the view's current paint, so after filling it holds the last
			// record's type, color and width; a "#RRGGBB" string parses as opaque.
			Paint paint = setPaint(record.getType(), Color.parseColor(record.getColor()), record.getWidth());

			// As in touch_up, each rebuilt picture replays the previous one so that it ends up
			// cumulative.
			last.draw(c);

			c.drawPath(record.getPath(), paint);

			p.endRecording();

			record.setPicture(p);

			last = new Picture(p);

			recovery.push(record);
		}

		undoRecord = recovery;
		// Loading records discards the redo history.
		redoRecord.clear();

		restorePic();

		invalidate();
	}

	public PaintType getPaintType() {
		return paintType;
	}

	public int getPaintColor() {
		return mPaint.getColor();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The reused bounds rect, set to the full view size, is reported only once a listener has
		// been registered.
		if (listener != null) {
			bounds.set(0, 0, w, h);
			listener.onBoundsChanged(this, bounds);
		}
	}
}
