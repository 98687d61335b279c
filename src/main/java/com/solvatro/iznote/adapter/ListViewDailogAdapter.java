/*
 * Renders a string array as dialog rows with an optional radio button that marks the row whose
 * index equals pos. It holds no listeners, so the mark moves only when a caller writes pos and the
 * list redraws.
 */
package com.solvatro.iznote.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solvatro.iznote.R;

public class ListViewDailogAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private String[] list;
	/**
	 * Index of the marked row; -1 marks none, since no position equals it. It is public so callers
	 * can change it.
	 */
	public int pos = -1;
	/**
	 * When false, radio buttons are hidden and pos has no effect.
	 */
	private boolean isShowRedio;

	public ListViewDailogAdapter(Activity context, String[] list, int pos,
			boolean isShowRedio) {
		this.list = list;
		this.pos = pos;
		this.isShowRedio = isShowRedio;
		inflater = LayoutInflater.from(context);
	}

	/* 改写getCount()得到数据数量 */
	public int getCount() {
		return list.length;
	}

	/* 改写getItem()得到一个条目 */
	public Object getItem(int position) {
		return list[position];
	}

	/* 改写getItemId()得到一个条目的Id */
	public long getItemId(int position) {
		return position;
	}

	/* 改写getView()来返回一个条目的View，这是最主要的 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Item item;

		// Reuses convertView and keeps the found children in an Item tag, so findViewById runs
		// only for new views.
		if (convertView == null) {
			item = new Item();
			convertView = inflater.inflate(R.layout.dialog_singlechoice_item,
					null);
			item.listviewdialog_item_title = (TextView) convertView
					.findViewById(R.id.listviewdialog_item_title);
			item.listviewdialog_item_radiobtn = (RadioButton) convertView
					.findViewById(R.id.listviewdialog_item_radiobtn);
			convertView.setTag(item);
		} else {
			item = (Item) convertView.getTag();
		}

		if (isShowRedio) {
			item.listviewdialog_item_radiobtn.setVisibility(View.VISIBLE);
			// Both branches set the state, because a recycled row may still carry a previous
			// check.
			if (pos == position) {
				item.listviewdialog_item_radiobtn.setChecked(true);
			} else {
				item.listviewdialog_item_radiobtn.setChecked(false);
			}
		} else {
			item.listviewdialog_item_radiobtn.setVisibility(View.GONE);
		}

		item.listviewdialog_item_title.setText(list[position]);

		return convertView;
	}

	public class Item {
		TextView listviewdialog_item_title;
		RadioButton listviewdialog_item_radiobtn;
	}
}
