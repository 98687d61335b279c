/*
 * Holds the rendering options a gesture-parsing task reads: stroke width and colour, the span
 * string form, picture-or-bitmap image output, and three flags for big image, path and gesture
 * data. setParseLevel maps each Level onto a preset of image type and flags. parse(target)
 * forwards to a subclass's three-argument parse, passing the size set through setReqWordSize. The
 * stroke and span settings are not part of any preset, so they keep whatever their setters last
 * stored.
 */
package org.peltevia.handwrite.parser;

import org.peltevia.handwrite.MyGesture;
import org.peltevia.richword.Word;

public abstract class AGestureParseTask extends AParseTask<MyGesture> {
	public enum SpanStrType {
		P, TIMESTAMP, XMLSTR
	}

	// --------------------------定制解析规则 begin-------------------------------
	public enum SpanImageType {
		PICTURE, BITMAP
	}

	/**
	 * Stroke width defaults to 2 and colour to the hex string #000000; no preset in setParseLevel
	 * changes either.
	 */
	protected int stroke_width = 2;
	protected String stroke_color = "#000000";

	protected SpanStrType spannableType = SpanStrType.P;

	/**
	 * The super constructor calls setParseLevel(FATEST) before this initializer runs, so a new
	 * task ends up with BITMAP here even though FATEST picks PICTURE. The three flags below have
	 * no initializer and keep the false values FATEST stored.
	 */
	protected SpanImageType spanImageType = SpanImageType.BITMAP;

	protected boolean needBigImage;

	protected boolean needPath;

	protected boolean needGes;

	public void setStrokeWidth(int width) {
		stroke_width = width;
	}

	public void setStrokeColor(String color) {
		stroke_color = color;
	}

	public void setSpanStrType(SpanStrType type) {
		spannableType = type;
	}

	public void setSpanImageType(SpanImageType type) {
		spanImageType = type;
	}

	public void needBigImage(boolean need) {
		needBigImage = need;
	}

	public void needPath(boolean need) {
		needPath = need;
	}

	public void needGes(boolean need) {
		needGes = need;
	}

	@Override
	public void setParseLevel(Level level) {
		// The presets come in pairs. FATEST/FAST and NORMAL/HEAVY differ only in the path and
		// gesture flags, with PICTURE for the first pair and BITMAP for the second. HEAVIEST and
		// SUPREME turn every flag on and differ only in image type.
		switch (level) {
		case FATEST:
			setSpanImageType(SpanImageType.PICTURE);
			needBigImage(false);
			needPath(false);
			needGes(false);
			break;
		case FAST:
			setSpanImageType(SpanImageType.PICTURE);
			needBigImage(false);
			needPath(true);
			needGes(true);
			break;
		case NORMAL:
			setSpanImageType(SpanImageType.BITMAP);
			needBigImage(false);
			needPath(false);
			needGes(false);
			break;
		case HEAVY:
			setSpanImageType(SpanImageType.BITMAP);
			needBigImage(false);
			needPath(true);
			needGes(true);
			break;
		case HEAVIEST:
			setSpanImageType(SpanImageType.PICTURE);
			needBigImage(true);
			needPath(true);
			needGes(true);
			break;
		case SUPREME:
			setSpanImageType(SpanImageType.BITMAP);
			needBigImage(true);
			needPath(true);
			needGes(true);
			break;
		}

	}

	// --------------------------定制解析规则 end---------------------------------

	// ------------------------------抽象解析方法 begin----------------------------------

	@Override
	protected Word parse(MyGesture target) {
		return parse(target, reqWidth, reqHeight);
	}

	protected abstract Word parse(MyGesture target, float width, float height);
	// ------------------------------抽象解析方法 end----------------------------------

}
