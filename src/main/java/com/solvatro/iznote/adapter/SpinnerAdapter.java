/*
 * Shows the title column of any cursor as single-line rows, suitable for a spinner or the
 * ActionBar drop-down.
 */
package com.solvatro.iznote.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/*
 * 显示游标中title列的适配器（笔记本、笔记、收藏夹），可用作ActionBar的下拉导航
 */
public class SpinnerAdapter extends CursorAdapter {

	public SpinnerAdapter(Context context, Cursor c) {
		// With autoRequery false, content changes do not requery the cursor, so a new cursor must
		// be swapped in to show them.
		super(context, c, false);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
	}

	/**
	 * The cursor must have a title column. The row root is a TextView, as in simple_list_item_1.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view).setText(cursor.getString(cursor.getColumnIndex("title")));
	}
}
