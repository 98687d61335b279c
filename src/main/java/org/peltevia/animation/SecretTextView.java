package org.peltevia.animation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Random;

/**
 * 文字逐个随机淡入的 TextView：show() 在 mDuration 毫秒内让每个字符从透明变为不透明，各字符起始时间不同
 */
public class SecretTextView extends TextView {
	private int mDuration = 2500;
	private float[] mDelays;

	public SecretTextView(Context context) {
		super(context);
	}

	public SecretTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setmDuration(int duration) {
		mDuration = duration;
	}

	/**
	 * Sets the text shown (true) or hidden (false) at once, without animation.
	 */
	public void setIsVisible(boolean isVisible) {
		setProgress(isVisible ? 1f : 0f);
	}

	/** Fades the characters in, each starting at its own random point of the first half. */
	public void show() {
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(mDuration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setProgress((Float) animation.getAnimatedValue());
			}
		});
		animator.start();
	}

	/**
	 * progress 0 hides every character, 1 shows all. A character with delay d is at alpha
	 * (progress - d) * 2, so with d = 0.5 it starts at 0.5 and is opaque at 1.
	 */
	private void setProgress(float progress) {
		String text = getText().toString();
		if (mDelays == null || mDelays.length != text.length()) {
			Random random = new Random();
			mDelays = new float[text.length()];
			for (int i = 0; i < mDelays.length; i++) {
				mDelays[i] = random.nextFloat() / 2;
			}
		}
		int rgb = getCurrentTextColor() & 0xFFFFFF;
		SpannableString ss = new SpannableString(text);
		for (int i = 0; i < text.length(); i++) {
			float alpha = Math.max(0f, Math.min(1f, (progress - mDelays[i]) * 2));
			ss.setSpan(new ForegroundColorSpan(((int) (alpha * 255) << 24) | rgb), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		setText(ss);
	}
}
