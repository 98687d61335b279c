/*
 * Shows a titled single-choice list of strings. If a Handler was given, it reports the tapped row
 * as a Message with what 41 and a Bundle holding the row position and the caller's key. The dialog
 * closes after any tap, whether or not a Handler is present.
 */
package com.solvatro.iznote.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvatro.iznote.R;

public class ListDialog {
	
	private Context context;
	private String title;
	private ArrayAdapter<String> adapter;
	private String[] list;
	private Item item;
	private Handler handler;
	
	/**
	 * Lets one Handler tell several ListDialog uses apart, since what is fixed at 41; the
	 * four-argument constructor leaves it at -1.
	 */
	private int key=-1;
	public class Item{
		ListView listviewdialog_lv;
		TextView listviewdialog_title;
	}
	public ListDialog(Context context,String title,String[] list,Handler handler){
		this.context=context;
		this.list=list;
		this.title=title;
		this.handler=handler;
	}
	public ListDialog(Context context,String title,String[] list,Handler handler,int key){
		this.context=context;
		this.list=list;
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
		adapter=new ArrayAdapter<String>(context,R.layout.dialog_list_item, list);
		item.listviewdialog_lv.setAdapter(adapter);
		item.listviewdialog_lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		item.listviewdialog_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A null Handler is allowed and turns the dialog into a plain picker that just
				// closes.
				if(handler!=null){
					Message msg=new Message();
					msg.what=41;
					Bundle bd=new Bundle();
					// Example: tapping the third string sends position 2.
					bd.putInt("position", position);
					bd.putInt("key", key);
					msg.setData(bd);
					handler.sendMessage(msg);
				}
				dialog.cancel();
				
			}

			});
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
		
	}
}
