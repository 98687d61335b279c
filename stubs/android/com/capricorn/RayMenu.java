/*
 * Stand-in for com.capricorn.RayMenu (no registry serves it): a small working replacement written
 * from its callers. The same menu as the ArcMenu stand-in, with the items laid out in a row beside
 * the main button.
 */
package com.capricorn;

import android.content.Context;
import android.util.AttributeSet;

public class RayMenu extends ArcMenu {

	public RayMenu(Context context) {
		this(context, null);
	}

	public RayMenu(Context context, AttributeSet attrs) {
		super(context, attrs, HORIZONTAL);
	}
}
