/*
 * Draws the image clipped to a circle, a centered square, a scaled SVG outline or the full view,
 * with an optional outline stroke. onDraw renders the drawable into an offscreen bitmap and keeps
 * only the pixels under a mask bitmap filled from getMaskPath. It then strokes the same path on
 * top and copies the result to the canvas. The mask path, mask bitmap and rendered bitmap are
 * cached between frames, and the overridden invalidate drops them so the next draw rebuilds them
 * at the current size.
 */
package org.peltevia.image.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.svgandroid.SVG;
import com.svgandroid.SVGParser;

import java.lang.ref.WeakReference;

import org.peltevia.library.R;

/**
 * ImageView masked to a configurable shape
 * 
 */
public class CustomShapeImageView extends ImageView {

	private static final String TAG = CustomShapeImageView.class.getSimpleName();

	/**
	 * DST_IN keeps destination pixels only where the source is opaque, so drawing the black-filled
	 * mask over the rendered image erases everything outside the shape.
	 */
	private static final Xfermode sXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

	protected Context mCtx;

	/**
	 * Held weakly so the rendered bitmap can be reclaimed under memory pressure; onDraw then
	 * renders it again.
	 */
	private WeakReference<Bitmap> mWeakBitmap;

	private Path path;
	private Paint mPaint, strokePaint;
	private Bitmap mMaskBitmap;

	/**
	 * Holds one of the Shape val codes; any other code falls through to the full-view rectangle in
	 * getMaskPath.
	 */
	private int shape;
	private int svgDrawable;
	private float strokeWidth;
	private int strokeColor;

	public enum Shape {
		NONE(-1), CIRCLE(0), SQUARE(1), SVG(2);
		public final int val;

		private Shape(int val) {
			this.val = val;
		}
	}

	public CustomShapeImageView(Context context) {
		super(context);
		sharedConstructor(context, null);
	}

	public CustomShapeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		sharedConstructor(context, attrs);
	}

	public CustomShapeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		sharedConstructor(context, attrs);
	}

	private void sharedConstructor(Context ctx, AttributeSet attrs) {
		mCtx = ctx;
		// Attributes missing from XML, or a null set from the one-argument constructor, fall back
		// to no shape, no SVG, zero stroke and white.
		TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.CustomShapeImageView);
		this.shape = ta.getInt(R.styleable.CustomShapeImageView_shape, Shape.NONE.val);
		this.svgDrawable = ta.getResourceId(R.styleable.CustomShapeImageView_shapeSvg, 0);
		this.strokeWidth = ta.getDimension(R.styleable.CustomShapeImageView_stroke, 0.0f);
		this.strokeColor = ta.getColor(R.styleable.CustomShapeImageView_strokeColor, Color.WHITE);
		ta.recycle();

		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setColor(strokeColor);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setStyle(Paint.Style.STROKE);

		this.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		if (isInEditMode()) {
			super.onDraw(canvas);
		} else {
			final int width = getWidth();
			final int height = getHeight();
			// The offscreen layer covers the view and is popped in the finally block even when
			// drawing throws.
			int sc = canvas.saveLayer(0, 0, width, height, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
			try {
				Bitmap mBitmap = (mWeakBitmap == null ? null : mWeakBitmap.get());
				// A cleared reference, a recycled bitmap or one never cached all lead to a fresh
				// render; with no drawable, nothing is drawn.
				if (mBitmap == null || mBitmap.isRecycled()) {
					Drawable drawable = getDrawable();

					if (drawable != null) {
						// Before layout the width or height is 0, which makes createBitmap throw;
						// the catch below logs it and skips the frame.
						mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
						Canvas bitmapCanvas = new Canvas(mBitmap);

						drawable.setBounds(0, 0, width, height);
						drawable.draw(bitmapCanvas);

						// invalidate recycles the mask without clearing the field, so this
						// isRecycled check is what triggers a rebuild.
						if (mMaskBitmap == null || mMaskBitmap.isRecycled()) {
							mMaskBitmap = getMaskBitmap();
						}

						// Draw Bitmap.
						mPaint.reset();
						mPaint.setFilterBitmap(false);
						mPaint.setXfermode(sXfermode);
						bitmapCanvas.drawBitmap(mMaskBitmap, 0, 0, mPaint);

						// The stroke is drawn after masking so DST_IN does not cut it away at the
						// shape's edge.
						if (strokeWidth > 0) {
							Path strokePath = getMaskPath();
							bitmapCanvas.drawPath(strokePath, strokePaint);
						}
						// Container and layer drawables are never cached, so they are rendered
						// again on every frame.
						if (isNormalDrawable()) {
							mWeakBitmap = new WeakReference<Bitmap>(mBitmap);
						}
					}
				}
				if (mBitmap != null) {
					mPaint.reset();
					mPaint.setXfermode(null);
					canvas.drawBitmap(mBitmap, 0, 0, mPaint);
				}
			} catch (Exception e) {
				System.gc();
				Log.e(TAG, String.format("Failed to draw, Id :: %s. Error occurred :: %s", getId(), e.toString()));
			} finally {
				canvas.restoreToCount(sc);
			}
		}
	}

	public boolean isNormalDrawable() {
		Drawable drawable = getDrawable();

		return !(drawable instanceof DrawableContainer) && !(drawable instanceof LayerDrawable);
	}

	@Override
	public void invalidate() {
		// Dropping the caches makes the next onDraw rebuild the bitmap, path and mask from the
		// current size and drawable.
		mWeakBitmap = null;
		path = null;
		if (mMaskBitmap != null) {
			mMaskBitmap.recycle();
		}
		super.invalidate();
	}

	/**
	 * Returns a new view-sized bitmap that is transparent except for the mask path filled opaque
	 * black; only its alpha matters to DST_IN.
	 */
	public Bitmap getMaskBitmap() {
		// Create Mask Bitmap.
		int width = getWidth();
		int height = getHeight();
		Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas maskCanvas = new Canvas(mask);
		Path maskPath = getMaskPath();

		Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(Color.BLACK);
		fillPaint.setStyle(Paint.Style.FILL);
		maskCanvas.drawPath(maskPath, fillPaint);
		return mask;
	}

	public Path getMaskPath() {
		// A cached, non-empty path is reused; invalidate resets it to null.
		if (path != null && !path.isEmpty()) {
			return path;
		}
		path = new Path();
		if (shape == Shape.NONE.val) {
			// No shape: the mask is the whole view.
			path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		} else if (shape == Shape.CIRCLE.val) {
			// Create Mask Path.
			int width = getWidth();
			int height = getHeight();
			// Half the stroke is inset so the centered stroke stays inside the view; for example,
			// 200x100 with stroke 10 gives center (100, 50) and radius 50 - 5 = 45.
			float strokeOffset = strokeWidth / 2;
			float cx = width / 2f;
			float cy = height / 2f;
			float r = Math.min(width, height) / 2f - strokeOffset;
			path.addCircle(cx, cy, r, Path.Direction.CW);
		} else if (shape == Shape.SQUARE.val) {
			int width = getWidth();
			int height = getHeight();
			float strokeOffset = strokeWidth / 2;
			// The square's side is the smaller dimension, centered: for 200x100 with stroke 10, w
			// = 100, l = 50 and t = 0, giving the rect (55, 5, 145, 95).
			float w = Math.min(width, height);

			float l = (width - w) / 2f;
			float t = (height - w) / 2f;
			float r = l + w;
			float b = t + w;
			path.addRect(l + strokeOffset, t + strokeOffset, r - strokeOffset, b - strokeOffset, Path.Direction.CW);
		} else if (shape == Shape.SVG.val) {
			int width = getWidth();
			int height = getHeight();
			float strokeOffset = strokeWidth / 2;
			// The SVG's own path replaces the empty one just created, then is scaled and centered
			// into the view.
			SVG svg = SVGParser.getSVGFromInputStream(mCtx.getResources().openRawResource(svgDrawable), width, height);
			path = svg.getPath();
			Matrix mx = new Matrix();
			RectF source = new RectF();
			path.computeBounds(source, false);
			RectF target = new RectF(strokeOffset, strokeOffset, width - strokeOffset, height - strokeWidth);
			// CENTER scales uniformly so the source bounds fit inside the target, keeping the
			// aspect ratio, and centers the result.
			mx.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
			path.transform(mx);
		} else {
			int width = getWidth();
			int height = getHeight();
			path.addRect(0, 0, width, height, Path.Direction.CW);
		}

		return path;
	}

}
