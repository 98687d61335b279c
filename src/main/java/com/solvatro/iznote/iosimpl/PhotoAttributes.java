/*
 * Holds one photo's id, uri and two rects. IOSSaveTask stores the display rect as the tag size and
 * location, and the view rect as the canvas size, in the attachment row.
 */
package com.solvatro.iznote.iosimpl;

import android.graphics.Rect;

public class PhotoAttributes {
	private String uuid;
	private Rect displayRect;
	private Rect viewRect;
	private String uri;
	

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Rect getDisplayRect() {
		return displayRect;
	}

	public void setDisplayRect(Rect displayRect) {
		this.displayRect = displayRect;
	}

	public Rect getViewRect() {
		return viewRect;
	}

	public void setViewRect(Rect viewRect) {
		this.viewRect = viewRect;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	
}
