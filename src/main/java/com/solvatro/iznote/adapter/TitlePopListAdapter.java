/*
 * Fills the title pop-up with one string per row. On every row the content indicator is hidden,
 * and the marker image is shown on a single computed row at most.
 */
package com.solvatro.iznote.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvatro.iznote.R;

/**
 * Adapter for the title "add" popup list: one title per row, with the same marker as
 * TitlePopOpenListAdapter and no content indicator.
 */
public class TitlePopListAdapter extends BaseAdapter
{
	private Context context;
	private String[] list;

	public TitlePopListAdapter(Context context,String[] list)
	{
		this.context=context;
		this.list=list;
	}
	@Override
	public int getCount()
	{
		return list.length;
	}

	@Override
	public Object getItem(int position)
	{
		return list[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The marker row is where position+1 equals count/2 with integer division. For 4 or 5
		// items that is position 1, and for 6 items it is position 2. With 1 item, count/2 is 0,
		// so no row gets the marker.
		if(convertView==null)
		{
			convertView = View.inflate(context, R.layout.draw_titlepop_style_item, null);
		}
		((TextView) convertView.findViewById(R.id.tv_titlepop_item)).setText(list[position]);
		((ImageView) convertView.findViewById(R.id.iv_titlepop_item)).setVisibility(
				position+1==this.getCount()/2 ? View.VISIBLE : View.INVISIBLE);
		// GONE rather than INVISIBLE, so the indicator takes no space in these rows.
		convertView.findViewById(R.id.iv_haveContent).setVisibility(View.GONE);
		return convertView;
	}
}
