/*
 * Forwards parse, with the requested size, to a subclass method and only records the parse level,
 * which the super constructor sets to FATEST.
 */
package org.peltevia.handwrite.parser;

import org.peltevia.richword.Word;

public abstract class AXMLParseTask<Target> extends AParseTask<Target> {
	

	@Override
	protected Word parse(Target target) {
		return parse(target, reqWidth, reqHeight);
	}

	protected abstract Word parse(Target target, float width, float height);

	protected Level level;

	@Override
	public void setParseLevel(Level level) {
		this.level = level;
	}

}
