/*
 * The dialog's content is a view drawn as a hue ring around a disc that shows the current colour.
 * Touches on the ring recolour the disc. Releasing the finger over the disc passes the disc colour
 * to the listener and closes the dialog.
 */
package org.peltevia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * 选色对话框：外圈为色相环，触摸选色；中心圆显示当前颜色，点中心确认并回调 colorChanged
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private final int initialColor;
	private final OnColorChangedListener listener;

	public ColorPickerDialog(Context context, int theme, int initialColor, OnColorChangedListener listener) {
		super(context, theme);
		this.initialColor = initialColor;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new ColorWheel(getContext()));
		setTitle("选择颜色");
	}

	private class ColorWheel extends View {
		/**
		 * Both radii are in dp and are multiplied by the screen density wherever they are used.
		 */
		private static final int RADIUS = 100, CENTER_RADIUS = 32;
		/**
		 * The hues run red, magenta, blue, cyan, green, yellow and back to red, so the ring meets
		 * itself without a seam.
		 */
		private final int[] hues = { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };
		private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint center = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final float density;

		ColorWheel(Context ctx) {
			super(ctx);
			density = ctx.getResources().getDisplayMetrics().density;
			// The gradient is centred at (0, 0); onDraw translates the canvas to the view centre
			// so that the gradient and both circles share that point.
			ring.setShader(new SweepGradient(0, 0, hues, null));
			ring.setStyle(Paint.Style.STROKE);
			// The stroke is centred on RADIUS, so the ring covers RADIUS minus 16 dp to RADIUS
			// plus 16 dp.
			ring.setStrokeWidth(CENTER_RADIUS * density);
			center.setColor(initialColor);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Ignores the parent's specs; at density 2 the view is 2 * 132 * 2 = 528 px square.
			int size = (int) (2 * (RADIUS + CENTER_RADIUS) * density);
			setMeasuredDimension(size, size);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float c = getWidth() / 2f;
			canvas.translate(c, c);
			canvas.drawCircle(0, 0, RADIUS * density, ring);
			canvas.drawCircle(0, 0, CENTER_RADIUS * density, center);
		}

		/**
		 * A touch on the ring picks the hue at its angle; releasing inside the centre confirms.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX() - getWidth() / 2f, y = event.getY() - getHeight() / 2f;
			boolean inCenter = Math.hypot(x, y) <= CENTER_RADIUS * density;
			// Only ACTION_UP inside the disc confirms; a press or a move inside the disc does
			// nothing.
			if (event.getAction() == MotionEvent.ACTION_UP && inCenter) {
				listener.colorChanged(center.getColor());
				dismiss();
			} else if (!inCenter) {
				// Angle 0 is the first hue, going clockwise like the SweepGradient.
				float unit = (float) ((Math.atan2(y, x) / (2 * Math.PI) + 1) % 1);
				center.setColor(interpolate(unit));
				invalidate();
			}
			return true;
		}

		private int interpolate(float unit) {
			// E.g. a touch straight below the centre has atan2 equal to pi/2, so unit is 0.25;
			// then p is 1.5, and the colour is halfway from magenta to blue, rgb(128, 0, 255).
			float p = unit * (hues.length - 1);
			int i = (int) p;
			// Handles unit reaching 1.0, which would otherwise index past the last hue.
			if (i >= hues.length - 1) {
				return hues[hues.length - 1];
			}
			float f = p - i;
			int c0 = hues[i], c1 = hues[i + 1];
			return Color.rgb(Math.round(Color.red(c0) + (Color.red(c1) - Color.red(c0)) * f),
					Math.round(Color.green(c0) + (Color.green(c1) - Color.green(c0)) * f),
					Math.round(Color.blue(c0) + (Color.blue(c1) - Color.blue(c0)) * f));
		}
	}
}
