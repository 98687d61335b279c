/*
 * Lists notes from a cursor with title, date, a checkbox and five media icons, and reorders notes
 * through the DragSortListView callbacks. Selection is kept as note _id strings in selectedList,
 * filled either by checkbox clicks or by setIsSelectAll(true), which walks the whole cursor.
 * bindView restores each checkbox from that set, so ticks survive recycling. drop rewrites
 * order_num values through the content provider and then notifies the note query URI, so observers
 * can reload the list in the new order.
 */
package com.solvatro.iznote.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.mobeta.android.dslv.DragSortListView;

import java.util.HashSet;

public class LvNoteinfoAdapter extends CursorAdapter  implements DragSortListView.DragSortListener{
    
	//判断是否全选标记
	private boolean isSelectAll = false; 
   //是否根据编辑属性，显示选择框
	private boolean isShowCheck = true; 
  //记录勾选的笔记id
	public HashSet<String> selectedList = new HashSet<String>();
	private Context mContext;
	public LvNoteinfoAdapter(Context context, Cursor c) {
		super(context, c, true);
		// Called with false, which clears selectedList; the set is still empty at this point.
		setIsSelectAll(isSelectAll);
		mContext = context;
    }
	
	public LvNoteinfoAdapter(Context context, Cursor c,boolean isShowCheck) {
		super(context, c, true);
		setIsSelectAll(isSelectAll);
		this.isShowCheck = isShowCheck;
		mContext = context;
    }
	
	
	/**
	 * Passing true needs a non-null cursor: it adds every row's _id and leaves the cursor after
	 * the last row. Passing false empties the set. Visible checkboxes change only when rows are
	 * bound again.
	 */
	public void setIsSelectAll(boolean isSelectAll) {
		if (isSelectAll) {
			Cursor cursor = getCursor();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				selectedList.add(cursor.getString(cursor.getColumnIndex("_id")));
				cursor.moveToNext();
			}
		} else {
			// removeAll with the set itself clears every entry.
			selectedList.removeAll(selectedList);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		View view = LayoutInflater.from(context).inflate(R.layout.adapter_lvnoteinfo, null);
		holder.tv_info_title = (TextView) view.findViewById(R.id.tv_info_title);
		holder.tv_info_createdate = (TextView) view.findViewById(R.id.tv_info_createdate);
		holder.tv_xuhao = (TextView) view.findViewById(R.id.tv_xuhao);
		holder.cb_info = (CheckBox) view.findViewById(R.id.cb_info);
		holder.iv_record = (ImageView) view.findViewById(R.id.iv_record);
		holder.iv_pen = (ImageView) view.findViewById(R.id.iv_pen);
		holder.iv_pic = (ImageView) view.findViewById(R.id.iv_pic);
		holder.iv_scrawl = (ImageView) view.findViewById(R.id.iv_scrawl);
		holder.iv_video = (ImageView) view.findViewById(R.id.iv_video);
		
		view.setTag(holder);
		return view;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		ViewHolder holder = (ViewHolder) view.getTag();
		String title = cursor.getString(cursor.getColumnIndex("title"));
		String createdate = cursor.getString(cursor.getColumnIndex("createtime"));
		cursor.getString(cursor.getColumnIndex("order_num"));
		String has_pen = cursor.getString(cursor.getColumnIndex("has_pen"));
		String has_pic = cursor.getString(cursor.getColumnIndex("has_pic"));
		String has_scrawl = cursor.getString(cursor.getColumnIndex("has_scrawl"));
		String has_video = cursor.getString(cursor.getColumnIndex("has_video"));
		String has_audio = cursor.getString(cursor.getColumnIndex("has_audio"));
		
		holder.tv_info_title.setText(title);
		// Keeps at most the first 10 characters of createtime, so a 19-character value shows only
		// its first 10.
		holder.tv_info_createdate.setText(createdate.length()>10?createdate.substring(0, 10):createdate);
		
		// The tick comes from selectedList, not from the view, so a recycled row shows its own
		// note's state.
		if (selectedList.contains(cursor.getString(cursor.getColumnIndex("_id")))) {
			holder.cb_info.setChecked(true);
		} else {
			holder.cb_info.setChecked(false);
		}
		
		// Each icon is visible only when its flag column holds exactly "1"; null, empty or any
		// other value hides it.
		if (!TextUtils.isEmpty(has_audio) &&  has_audio.equals("1")) {
			holder.iv_record.setVisibility(View.VISIBLE);
		}else{
			holder.iv_record.setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(has_pen) &&  has_pen.equals("1")) {
			holder.iv_pen.setVisibility(View.VISIBLE);
		}else{
			holder.iv_pen.setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(has_pic) &&  has_pic.equals("1")) {
			holder.iv_pic.setVisibility(View.VISIBLE);
		}else{
			holder.iv_pic.setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(has_scrawl) &&  has_scrawl.equals("1")) {
			holder.iv_scrawl.setVisibility(View.VISIBLE);
		}else{
			holder.iv_scrawl.setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(has_video) &&  has_video.equals("1")) {
			holder.iv_video.setVisibility(View.VISIBLE);
		}else{
			holder.iv_video.setVisibility(View.GONE);
		}
		
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		final ViewHolder holder = (ViewHolder) view.getTag();

		if (isShowCheck) {
			holder.cb_info.setVisibility(View.VISIBLE);
			// A new listener tied to this position replaces the old one on every getView call.
			holder.cb_info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Cursor cursor = getCursor();
					// Repositions the cursor because other rows may have moved it. The click has
					// already toggled the box, so isChecked is the new state.
					cursor.moveToPosition(position);
					if (holder.cb_info.isChecked()) {
						selectedList.add(cursor.getString(cursor
								.getColumnIndex("_id")));
					} else {
						selectedList.remove(cursor.getString(cursor
								.getColumnIndex("_id")));
					}
				}
			});
		} else {
			holder.cb_info.setVisibility(View.GONE);
		}
		
		
		return view;
	}
	
	
	
	/**
	 * 返回所有勾选的笔记id。
	 */
	public HashSet<String> getSelectedList() {
		// Returns the same set as the public selectedList field, not a copy.
		return selectedList;
	}
	
	
	
	
	static class ViewHolder {
		TextView tv_info_title;
		TextView tv_info_createdate;
		TextView tv_xuhao;
		CheckBox cb_info;
		ImageView iv_record,iv_pen,iv_pic,iv_scrawl,iv_video;

	}
	
	/**
	 * Moves the note from row from to row to by order number. It reads both rows' order_num, sends
	 * the lower and upper numbers to one of two bulk-update URIs chosen by drag direction, then
	 * gives the moved note the target's number. For example, fromNum 5 and toNum 2 use
	 * UPDATE_NOTE_ADDORDERNUM_URI with {"2","5"} and set the note to 2. Equal positions change
	 * nothing.
	 */
	@Override
	public void drop(int from, int to) {
		   final Cursor c = getCursor();
		   if(from!=to){
			   c.moveToPosition(to);
			   int toNum = c.getInt(c.getColumnIndex("order_num"));
			   c.moveToPosition(from);
			   int fromNum = c.getInt(c.getColumnIndex("order_num"));
			   String noteID = c.getString(c.getColumnIndex("_id"));
			   ContentValues values = new ContentValues();
			   values.put("order_num", toNum);
			   if(fromNum>toNum){
				    mContext.getContentResolver().update(IZNoteProvide.UPDATE_NOTE_ADDORDERNUM_URI, null, null, new String[]{String.valueOf(toNum),String.valueOf(fromNum)});
			   }else{
				    mContext.getContentResolver().update(IZNoteProvide.UPDATE_NOTE_DELORDERNUM_URI, null, null, new String[]{String.valueOf(fromNum),String.valueOf(toNum)});
			   }
			   mContext.getContentResolver().update(IZNoteProvide.UPDATE_NOTE_URI, values,"noteid=?", new String[]{noteID});
			   // Notifies observers of the note query URI, so cursors built on it can be
			   // requeried.
			   mContext.getContentResolver().notifyChange(IZNoteProvide.QUERY_NOTE_URI, null);
		   }
	   }
	/**
	 * Does nothing while dragging; order changes only in drop.
	 */
	@Override
	public void drag(int from, int to) {
		
	}
	/**
	 * Empty, so the remove callback deletes nothing.
	 */
	@Override
	public void remove(int which) {
		
	}
}
