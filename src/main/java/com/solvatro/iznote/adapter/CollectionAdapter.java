/*
 * Binds a cursor of collections into two-line rows: the title column on top and the note_num count
 * below, so a count of 3 becomes "3 篇笔记".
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
 * 收藏夹适配器：标题和笔记数
 */
public class CollectionAdapter extends CursorAdapter {

	public CollectionAdapter(Context context, Cursor c) {
		// With autoRequery true, the adapter requeries the cursor when its content changes.
		super(context, c, true);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
	}

	/**
	 * The cursor must contain both the title and note_num columns. getColumnIndex returns -1 for a
	 * missing column, and the getter then fails.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(android.R.id.text1)).setText(
				cursor.getString(cursor.getColumnIndex("title")));
		((TextView) view.findViewById(android.R.id.text2)).setText(
				cursor.getInt(cursor.getColumnIndex("note_num")) + " 篇笔记");
	}
}
