/*
 * Shows a titled list built by SpinnerAdapter over a database Cursor and reports the tapped row to
 * a Handler. The Message carries what plus a Bundle with the row position and the caller's key,
 * after which the dialog is cancelled. The cursor is not closed here.
 */
package com.solvatro.iznote.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.adapter.SpinnerAdapter;

public class ListByCursorAdapterDialog {
	private Context context;
	private String title;
	private Cursor cursor;
	private SpinnerAdapter adapter;
	private Item item;
	/**
	 * Each constructor sets only one of key and what, leaving the other at its default: the first
	 * keeps key -1, the second keeps what 61.
	 */
	private int key=-1;
	private int what=61;
	private Handler handler;
	
	public class Item{
		ListView listviewdialog_lv;
		TextView listviewdialog_title;
	}
	public ListByCursorAdapterDialog(Context context,String title,Cursor cursor,int what,Handler handler){
		this.context=context;
		this.cursor=cursor;
		this.title=title;
		this.what=what;
		this.handler=handler;
	}
	public ListByCursorAdapterDialog(Context context,String title,Cursor cursor,Handler handler,int key){
		this.context=context;
		this.cursor=cursor;
		this.title=title;
		this.handler=handler;
		this.key=key;
	}
	
	public void showDialog(){
		final AlertDialog dialog=new AlertDialog.Builder(context).create();
		View view =LayoutInflater.from(context).inflate(R.layout.dialog_list, null);
		item=new Item();
		item.listviewdialog_lv=(ListView)view.findViewById(R.id.listviewdialog_lv);
		item.listviewdialog_title=(TextView)view.findViewById(R.id.listviewdialog_title);
		item.listviewdialog_title.setText(title);
		adapter=new SpinnerAdapter(context, cursor);
		item.listviewdialog_lv.setAdapter(adapter);
		item.listviewdialog_lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		item.listviewdialog_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Message msg=new Message();
				msg.what=what;
				Bundle bd=new Bundle();
				// position is the list row index. The id argument is not sent, so the receiver
				// must move the cursor itself to read the row.
				bd.putInt("position", position);
				bd.putInt("key", key);
				msg.setData(bd);
				handler.sendMessage(msg);
				dialog.cancel();
			}

			});
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
	}
}
