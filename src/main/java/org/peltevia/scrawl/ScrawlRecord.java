/*
 * Stores one stroke's settings and path. It also stores a Picture of the whole drawing, which is
 * the only field that can be replaced after construction.
 */
package org.peltevia.scrawl;

import android.graphics.Path;
import android.graphics.Picture;

/**
 * 一笔涂鸦：颜色("#RRGGBB")、笔宽、画笔类型、路径，以及画到这一笔为止的整幅图
 */
public class ScrawlRecord {
	private String color;
	private float width;
	private ScrawlView.PaintType type;
	private Path path;
	private Picture picture;

	public ScrawlRecord(String color, float width, ScrawlView.PaintType type, Path path, Picture picture) {
		this.color = color;
		this.width = width;
		this.type = type;
		this.path = path;
		this.picture = picture;
	}

	public String getColor() {
		return color;
	}

	public float getWidth() {
		return width;
	}

	public ScrawlView.PaintType getType() {
		return type;
	}

	public Path getPath() {
		return path;
	}

	public Picture getPicture() {
		return picture;
	}

	/**
	 * Replaces the stored snapshot of the drawing; the stroke's own data stays fixed.
	 */
	public void setPicture(Picture picture) {
		this.picture = picture;
	}
}
