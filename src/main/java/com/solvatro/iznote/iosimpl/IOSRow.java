package com.solvatro.iznote.iosimpl;

/**
 * note.json 中的一行（Gson/fastjson 按字段名读写 uri, text, isPic）：
 * isPic 为 "1" 时是手写字，uri 指向 handchar 下的 svg 文件，text 为其 SVG；为 "0" 时是键盘输入的文字，uri 为 ""。
 */
public class IOSRow {
	public String uri;
	public String text;
	public String isPic;

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setIsPic(String isPic) {
		this.isPic = isPic;
	}
}
