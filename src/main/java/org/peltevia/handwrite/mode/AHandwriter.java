/*
 * Base for the handwriting views: a GestureOverlayView set up for multi-stroke writing whose ink
 * never fades, plus a background parse task that receives finished gestures. Every constructor
 * ends in init, which builds the paints, sets the gesture thresholds and stroke width, creates and
 * starts the parse task, and registers a listener forwarding overlay callbacks to the abstract
 * onGesture methods. The task class comes either from the layout's parser attribute or from the
 * constructor argument. Most public setters just delegate to the parse task. An optional
 * GestureDetector can consume touches before the overlay sees them.
 */
package org.peltevia.handwrite.mode;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.peltevia.handwrite.HWType;
import org.peltevia.handwrite.HandWriteModeUtils;
import org.peltevia.handwrite.LineType;
import org.peltevia.handwrite.MyGesture;
import org.peltevia.handwrite.parser.AGestureParseTask;
import org.peltevia.handwrite.parser.AParseTask;
import org.peltevia.library.R;
import org.peltevia.utils.VersionUtil;

/**
 * 手写视图的基类
 * 
 * @ClassName: AHandWriter
 */
public abstract class AHandwriter extends GestureOverlayView {

	

	/**
	 * 默认的笔势宽度
	 */
	protected static final float DEFAULT_GESTURE_STROKE_WIDTH = 8;

	// 横线的画笔
	protected Paint linePaint;
	// 提示线画笔
	protected Paint rulePaint;
	// 手写画笔
	protected Paint gesPaint;

	// 虚线的画法
	protected PathEffect effect;

	protected static final long DEFAULT_WRITE_FNINISH_TIME = 500;

	/**
	 * 设置一个很大的值，代笔永远都不会消失。<br>
	 * {@link GestureOverlayView#setFadeOffset(long)}
	 */
	protected static final long FADE_OFFSET_TIME = 600000;
	

	/**
	 * Worker created and started in init; sendGesture2UI queues gestures to it and finish ends it.
	 */
	private AGestureParseTask gestureParseTask;
	private MyGestureListener gestureListener;

	// 横线的坐标
	protected float[] lineCoords;
	// 提示线的坐标
	protected float[] ruleCoords;

	/**
	 * Null until setSimpleOnGestureListener is called; after that it sees each touch first.
	 */
	private GestureDetector dectector;
	

	public AHandwriter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(getParser(context, attrs));
	}

	public AHandwriter(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(getParser(context, attrs));
	}

	public AHandwriter(Context context, Class<? extends AGestureParseTask> parser) {
		super(context);
		init(parser);
	}
	
	/**
	 * 设置手势监听，用于单击事件 
	 *<p>Title: setSimpleOnGestureListener</p> 
	 * @param listener
	 */
	public void setSimpleOnGestureListener (GestureDetector.SimpleOnGestureListener listener){
		// Each call replaces any earlier detector and listener.
		dectector = new GestureDetector(getContext()	, listener);
	}
	
	// GestureDetector处理了的事件不再继续分发
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When the detector reports the event handled, the overlay never receives it, so that
		// touch starts no stroke.
		if( dectector != null && dectector.onTouchEvent(ev)){
			return true ;
		}else{
			return super.dispatchTouchEvent(ev);
		}
	}
	

	private Class<? extends AGestureParseTask> getParser(Context context,
			AttributeSet attrs) {
		// The attribute is read before recycle, after which the TypedArray must not be used.
		TypedArray customParser=context.obtainStyledAttributes(attrs, R.styleable.CustomParser);
	    String parser=customParser.getString(R.styleable.CustomParser_parser);
	    customParser.recycle();
		Class<? extends AGestureParseTask> parseTask = null;
		// With no parser attribute the result stays null; a name Class.forName cannot load is
		// rethrown as ExceptionInInitializerError, which makes view inflation fail.
		if (parser != null) {
			try {
				// loadclass异常
				parseTask = (Class<? extends AGestureParseTask>) Class
						.forName(parser);
			} catch (Exception e) {
				throw new ExceptionInInitializerError(e);
			}
		}
		return parseTask;
	}
	

	/**
	 * 初始化画笔和手势设置，并启动解析线程
	 * 
	 * @Title: init
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void init(Class<? extends AGestureParseTask> cls) {
		if (VersionUtil.hasHoneycomb()) {
			// The view renders through a software layer on Honeycomb and later, where layer types
			// exist; subclasses clip with Region.Op.DIFFERENCE when drawing.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		rulePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		gesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// 虚线
		effect = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1);
		
		linePaint.setColor(Color.BLUE);
		linePaint.setPathEffect(effect);
		// 设置提示线的颜色
		rulePaint.setColor(0xffffc0cb);
		rulePaint.setPathEffect(effect);

		// 笔势
		gesPaint.setStyle(Paint.Style.STROKE);
		// 倒角
		gesPaint.setStrokeJoin(Paint.Join.ROUND);
		gesPaint.setStrokeCap(Paint.Cap.ROUND);
		gesPaint.setDither(true);//--如果为 true，在进行图像颜色的采样和显示时应用抖动处理
		// 比当前笔势宽度粗5
		gesPaint.setStrokeWidth(getGestureStrokeWidth() + 5);
		// 设置笔势底色
		gesPaint.setColor(Color.LTGRAY);

		// 笔势颜色
		setGestureColor(Color.BLACK);

		// 设置手势识别阈值
		setGestureStrokeAngleThreshold(0f);
		// Zero angle, length and squareness thresholds make every stroke count as a gesture,
		// however short or straight.
		setGestureStrokeLengthThreshold(0f);
		setGestureStrokeSquarenessTreshold(0f);

		// 设置手势模式为多笔划
		setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);

		// 上面的设置完，再设置
		setGestureStrokeWidth(DEFAULT_GESTURE_STROKE_WIDTH);

		// 设置画的痕迹保留多久，控需要够长，永不消失
		setFadeOffset(FADE_OFFSET_TIME);

		// Starting with an empty Gesture gives subclasses a non-null getGesture from the first
		// draw.
		setGesture(new Gesture());

		// Subclasses can override createProcessThread to supply their own task; it is started
		// before any gesture can be sent.
		gestureParseTask = createProcessThread(cls);
		gestureParseTask.start();

		gestureListener = new MyGestureListener();

		addOnGestureListener(gestureListener);
	}
	
	
	/**
	 * 创建解析线程
	 *<p>Title: createProcessThread</p> 
	 * @param cls
	 * @return
	 */
	protected AGestureParseTask createProcessThread (Class<? extends AGestureParseTask> cls){
		AGestureParseTask task = null;
		try {
			// newInstance needs an accessible no-argument constructor; on failure the stack trace
			// is printed and null is returned.
			task = cls.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return task;
	}

	/**
	 * 
	 * @ClassName: MyGestureListener
	 */
	private class MyGestureListener implements OnGestureListener {

		public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
			// 隐藏键盘
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides any soft keyboard for this window at the start of each stroke, before the
			// subclass handles the event.
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			
			
			AHandwriter.this.onGestureStarted(overlay, event);
		}

		public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
			AHandwriter.this.onGestureEnded(overlay, event);
		}

		public void onGestureCancelled(GestureOverlayView overlay,
				MotionEvent event) {
			AHandwriter.this.onGestureCancelled(overlay, event);
		}

		public void onGesture(GestureOverlayView overlay, MotionEvent event) {
			AHandwriter.this.onGesture(overlay, event);
		}
	}

	/**
	 * 当用户即将对屏幕做出手势的时候
	 * 
	 * @param overlay
	 * @param event
	 */
	protected abstract void onGestureStarted(GestureOverlayView overlay,
			MotionEvent event);

	protected abstract void onGesture(GestureOverlayView overlay,
			MotionEvent event);

	protected abstract void onGestureCancelled(GestureOverlayView overlay,
			MotionEvent event);

	protected abstract void onGestureEnded(GestureOverlayView overlay,
			MotionEvent event);

	public void setOnParseFinishListener(AParseTask.ParseFinishListener listener) {
		gestureParseTask.setOnParseFinishListener(listener);
	}

	public void setReqWordSize(float mWidth, float mHeight) {
		gestureParseTask.setReqWordSize(mWidth, mHeight);
	}

	public void setSpanStrType(AGestureParseTask.SpanStrType type) {
		gestureParseTask.setSpanStrType(type);
	}

	public void setParseLevel(AParseTask.Level level) {
		gestureParseTask.setParseLevel(level);
	}

	public void setStrokeColor(String strokeColor) {
		gestureParseTask.setStrokeColor(strokeColor);
	}

	public RectF getReqBitmapSize() {
		return gestureParseTask.getReqBitmapSize();

	}

	/**
	 * Hands one gesture and its mask to the parse task; AFixedPatchHandWriter calls this once per
	 * written cell.
	 */
	public void sendGesture2UI(MyGesture myGes) {
		gestureParseTask.parseAnObj(myGes);
	}

	public void finish() {
		gestureParseTask.finish();
	}

	/**
	 * @param ruleCoords
	 */
	public void setRuleCoords(float[] ruleCoords) {
		// draw passes this array to drawLines, so it holds groups of four floats x0, y0, x1, y1;
		// null stops the guide lines from being drawn.
		this.ruleCoords = ruleCoords;
		invalidate();
	}

	/**
	 * @param width
	 * @param height
	 * @param hwType
	 * @param lineType
	 */
	public void setRuleCoords(int width, int height, HWType hwType,
			LineType lineType) {
		// Coordinates come from HandWriteModeUtils for the given size and types, and invalidate
		// repaints with them at once.
		this.ruleCoords = HandWriteModeUtils.getRuleCoords(width, height,
				hwType, lineType);
		invalidate();

	}

	public Paint.FontMetricsInt getFmi() {
		return gestureParseTask.getFmi();
	}
	
    /**
     * 设置解析使用的字体度量
     * @param fmi
     */
    public void setFmi (Paint.FontMetricsInt fmi){
    	gestureParseTask.setFmi(fmi);
    }


}
