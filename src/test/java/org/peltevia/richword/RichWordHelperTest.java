/*
 * Drives RichWordHelper as the editor does, with inserts at the cursor, a cut, a paste and
 * deletes, and checks word order after each step through the plain text that text() joins.
 */
package org.peltevia.richword;

import static org.junit.Assert.assertEquals;

import android.text.SpannableString;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RichWordHelperTest {

	private static String text(List<Word> words) {
		StringBuilder sb = new StringBuilder();
		for (Word w : words) {
			sb.append(w.toPainText());
		}
		return sb.toString();
	}

	/** The editor's path: typed and handwritten words inserted at the cursor, a cut, a paste. */
	@Test
	public void wordsStayInEditorOrderThroughInsertCutAndPaste() {
		RichWordHelper helper = new RichWordHelper();
		helper.insert(0, new PlainTextWord('a'));
		helper.insert(1, new PlainTextWord('c'));
		HandWriteWord hw = new HandWriteWord();
		hw.setSpanStr(new SpannableString("p"));
		hw.setSvgXML("<svg/>");
		helper.insert(1, hw);
		// Index 99 is past the end, and the word is expected to be appended, giving apcd.
		helper.insert(99, new PlainTextWord('d'));
		assertEquals("apcd", text(helper.getWords()));
		assertEquals("apcd", helper.getSpanStr().toString());
		// The XML form puts the handwritten word's SVG in its place, while the span form shows its
		// text p.
		assertEquals("a<svg/>cd", helper.getXmlStr().toString());

		// The range 1 to 3 is expected to hold p and c (start included, end excluded), since
		// removing it leaves ad.
		List<Word> cut = helper.getWords(1, 3);
		helper.removeWords(1, 3);
		assertEquals("ad", text(helper.getWords()));

		helper.insertWords(2, cut);
		assertEquals("adpc", text(helper.getWords()));
		// The pasted handwritten word must be the same instance that was cut.
		assertEquals(hw, helper.getWords().get(2));
		assertEquals(RichWordType.HANDWRITEWORD, helper.getWords().get(2).getType());

		helper.delWord(0);
		// Index 7 is past the three remaining words and is expected to change nothing.
		helper.delWord(7);
		assertEquals("dpc", helper.getPlainText());
	}
}
