/*
 * One unit of rich text with spanned, XML and plain forms, type, position and ID.
 */
package org.peltevia.richword;

import android.text.SpannableString;

public interface Word {
	SpannableString toSpanString();
	String toXmlString();
	String toPainText();
	RichWordType getType();
	boolean isRichWord();
	int getWordPosition();
	void setWordPosition(int index);
	String getID();
	void setID(String id);
}
