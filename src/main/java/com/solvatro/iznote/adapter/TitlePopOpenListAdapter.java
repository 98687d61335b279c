/*
 * Adapts a list of OpenType entries to pop-up list rows, each with a title, a marker icon and a
 * has-content indicator. Rows are recycled through a ViewHolder stored in the view tag.
 */
package com.solvatro.iznote.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.entity.OpenType;

import java.util.List;

public class TitlePopOpenListAdapter extends BaseAdapter
{
	private Context context;
	/**
	 * Read directly by getCount, getItem and getView, so it must be non-null once the adapter is
	 * attached.
	 */
	private List<OpenType> list;
	
	public TitlePopOpenListAdapter(Context context,List<OpenType> list)
	{
		this.context=context;
		this.list=list;
	}
	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if(convertView==null)
		{
			convertView = View.inflate(context, R.layout.draw_titlepop_style_item, null);
			holder = new ViewHolder();
			holder.tvTitle=(TextView) convertView.findViewById(R.id.tv_titlepop_item);
			holder.iv_titlepop_item=(ImageView) convertView.findViewById(R.id.iv_titlepop_item);
			holder.iv_haveContent=(ImageView) convertView.findViewById(R.id.iv_haveContent);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		OpenType openType = list.get(position);
		holder.tvTitle.setText(openType.getTitle());
		
		// The marker shows only on the row where position + 1 equals half the count, using integer
		// division. With 6 items, 6/2 = 3, so position 2 shows it. With 5 items, 5/2 = 2, so
		// position 1 shows it. With 1 item, no row shows it. INVISIBLE keeps the icon's space so
		// titles stay aligned.
		if(position+1==this.getCount()/2){
			holder.iv_titlepop_item.setVisibility(View.VISIBLE);
		}else{
			holder.iv_titlepop_item.setVisibility(View.INVISIBLE);
		}
		
		if(openType.isHaveContent()){
			holder.iv_haveContent.setVisibility(View.VISIBLE);
		}else{
			// GONE collapses the indicator's space, unlike the marker above, so rows without
			// content lay out narrower.
			holder.iv_haveContent.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	public static class ViewHolder
	{
		TextView tvTitle;
		ImageView iv_titlepop_item;
		ImageView iv_haveContent;
	}
	

}
