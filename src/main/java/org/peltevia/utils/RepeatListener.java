package org.peltevia.utils;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * A class, that can be used as a TouchListener on any view (e.g. a Button). It
 * cyclically runs repeatAction while the view is held down, with the interval
 * between repeats shrinking each time down to a minimum.
 */
public abstract class RepeatListener implements View.OnTouchListener, Runnable {

	private static final String TAG = RepeatListener.class.getSimpleName();

	private static final long REPEAT_MAX_DURATION = 220;
	private static final long REPEAT_MIN_DURATION = 50;

	private long repeatDuration = REPEAT_MAX_DURATION;

	public abstract void repeatAction(final View v);

	private Handler mHandler;

	/**
	 * The view being touched.
	 */
	private View v;

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		this.v = v;

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			// Another DOWN while repeats are pending consumes the event without scheduling a
			// second chain.
			if (mHandler != null)
				return true;

			mHandler = new Handler();
			mHandler.postDelayed(this, getRepeatDuration());
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Resets the interval so the next press starts slowly again.
			repeatDuration = REPEAT_MAX_DURATION;
			// allow for further iterations
			if (mHandler == null)
				return true;
			mHandler.removeCallbacks(this);
			mHandler = null;

			break;

		}

		// Returning false lets the view's own touch handling still run.
		return false;
	}

	@Override
	public void run() {
		// perform the repeat action
		repeatAction(v);
		// Reschedules itself. Only ACTION_UP or ACTION_CANCEL removes this callback and ends the chain.
		mHandler.postDelayed(this, getRepeatDuration());
	}

	public long getRepeatDuration() {
		// The interval shrinks 10 ms per call and then stays at 50: 210, 200, … reaching 50 on the
		// 17th call from 220.
		if (repeatDuration > REPEAT_MIN_DURATION) {
			repeatDuration -= 10;
		} else {
			repeatDuration = REPEAT_MIN_DURATION;
		}
		return repeatDuration;
	}

	public void setRepeatDuration(long repeatDuration) {
		this.repeatDuration = repeatDuration;
	}

}
