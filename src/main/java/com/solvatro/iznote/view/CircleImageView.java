/*
 * ImageView that clips its normal drawing to the largest circle centered in the view.
 */
package com.solvatro.iznote.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：图片按控件中心的圆裁剪显示
 */
public class CircleImageView extends ImageView {

	/**
	 * One Path is reused across draws to avoid allocating in onDraw. It is reset each time because
	 * the view size can change.
	 */
	private Path path = new Path();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		path.reset();
		// The radius is half the shorter side, so a 100 x 60 view shows a circle 60 px across.
		path.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		// Saving and restoring keeps the clip from affecting anything drawn after super.onDraw.
		int sc = canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restoreToCount(sc);
	}
}
