/*
 * Stand-in for com.capricorn.ArcMenu (no registry serves it): a small working replacement written
 * from its callers. A main button opens and closes a column of items; tapping an item calls its
 * listener with the item view and closes the menu. Inflated from layouts, so it takes
 * (Context, AttributeSet).
 */
package com.capricorn;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ArcMenu extends LinearLayout {
	private final LinearLayout items;
	private final ImageView mainBtn;

	public ArcMenu(Context context) {
		this(context, null);
	}

	public ArcMenu(Context context, AttributeSet attrs) {
		this(context, attrs, VERTICAL);
	}

	ArcMenu(Context context, AttributeSet attrs, int orientation) {
		super(context, attrs);
		setOrientation(orientation);
		setGravity(Gravity.CENTER);
		items = new LinearLayout(context);
		items.setOrientation(orientation);
		items.setGravity(Gravity.CENTER);
		items.setVisibility(GONE);
		mainBtn = new ImageView(context);
		mainBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isOpen()) {
					close();
				} else {
					open();
				}
			}
		});
		int size = dp(48);
		addView(items, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(mainBtn, new LayoutParams(size, size));
	}

	private int dp(int v) {
		return Math.round(v * getResources().getDisplayMetrics().density);
	}

	public void setMainBtnDrawable(Drawable drawable) {
		mainBtn.setImageDrawable(drawable);
	}

	public void addItem(final View item, final OnClickListener listener) {
		int size = dp(40);
		LayoutParams lp = new LayoutParams(size, size);
		lp.setMargins(dp(4), dp(4), dp(4), dp(4));
		items.addView(item, lp);
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(item);
				}
				close();
			}
		});
	}

	public boolean isOpen() {
		return items.getVisibility() == VISIBLE;
	}

	public void open() {
		items.setVisibility(VISIBLE);
	}

	public void close() {
		items.setVisibility(GONE);
	}
}
