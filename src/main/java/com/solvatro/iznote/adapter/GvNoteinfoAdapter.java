/*
 * Fills a grid of note tiles from a note cursor, showing each note as "notebook/title" with its
 * creation time and a thumbnail sized from the screen. bindView looks up the notebook title
 * through the content provider for every row and loads the note's thumb.jpg from its folder,
 * falling back to a stock picture. getView adds an optional checkbox whose ticks are kept as note
 * _id strings in selectedList, so the selection survives view recycling.
 */
package com.solvatro.iznote.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.GetSuoLueBitmap;
import com.solvatro.iznote.util.StaticUtil;

import java.io.File;
import java.util.HashSet;

public class GvNoteinfoAdapter extends CursorAdapter {
	private Context context;

	// 是否根据编辑属性，显示选择框
	private boolean showCheckBox = false;
	// 记录勾选的笔记id
	private HashSet<String> selectedList = new HashSet<String>();

	private Cursor bookCursor;
	private String notebookname;
	/**
	 * Shared by every tile's image view and built once in initParams.
	 */
	private LinearLayout.LayoutParams params;

	int screenWidth, screenHeight;

	public GvNoteinfoAdapter(Context context, Cursor c) {
		// The true flag asks CursorAdapter to requery when the cursor's content changes;
		// showCheckBox stays false with this constructor.
		super(context, c, true);
		this.context = context;
		initParams();
	}

	public GvNoteinfoAdapter(Context context, Cursor c, boolean showCheckBox) {
		// Same as the other constructor, but fixes whether the checkbox column is shown for the
		// adapter's lifetime.
		super(context, c, true);
		this.context = context;
		this.showCheckBox = showCheckBox;
		initParams();
	}

	/**
	 * Derives the tile image size from screen pixels: width is screenWidth/2.2 and height a
	 * quarter of screenHeight. A 1080x1920 screen gives 490 by 480 after int truncation.
	 */
	private void initParams() {
		// 获得屏幕分辨率的尺寸
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		screenHeight = context.getResources().getDisplayMetrics().heightPixels;

		// 根据获得的 分辨率 调整图片尺寸
		params = new LinearLayout.LayoutParams((int) (screenWidth / 2.2),
				(int) (screenHeight * 0.25));
	}

	@Override
	public View newView(final Context context, Cursor cursor, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		View view = LayoutInflater.from(context).inflate(
				R.layout.adapter_gvnoteinfo, null);
		holder.tv_info_title = (TextView) view.findViewById(R.id.tv_info_title);
		holder.tv_info_createdate = (TextView) view
				.findViewById(R.id.tv_info_createdate);
		holder.tv_xuhao = (TextView) view.findViewById(R.id.tv_xuhao);
		holder.cb_signtag = (CheckBox) view.findViewById(R.id.cb_signtag);
		holder.iv_info_content = (ImageView) view
				.findViewById(R.id.iv_info_content);

		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		// 根据笔记查笔记本名称
		String notebookid = cursor.getString(cursor
				.getColumnIndex("bookid"));
		// One provider query per bound row, matched on the note's bookid column.
		bookCursor = context.getContentResolver().query(
				IZNoteProvide.QUERY_NOTEBOOK_URI, null, "bookid=?",
				new String[] { notebookid }, null);
		if (bookCursor != null) {
			if (bookCursor.moveToFirst()) {
				notebookname = bookCursor.getString(bookCursor
						.getColumnIndex("title"));
			} else {
				// A note whose bookid matches no notebook row is labelled as a loose page.
				notebookname = "散页";
			}
			bookCursor.close();
		}

		// 过长的笔记本名。进行截取操作
		String info_path = "";
		// Names longer than three characters are cut to their first two plus an ellipsis, so
		// "Travel" becomes "Tr…" while "Fun" stays whole.
		if (notebookname.length() > 3) {
			info_path = notebookname.substring(0, 2) + "…";
		} else {
			info_path = notebookname;
		}

		String title = cursor.getString(cursor
				.getColumnIndex("title"));
		String createdate = cursor.getString(cursor
				.getColumnIndex("createtime"));
		cursor.getString(cursor
				.getColumnIndex("order_num"));
		String noteid = cursor.getString(cursor
				.getColumnIndex("_id"));

		holder.tv_info_title.setText(info_path + "/" + title);
		holder.tv_info_createdate.setText(createdate);

		// 根据笔记id查笔记id文件夹里是否有缩略图
		holder.iv_info_content.setLayoutParams(params);

		// The thumbnail path is NOTE_BASE_DIR, then a folder named by the row's _id, then
		// thumb.jpg.
		String imgsusoluepath = StaticUtil.NOTE_BASE_DIR + File.separator
				+ noteid + File.separator + "thumb.jpg";// 要加载的缩略图
		File file = new File(imgsusoluepath);
		if (file.exists()) {
			// Decoded against the tile width, so the bitmap matches the width set in params.
			Bitmap bitmap = GetSuoLueBitmap.getBitmapByPath(imgsusoluepath,
					(int) (screenWidth / 2.2));
			holder.iv_info_content.setBackgroundDrawable(new BitmapDrawable(
					bitmap));
		} else {
			holder.iv_info_content
					.setBackgroundResource(R.drawable.thumbnail_pic);
		}

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// super.getView moves the cursor to position and calls newView or bindView, so getCursor()
		// below reads this row.
		View view = super.getView(position, convertView, parent);
		final ViewHolder holder = (ViewHolder) view.getTag();

		if (showCheckBox) {
			holder.cb_signtag.setVisibility(View.VISIBLE);
			// Restores the tick from selectedList, since a recycled checkbox still holds its
			// previous row's state.
			holder.cb_signtag.setChecked(selectedList.contains(getCursor().getString(getCursor().getColumnIndex("_id"))));
			holder.cb_signtag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Cursor cursor = getCursor();
					// The cursor may have moved since this row was bound, so it is repositioned
					// before _id is read.
					cursor.moveToPosition(position);
					// By the time the click listener runs, the checkbox has already toggled, so
					// isChecked is the new state.
					if (holder.cb_signtag.isChecked()) {
						selectedList.add(cursor.getString(cursor
								.getColumnIndex("_id")));
					} else {
						selectedList.remove(cursor.getString(cursor
								.getColumnIndex("_id")));
					}
				}
			});
		} else {
			holder.cb_signtag.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * 返回所有勾选的笔记id。
	 */
	public HashSet<String> getSelectedList() {
		// Returns the live set, not a copy.
		return selectedList;
	}

	static class ViewHolder {
		TextView tv_info_title;
		TextView tv_info_createdate;
		TextView tv_xuhao;
		CheckBox cb_signtag;
		ImageView iv_info_content;

	}

}
