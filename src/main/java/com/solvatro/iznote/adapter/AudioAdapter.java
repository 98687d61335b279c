/*
 * Lists media entries from an ArrayMap whose keys are names and whose values are URLs. Each row
 * shows a music or video icon chosen by the name's file style; rows that are neither are hidden.
 * Tapping a row passes its URL and a MIME type derived from its key to CommonUtil.playURI. Rows
 * follow the map's index order.
 */
package com.solvatro.iznote.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.util.CommonUtil;

import org.apache.http.message.BasicNameValuePair;

public class AudioAdapter extends BaseAdapter {
	protected static final boolean DEBUG = false;

	private Context ctx;
	private ArrayMap<String, String> map;

	public AudioAdapter(Context context, ArrayMap<String, String> map) {
		this.ctx = context;
		this.map = map;
	}

	public int getCount() {
		return this.map.size();
	}

	public Object getItem(int position) {
		// Wraps the key and value at this index in a BasicNameValuePair.
		return new BasicNameValuePair(this.map.keyAt(position),
				this.map.valueAt(position));
	}

	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		BtnViewCache holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(this.ctx).inflate(
					R.layout.adapter_audio, parent, false);
			holder = new BtnViewCache();
			holder.music = ((ImageView) convertView.findViewById(R.id.music));
			holder.video = ((ImageView) convertView.findViewById(R.id.video));
			holder.mediaText = ((TextView) convertView
					.findViewById(R.id.mediaText));
			convertView.setTag(holder);
		} else {
			holder = (BtnViewCache) convertView.getTag();
		}
		String name = this.map.keyAt(position);

		// Made visible first because a recycled view may have been hidden for an earlier entry.
		convertView.setVisibility(View.VISIBLE);
		if (CommonUtil.isAudioFileStyle(name)) {
			holder.music.setVisibility(View.VISIBLE);
			holder.video.setVisibility(View.GONE);
		} else if (CommonUtil.isVedioFileStyle(name)) {
			holder.music.setVisibility(View.GONE);
			holder.video.setVisibility(View.VISIBLE);
		} else {
			// The row is hidden but still counted by getCount, so it keeps its position.
			convertView.setVisibility(View.GONE);
		}

		if (name != null) {
			// Removes every "audio/" or "video/" in the name before it is shortened for display.
			name = name.replaceAll("(audio\\/|video\\/)", "");
		}
		
		holder.mediaText.setText(CommonUtil.getSubName(name));
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The map is read by position when the row is clicked, not when it is bound.
				String mediaUrl = AudioAdapter.this.map
						.valueAt(position);
				String type = CommonUtil.getMIMEType(AudioAdapter.this.map
						.keyAt(position));
				CommonUtil.playURI(AudioAdapter.this.ctx, Uri.parse(mediaUrl), type);
			}
		});

		return convertView;
	}

	private final class BtnViewCache {
		ImageView music;
		ImageView video;
		TextView mediaText;

		private BtnViewCache() {
		}
	}
}
