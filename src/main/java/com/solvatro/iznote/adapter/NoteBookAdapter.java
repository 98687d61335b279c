/*
 * Shows each notebook row from a cursor with its title and an icon chosen by name and by whether
 * the notebook has sync log entries. bindView queries the user log URI for rows whose fid equals
 * the notebook _id. Any result selects the normal icon set, and none selects the _nosync set.
 * Within a set, titles equal to entries 1 to 5 of the system book names get their own icons, and
 * every other title gets a default icon.
 */
package com.solvatro.iznote.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.iosimpl.SysBookHelper;
import com.solvatro.iznote.provide.IZNoteProvide;

	/*
	 * 笔记本适配器
	 */
	public class NoteBookAdapter extends CursorAdapter{
		
		/**
		 * Loaded once in the constructor. bindView reads indices 1 to 5, so the array needs at
		 * least six entries; index 0 is not used for icons.
		 */
		private String[] defaultBooks;
		public NoteBookAdapter(Context context, Cursor c) {
			super(context, c, true);
			defaultBooks = SysBookHelper.getSysBookNames(context);
	  }
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			View view = LayoutInflater.from(context).inflate(R.layout.adapter_notebook, null);
			holder.iv_notebook = (ImageView) view.findViewById(R.id.iv_notebook);
			holder.tv_notebook_name = (TextView) view.findViewById(R.id.tv_notebook_name);
			view.setTag(holder);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			String bookname = cursor.getString(cursor.getColumnIndex("title"));
			holder.tv_notebook_name.setText(bookname);
			// One provider query per bound row, keyed by this notebook's _id.
			Cursor syncLogs = context.getContentResolver().query(IZNoteProvide.QUERY_USERLOG_URI, null, "fid=?", 
					new String[] {cursor.getString(cursor.getColumnIndex("_id"))}, null);
			// 有同步记录的笔记本用普通图标，否则用未同步图标
			if(syncLogs!=null && syncLogs.getCount()>0){
				// Matching is exact string equality on the title, so a title that differs in any
				// character falls to the default icon.
				if (bookname.equals(defaultBooks[1])) {
					holder.iv_notebook.setBackgroundResource(R.drawable.intro);
				} else if (bookname.equals(defaultBooks[2])) {
					holder.iv_notebook.setBackgroundResource(R.drawable.work);
				} else if (bookname.equals(defaultBooks[3])) {
					holder.iv_notebook.setBackgroundResource(R.drawable.life);
				} else if (bookname.equals(defaultBooks[4])) {
					holder.iv_notebook.setBackgroundResource(R.drawable.trval);
				} else if (bookname.equals(defaultBooks[5])) {
					holder.iv_notebook.setBackgroundResource(R.drawable.fun);
				} else {
					holder.iv_notebook.setBackgroundResource(R.drawable.note_default);
				}
			}else{
				if (bookname.equals(defaultBooks[1])) {
					holder.iv_notebook.setBackgroundResource(R.drawable.intro_nosync);
				} else if (bookname.equals(defaultBooks[2])) {
					holder.iv_notebook.setBackgroundResource(R.drawable.work_nosync);
				} else if (bookname.equals(defaultBooks[3])) {
					holder.iv_notebook.setBackgroundResource(R.drawable.life_nosync);
				} else if (bookname.equals(defaultBooks[4])) {
					holder.iv_notebook.setBackgroundResource(R.drawable.trval_nosync);
				} else if (bookname.equals(defaultBooks[5])) {
					holder.iv_notebook.setBackgroundResource(R.drawable.fun_nosync);
				} else {
					holder.iv_notebook.setBackgroundResource(R.drawable.note_default_nosync);
				}
			}
			// Closed once its count has been read; the cursor serves no other purpose.
			syncLogs.close();
		}
		
		static class ViewHolder {
			  ImageView iv_notebook;
			  TextView tv_notebook_name;
		 }
		
	}
