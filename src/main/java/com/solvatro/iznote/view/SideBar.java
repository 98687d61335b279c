/*
 * Draws the labels A to Z and then '#' in equal slots stacked down the view, and maps each touch's
 * y position to one slot. While a finger is down, the bar gets a translucent dark background and
 * the chosen label is drawn bold in blue. Each move onto a new label calls the listener once and
 * shows that label in the TextView. Lifting or cancelling the touch clears the choice and hides
 * the TextView.
 */
package com.solvatro.iznote.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 联系人列表右侧的字母索引条：触摸到的字母显示在setTextView给的TextView中，并通知监听器
 */
public class SideBar extends View {

	private static final String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
			"W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	/**
	 * Index into letters of the label under the finger, or -1 when nothing is touched; it picks
	 * the highlighted label in onDraw and suppresses repeated callbacks.
	 */
	private int choose = -1;// 选中的字母
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextView mTextDialog;

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextView(TextView mTextDialog) {
		this.mTextDialog = mTextDialog;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		float singleHeight = (float) getHeight() / letters.length;
		// Each label gets height / 27, and the text size is 80% of that slot or of the width,
		// whichever is smaller; e.g. height 540 and width 40 give 20 px slots and 16 px text.
		paint.setTextSize(Math.min(singleHeight * 0.8f, width * 0.8f));
		for (int i = 0; i < letters.length; i++) {
			paint.setColor(i == choose ? Color.rgb(44, 182, 221) : Color.DKGRAY);
			paint.setFakeBoldText(i == choose);
			float xPos = width / 2f - paint.measureText(letters[i]) / 2;
			// The baseline sits 80% of the way down the slot, so with 20 px slots label 2 is drawn
			// at y = 56.
			float yPos = singleHeight * i + singleHeight * 0.8f;
			canvas.drawText(letters[i], xPos, yPos, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// E.g. y = 100 on a 540 px bar gives 100 / 540 * 27 = 5, which is "F"; indexes outside
		// 0..26 are ignored below.
		final int touched = (int) (event.getY() / getHeight() * letters.length);// 触摸的字母
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(Color.TRANSPARENT);
			// Resetting to -1 lets the next press on the same label fire the listener again.
			choose = -1;
			invalidate();
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			setBackgroundColor(0x40000000);
			if (choose != touched && touched >= 0 && touched < letters.length) {
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(letters[touched]);
				}
				if (mTextDialog != null) {
					mTextDialog.setText(letters[touched]);
					mTextDialog.setVisibility(View.VISIBLE);
				}
				choose = touched;
				invalidate();
			}
			break;
		}
		// Returning true consumes every event, so the bar receives the rest of the gesture.
		return true;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}
}
