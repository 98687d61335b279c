/*
 * Word kinds, each with a string code returned by val().
 */
package org.peltevia.richword;

public enum RichWordType {
	TEXTWORD("0"), HANDWRITEWORD("1");
	private String val;

	RichWordType(String val) {
		this.val = val;
	}

	public String val() {
		return this.val;
	}
}
