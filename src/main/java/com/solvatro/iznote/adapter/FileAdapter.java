/*
 * Lists an array of files in two-line rows: the name above, and below either "文件夹" for a directory
 * or the formatted size. A null array is replaced by an empty one, so the list shows no rows
 * instead of failing.
 */
package com.solvatro.iznote.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;

/**
 * 文件列表适配器：每行一个文件或文件夹，显示名称和大小
 */
public class FileAdapter extends BaseAdapter {
	private Context context;
	private File[] files;

	public FileAdapter(Context context, File[] files) {
		this.context = context;
		this.files = files == null ? new File[0] : files;
	}

	@Override
	public int getCount() {
		return files.length;
	}

	@Override
	public Object getItem(int position) {
		return files[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is. Both texts are reset below, so no stale name or size
		// remains.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		// file.length() is in bytes, and Formatter.formatFileSize turns it into a short readable
		// size for the context's locale.
		File file = files[position];
		((TextView) convertView.findViewById(android.R.id.text1)).setText(file.getName());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(file.isDirectory() ? "文件夹"
				: Formatter.formatFileSize(context, file.length()));
		return convertView;
	}
}
