/*
 * Small working replacement for the SVG class of the svg-android fork in package com.svgandroid
 * (the library bundled with CustomShapeImageView), which no registry serves. It keeps only what
 * CustomShapeImageView uses: the outline of the parsed <path> elements.
 */
package com.svgandroid;

import android.graphics.Path;

public class SVG {
	private final Path path;

	SVG(Path path) {
		this.path = path;
	}

	/** All path elements of the document, joined in one Path, in target coordinates. */
	public Path getPath() {
		return path;
	}
}
