package org.peltevia.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 按下时向触点方向偏转（绕 x、y 轴倾斜并略微缩小），抬起或取消时复原
 */
public class DeflectImageView extends ImageView {
	private static final float MAX_DEGREES = 10f;
	private static final float PRESSED_SCALE = 0.95f;

	public DeflectImageView(Context context) {
		super(context);
	}

	public DeflectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A press at the right edge tilts by MAX_DEGREES about y, at the top edge by MAX_DEGREES
	 * about x; the centre only shrinks. Clicks are handled as by any ImageView.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			float dx = (event.getX() - getWidth() / 2f) / Math.max(1, getWidth() / 2f);
			float dy = (event.getY() - getHeight() / 2f) / Math.max(1, getHeight() / 2f);
			animate().rotationY(dx * MAX_DEGREES).rotationX(-dy * MAX_DEGREES)
					.scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE).setDuration(100).start();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			animate().rotationX(0).rotationY(0).scaleX(1).scaleY(1).setDuration(100).start();
			break;
		}
		return super.onTouchEvent(event);
	}
}
