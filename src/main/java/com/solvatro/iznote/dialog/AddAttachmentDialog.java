/*
 * Shows a titled single-choice list of strings in an AlertDialog and reports the tapped row to the
 * caller's Handler. The constructor only stores its inputs. showDialog inflates the layout and
 * binds an ArrayAdapter over the array. On a tap it sends a Message whose what field is the row
 * index, then cancels the dialog.
 */
package com.solvatro.iznote.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvatro.iznote.R;

public class AddAttachmentDialog {
	private Context context;
	private String title;
	private String[] list;
	private Handler handler;
	private Item item;
	private ArrayAdapter<String> adapter;
	
	/**
	 * Holds the two views looked up from the inflated layout; showDialog builds a new one on every
	 * call.
	 */
	public class Item{
		ListView listviewdialog_lv;
		TextView listviewdialog_title;
	}
	
	private int position;
	public AddAttachmentDialog(Context context,String title,String[] list,Handler handler){
		this.context=context;
		this.list=list;
		this.handler=handler;
		this.title=title;
	}
	
	public void showDialog(){
		final AlertDialog dialog=new AlertDialog.Builder(context).create();
		View view =LayoutInflater.from(context).inflate(R.layout.listview2dialog, null);
		item=new Item();
		item.listviewdialog_lv=(ListView)view.findViewById(R.id.listviewdialog_lv);
		item.listviewdialog_title=(TextView)view.findViewById(R.id.listviewdialog_title);
		item.listviewdialog_title.setText(title);
		adapter=new ArrayAdapter<String>(context,R.layout.listview2dialog_item, list);
		item.listviewdialog_lv.setAdapter(adapter);
		item.listviewdialog_lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		item.listviewdialog_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Message msg=new Message();
				// The row index is the whole payload, so the receiver maps what back to the array
				// it passed in, e.g. 0 for list[0].
				msg.what=position;
				handler.sendMessage(msg);
				dialog.cancel();
			}

			});
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
	}
}
