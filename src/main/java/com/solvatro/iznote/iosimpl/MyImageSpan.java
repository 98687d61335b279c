/*
 * ImageSpan subclass that keeps the image's width but replaces the line-height metrics it reports
 * with the ones supplied at construction.
 */
package com.solvatro.iznote.iosimpl;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * 手写字的图片 span。行高取给定的字体度量 fmi，使手写字与文字行高一致，不随图片高度撑高行。
 */
public class MyImageSpan extends ImageSpan {
	private final Paint.FontMetricsInt fmi;

	public MyImageSpan(Drawable drawable, int verticalAlignment, Paint.FontMetricsInt fmi) {
		super(drawable, verticalAlignment);
		this.fmi = fmi;
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end,
			Paint.FontMetricsInt fm) {
		// super runs first so it computes the width and fills fm from the drawable before the four
		// metrics are overwritten.
		int width = super.getSize(paint, text, start, end, fm);
		// fm is null when only the width is asked for. A null fmi leaves the drawable's own
		// metrics from super in place.
		if (fm != null && fmi != null) {
			fm.ascent = fmi.ascent;
			fm.descent = fmi.descent;
			fm.top = fmi.top;
			fm.bottom = fmi.bottom;
		}
		return width;
	}
}
