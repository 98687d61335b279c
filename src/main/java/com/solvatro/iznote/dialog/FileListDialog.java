/*
 * Shows a titled list of files in an AlertDialog, with rows built by FileAdapter from the given
 * array. No item click listener is set, so choosing a row reports nothing back to the caller.
 */
package com.solvatro.iznote.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.adapter.FileAdapter;

import java.io.File;

public class FileListDialog {
	private Context context;
	private FileAdapter adapter;
	private File[] files;
	private String title;
	private Item item;
	
	public class Item{
		ListView listviewdialog_lv;
		TextView listviewdialog_title;
	}

	public FileListDialog(Context context,String title,File[] files){
		this.context=context;
		this.files=files;
		this.title=title;
	}
	public void showDialog(){
		final AlertDialog dialog=new AlertDialog.Builder(context).create();
		View view =LayoutInflater.from(context).inflate(R.layout.dialog_list, null);
		item=new Item();
		item.listviewdialog_lv=(ListView)view.findViewById(R.id.listviewdialog_lv);
		item.listviewdialog_title=(TextView)view.findViewById(R.id.listviewdialog_title);
		item.listviewdialog_title.setText(title);
		// A new adapter is built on each showDialog call from the array stored by the constructor.
		adapter=new FileAdapter(context, files);
		item.listviewdialog_lv.setAdapter(adapter);
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
	}
}
