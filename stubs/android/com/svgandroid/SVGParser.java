/*
 * Small working replacement for the SVGParser of the svg-android fork in package com.svgandroid
 * (used by CustomShapeImageView), which no registry serves. It reads the d attribute of every
 * <path> element (support-compat's PathParser turns path data into a Path) and scales the root's
 * viewBox to the target size. Other elements, styles and transforms are not read.
 */
package com.svgandroid;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.graphics.PathParser;
import android.util.Xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class SVGParser {

	/**
	 * @throws IllegalArgumentException when the stream is not readable SVG
	 */
	public static SVG getSVGFromInputStream(InputStream in, int targetWidth, int targetHeight) {
		Path path = new Path();
		RectF viewBox = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e != XmlPullParser.START_TAG) {
					continue;
				}
				if ("svg".equals(parser.getName()) && parser.getAttributeValue(null, "viewBox") != null) {
					String[] v = parser.getAttributeValue(null, "viewBox").trim().split("[\\s,]+");
					float x = Float.parseFloat(v[0]), y = Float.parseFloat(v[1]);
					viewBox = new RectF(x, y, x + Float.parseFloat(v[2]), y + Float.parseFloat(v[3]));
				} else if ("path".equals(parser.getName()) && parser.getAttributeValue(null, "d") != null) {
					path.addPath(PathParser.createPathFromPathData(parser.getAttributeValue(null, "d")));
				}
			}
			in.close();
		} catch (Exception e) {
			throw new IllegalArgumentException("SVG parse error", e);
		}
		if (viewBox != null && targetWidth > 0 && targetHeight > 0) {
			Matrix m = new Matrix();
			m.setRectToRect(viewBox, new RectF(0, 0, targetWidth, targetHeight), Matrix.ScaleToFit.FILL);
			path.transform(m);
		}
		return new SVG(path);
	}
}
