package com.solvatro.iznote.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.solvatro.iznote.R;
import com.solvatro.iznote.util.CommonUtil;

/**
 * 分享中的图片网格：值为图片地址，用Glide加载；点击查看图片
 */
public class ImagesAdapter extends BaseAdapter {
	private Context ctx;
	private ArrayMap<String, String> map;

	public ImagesAdapter(Context context, ArrayMap<String, String> map) {
		this.ctx = context;
		this.map = map;
	}

	public int getCount() {
		return map.size();
	}

	public Object getItem(int position) {
		return map.valueAt(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(ctx, R.layout.adapter_noteimg, null);
		}
		ImageView iv = (ImageView) convertView.findViewById(R.id.suolue);
		// The ImageView is handed to Glide on every bind, so a recycled cell gets the current
		// position's image.
		Glide.with(ctx).load(map.valueAt(position)).placeholder(R.drawable.thumbnail_pic).into(iv);
		// The click listener is replaced on every bind so that it captures the current position
		// rather than the one the recycled view first showed.
		iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CommonUtil.playURI(ctx, Uri.parse(map.valueAt(position)), "image/*");
			}
		});
		return convertView;
	}
}
