/*
 * One run of plain text with no styling; its spanned, XML and plain forms are all the stored
 * string as is, and its type is TEXTWORD.
 */
package org.peltevia.richword;

import android.graphics.Paint;
import android.text.SpannableString;

public class PlainTextWord implements Word {
	private String str;
	/**
	 * Position and ID stay 0 and null until their setters are called.
	 */
	private int position;
	private String id;
	private Paint.FontMetricsInt  fmi;
	
	public PlainTextWord(String str, Paint.FontMetricsInt fmi){
		this.str = str;
		this.fmi = fmi;
	}
	
	public PlainTextWord(String str) {
		this.str = str;
	}

	public PlainTextWord(char c){
		this.str = String.valueOf(c);
	}
	
	@Override
	public SpannableString toSpanString() {
		return new SpannableString(str);
	}

	@Override
	public String toXmlString() {
		// Returned unescaped, so markup characters in the text pass straight into the XML form.
		return str;
	}

	@Override
	public String toPainText() {
		return str;
	}

	@Override
	public boolean isRichWord() {
		return false;
	}

	@Override
	public RichWordType getType() {
		return RichWordType.TEXTWORD;
	}

	@Override
	public int getWordPosition() {
		return position;
	}

	@Override
	public void setWordPosition(int position) {
		this.position= position;
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public void setID(String id) {
		this.id = id;
	}


}
