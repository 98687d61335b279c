package org.peltevia.richword;

import android.text.SpannableString;

/**
 * 手写字：SVG 描述的笔迹，在文本中以一个带 ImageSpan 的字符显示
 */
public class HandWriteWord implements Word {
	private String svgXML;
	private SpannableString spanStr;
	private int position;
	private String id;

	/**
	 * @param svgXML 完整的 svg 文本；保存到文件后可置 null 释放内存
	 */
	public void setSvgXML(String svgXML) {
		this.svgXML = svgXML;
	}

	public void setSpanStr(SpannableString spanStr) {
		this.spanStr = spanStr;
	}

	@Override
	public SpannableString toSpanString() {
		return spanStr;
	}

	@Override
	public String toXmlString() {
		return svgXML;
	}

	/**
	 * The span's own text (e.g. "p"), one character in the editor.
	 */
	@Override
	public String toPainText() {
		return spanStr == null ? "" : spanStr.toString();
	}

	@Override
	public RichWordType getType() {
		return RichWordType.HANDWRITEWORD;
	}

	@Override
	public boolean isRichWord() {
		return true;
	}

	@Override
	public int getWordPosition() {
		return position;
	}

	@Override
	public void setWordPosition(int position) {
		this.position = position;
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
