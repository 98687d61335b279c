/*
 * Inherits InputFilter.LengthFilter unchanged, so maxWords becomes its character limit.
 */
package org.peltevia.handwrite;

import android.text.InputFilter;

/**
 * 限制输入框最多 maxWords 个字。每个手写字在文本中只占一个字符（其 span 文本），所以按字符数限制即可。
 */
public class RichWordInputLenthFilter extends InputFilter.LengthFilter {

	public RichWordInputLenthFilter(int maxWords) {
		super(maxWords);
	}
}
