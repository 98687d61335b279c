/*
 * Draws a rising counter as red outlined text onto a surface from a background thread. The surface
 * callbacks drive the thread: surfaceCreated starts a DrawThread, making a new one when the old
 * one has already run. surfaceDestroyed clears the isRun flags so the loop stops after its current
 * frame. Each frame locks only the 20..500 square, draws the text and posts the canvas.
 */
package org.peltevia.views_transition;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class TextSurfaceViewHost extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder mHolder;
	private DrawThread thread;
	private LoadThread loadThread;

	public TextSurfaceViewHost(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TextSurfaceViewHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TextSurfaceViewHost(Context context) {
		super(context);
		init();
	}

	private void init() {
		mHolder = getHolder();
		mHolder.addCallback(this);
		thread = new DrawThread(mHolder);
		loadThread = new LoadThread();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		loadThread.isRun = true;
		// A thread runs once, so a surface created again gets a new one.
		if (thread.getState() != Thread.State.NEW) {
			thread = new DrawThread(mHolder);
		}
		thread.isRun = true;
		thread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		loadThread.isRun = false;
		// Clearing the flag ends the loop after its current pass; this method does not wait for
		// the thread to finish.
		thread.isRun = false;
	}

	public boolean onTouch(MotionEvent event) {
		return false;
	}

	public class DrawThread extends Thread {
		private SurfaceHolder drawHolder;
		public boolean isRun;
		/**
		 * Stroke style draws the text as 2 px outlines rather than filled glyphs.
		 */
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private long count;

		public DrawThread(SurfaceHolder holder) {
			paint.setColor(Color.RED);
			paint.setStrokeWidth(2);
			paint.setStyle(Paint.Style.STROKE);
			paint.setTextSize(50);

			count = 0;
			drawHolder = holder;
			isRun = true;
		}

		@Override
		public void run() {
			int frame = 0;
			// There is no pause between frames; the loop redraws as fast as the canvas can be
			// locked.
			while (isRun) {
				Canvas c = null;
				try {
					Rect r = new Rect(20, 20, 500, 500);
					// lockCanvas can return null when the surface is not ready; the exception that
					// follows is caught below and the loop goes on, and finally posts only a
					// canvas that was actually locked.
					c = drawHolder.lockCanvas(r);
					// only the first two frames get the background fill
					if (frame++ < 2) {
						c.drawColor(Color.BLUE);
					}
					// count rises once per frame, so the text reads abc0ddd, abc1ddd and so on.
					SpannableString spannableStr = new SpannableString("abc"
							+ (count++) + "ddd");
					c.drawText(spannableStr, 0, spannableStr.length(), 80, 100, paint);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (c != null) {
						drawHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}
	}

	public class LoadThread extends Thread {
		public boolean isRun = true;

		@Override
		public void run() {
			while (isRun) {
				try {
					// Sleeps in 2 s steps until isRun is cleared.
					currentThread().sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}
	}
}
