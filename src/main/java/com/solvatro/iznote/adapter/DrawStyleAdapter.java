/*
 * Binds a list of maps to rows that each show a "name" text and a background drawable whose
 * resource id is read from "img". Rows are recycled through the Item holder kept in the view tag.
 * Every image view gets the same layout params, sized from the width passed to the constructor.
 */
package com.solvatro.iznote.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvatro.iznote.R;

import java.util.HashMap;
import java.util.List;

public class DrawStyleAdapter extends BaseAdapter {
	private Context context;
	private int width;
	private LayoutInflater inflater;
	private List<HashMap<String, Object>> list;
	private RelativeLayout.LayoutParams lp;

	public DrawStyleAdapter(Context context,
			List<HashMap<String, Object>> list, int width) {
		this.context = context;
		this.list = list;
		this.width = width;
		// The size is half the width minus 10 by half the width, so a width of 400 gives 190 by
		// 200 pixels. This one instance is shared by every row's image view.
		lp = new RelativeLayout.LayoutParams(width / 2 - 10, width / 2);
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size() ;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@SuppressLint("NewApi") 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item;

		if (null == convertView) {
			item = new Item();

			convertView = inflater.inflate(R.layout.draw_style_pop_item, null);
			item.draw_style_pop_item_img = (TextView) convertView.findViewById(R.id.draw_style_pop_item_img);
			item.draw_style_pop_item_name = (TextView) convertView
					.findViewById(R.id.draw_style_pop_item_name);
			
			convertView.setTag(item);
		} else {
			item = (Item) convertView.getTag();
		}
			
		String name = "" + list.get(position).get("name");
		// The value is turned into a string before parsing, so a missing "img" key becomes "null"
		// and parseInt throws NumberFormatException.
		int img = Integer.parseInt("" + list.get(position).get("img"));
		item.draw_style_pop_item_name.setText(name);
		item.draw_style_pop_item_img.setLayoutParams(lp);
		item.draw_style_pop_item_img.setBackgroundResource(img);
		return convertView;
	}

	public class Item {
		TextView draw_style_pop_item_img;
		TextView draw_style_pop_item_name;
	}
}
