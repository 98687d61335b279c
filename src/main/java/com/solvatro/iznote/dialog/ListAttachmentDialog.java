/*
 * Shows a titled list in an AlertDialog using whatever BaseAdapter the caller supplies, so rows
 * and any interaction inside them come from that adapter. The dialog itself sets no item listener
 * and sends no result.
 */
package com.solvatro.iznote.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvatro.iznote.R;

public class ListAttachmentDialog {
	private Context context;
	private String title;
	private BaseAdapter adapter;
	private Item item;
	
	public class Item{
		ListView listviewdialog_lv;
		TextView listviewdialog_title;
	}
	public ListAttachmentDialog(Context context,String title,BaseAdapter adapter){
		this.context=context;
		this.adapter=adapter;
		this.title=title;
	}
	
	public void showDialog(){
		final AlertDialog dialog=new AlertDialog.Builder(context).create();
		View view =LayoutInflater.from(context).inflate(R.layout.dialog_list, null);
		item=new Item();
		item.listviewdialog_lv=(ListView)view.findViewById(R.id.listviewdialog_lv);
		item.listviewdialog_title=(TextView)view.findViewById(R.id.listviewdialog_title);
		item.listviewdialog_title.setText(title);
		// The same adapter instance is reused if showDialog is called again.
		item.listviewdialog_lv.setAdapter(adapter);
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
		
	}
}
