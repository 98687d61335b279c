/*
 * Renders a string array as single-line rows for a drop-down list. The row at selectItem gets a
 * fixed highlight colour, and every other row is transparent.
 */
package com.solvatro.iznote.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * 输入框下拉列表的适配器，选中的一行高亮显示
 */
public class InnerListAdapter extends BaseAdapter {
	private String[] list;
	private Context context;
	/**
	 * -1 matches no position, so nothing is highlighted until setSelectItem is called.
	 */
	private int selectItem = -1;

	public InnerListAdapter(String[] list, Context context) {
		this.list = list;
		this.context = context;
	}

	public void setSelectItem(int selectItem) {
		// This only stores the index. The highlight appears after the rows are bound again, for
		// example after notifyDataSetChanged.
		this.selectItem = selectItem;
	}

	@Override
	public int getCount() {
		return list.length;
	}

	@Override
	public Object getItem(int position) {
		return list[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		// The cast holds because the root of simple_list_item_1 is a TextView.
		TextView tv = (TextView) convertView;
		tv.setText(list[position]);
		tv.setBackgroundColor(position == selectItem ? Color.rgb(44, 182, 221) : Color.TRANSPARENT);
		return convertView;
	}
}
