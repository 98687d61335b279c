/*
 * A TextView that draws ruled lines under each text line and continues them past the text to fill
 * the visible height. It also reports changes in content height and scroll position to listeners.
 * myInit sets up a software layer, the line paint, a cursor drawable set through reflection and a
 * TextWatcher that recomputes the content height after each edit. Each listener setter keeps one
 * listener and replaces any earlier one.
 */
package com.solvatro.iznote.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.solvatro.iznote.R;

import java.lang.reflect.Field;

import org.peltevia.handwrite.OnBoundsChangedListener;
import org.peltevia.utils.DensityUtil;
import org.peltevia.utils.VersionUtil;

public class NoteTextView extends TextView {

	private static final String TAG = NoteTextView.class.getSimpleName();
	private Paint linePaint;
	/**
	 * Extra gap of 5dp, in pixels, added to the line height for the ruled lines drawn below the
	 * last text line.
	 */
	private float spaceHeight;

	private Rect firstLineBounds = new Rect();
	private Rect lineBounds = new Rect();
	private RectF bounds = new RectF();

	public NoteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		myInit(context);
	}

	public NoteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		myInit(context);
	}

	public NoteTextView(Context context) {
		super(context);
		myInit(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void myInit(Context context) {
		if (VersionUtil.hasHoneycomb()) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		linePaint
				.setColor(getResources().getColor(R.color.holo_blue_light));
		setBackgroundColor(0);
		try {
			// Sets TextView's private cursor drawable field through reflection; if the field
			// cannot be set, the exception is printed and the default cursor stays.
			Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
			f.setAccessible(true);
			f.set(this, R.drawable.color_cursor);
		} catch (Exception e) {
			e.printStackTrace();
		}

		spaceHeight = DensityUtil.dip2px(context, 5.0f);
		this.addTextChangedListener(new TextWatcher() {

			// Last computed height, starting from the line count at the time the watcher is
			// created.
			private int mHeight = getLineCount() * getLineHeight();

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Estimated content height, for example 3 lines of 40 px with a baseline of 30
				// gives 120 + 60 = 180; the listener gets bounds of width by height at the origin
				// only when this differs from the previous value.
				int height = getLineCount() * getLineHeight() + 2
						* getBaseline();
				if (height != mHeight && (listener != null)) {
					bounds.set(0, 0, getWidth(), height);
					listener.onBoundsChanged(NoteTextView.this, bounds);
				}
				// Updated even when no listener is set, so a listener added later sees only later
				// changes.
				mHeight = height;
			}
		});

	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!isInEditMode()) {
			// Adding the scroll offset keeps the lines covering the scrolled-in area; height 800
			// with scroll 200 and line spacing 40 + 10 gives 1000 / 50 = 20 lines, or more if the
			// text has more lines.
			float height = getHeight() + getScrollY();
			float lineHeight = getLineHeight() + spaceHeight;
			int lineCount = getLineCount();
			getLineBounds(0, firstLineBounds);
			float calLine = 0.0f;
			int linesNum = Math.max(Math.round(height / lineHeight), lineCount);
			for (int i = 0; i < linesNum; i++) {
				// Text lines are ruled at their real bottoms; any further lines step down by
				// lineHeight from the last bottom, using the first line's left and right edges.
				if (i < lineCount) {
					getLineBounds(i, lineBounds);
					canvas.drawLine(lineBounds.left, lineBounds.bottom, lineBounds.right, lineBounds.bottom,
							linePaint);
					calLine = lineBounds.bottom;
				} else {
					calLine += lineHeight;
					canvas.drawLine(firstLineBounds.left, calLine, firstLineBounds.right, calLine, linePaint);
				}
			}
		}
		// Called after the lines are drawn so the text is painted on top of them.
		super.onDraw(canvas);
	}

	private OnBoundsChangedListener listener;

	public void addBoundsLisener(OnBoundsChangedListener listener) {
		this.listener = listener;
	}

	private MyOnScrollChangedListener scrollListener;

	public void addOnScrollChangedListener(MyOnScrollChangedListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	public static interface MyOnScrollChangedListener {
		public void onScrollChanged(View view, int l, int t, int oldl, int oldt);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		if (scrollListener != null) {
			scrollListener.onScrollChanged(this, l, t, oldl, oldt);
		}

		Log.d(TAG, String.format(
				"onScrollChanged horiz %d vert %d oldHoriz %d oldVert %d", l,
				t, oldl, oldt));
	}

}
