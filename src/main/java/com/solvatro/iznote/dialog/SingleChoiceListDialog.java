/*
 * Shows an array of strings in an AlertDialog for picking one entry and reports the picked index
 * to a Handler. The constructor stores the items, the preselected position, whether radio marks
 * are shown and the message code, and reads the screen height once. showDialog builds a
 * ListViewDailogAdapter and caps the dialog height when the list is taller than half the screen.
 * On a tap it updates the adapter's pos, sends msgWhat with "position" in the bundle, and closes.
 */
package com.solvatro.iznote.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.adapter.ListViewDailogAdapter;
import com.solvatro.iznote.util.MeasureUtil;

public class SingleChoiceListDialog {

	private String[] list;
	private int position;
	private String title;
	private ListViewDailogAdapter adapter;
	private Item item;
	private boolean isShowRedio = true;
	private int screenHeight;
	private int msgWhat = 31;
	private Activity context;

	private Handler handler;
	public SingleChoiceListDialog(Activity context,String title,String[] list,int currentSeletPos
			,boolean isShowRedio,int msgWhat,Handler handler ){

		this.context = context;
		this.list = list;
		this.position = currentSeletPos;
		this.title = title;
		this.isShowRedio = isShowRedio;
		this.msgWhat = msgWhat;
		this.handler = handler;
		// Uses the second element of the array from MeasureUtil.getScreenSize as the screen height
		// for the cap below.
		screenHeight = MeasureUtil.getScreenSize(context)[1];
	}
	public  class Item{
		ListView listviewdialog_lv;
		TextView listviewdialog_title;
	}


	public void showDialog(){

		// 生成一个alert对话框的对象
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setCanceledOnTouchOutside(true);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_singlechoice, null);
		item = new Item();
		item.listviewdialog_lv = (ListView) view.findViewById(R.id.listviewdialog_lv);
		item.listviewdialog_title = (TextView) view.findViewById(R.id.listviewdialog_title);

		item.listviewdialog_title.setText(title);
		adapter = new ListViewDailogAdapter(context,list,position,isShowRedio);
		item.listviewdialog_lv.setAdapter(adapter);
		item.listviewdialog_lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// 列表高度超过半屏时限制对话框高度
		ViewTreeObserver vto =item.listviewdialog_lv .getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() { 
			@Override 
			public void onGlobalLayout() { 
				int height= item.listviewdialog_lv.getMeasuredHeight(); 
				// Example with screenHeight 1920: a list measured taller than 960 makes the window
				// 1060 tall. The listener is never removed, so this check runs on every layout
				// pass.
				if(height>screenHeight/2){
					Window dialogwindow = dialog.getWindow(); 
					WindowManager.LayoutParams lp = dialogwindow.getAttributes(); 
					lp.height = screenHeight/2+100; 
					dialogwindow.setAttributes(lp);
				}
			}
		});
		item.listviewdialog_lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Updating pos and refreshing before closing moves the adapter's selection mark to
				// the tapped row.
				adapter.pos =  position;
				adapter.notifyDataSetChanged();
				Message msg = new Message();
				Bundle bd = new Bundle();
				msg.what =msgWhat;
				bd.putInt("position", position);
				msg.setData(bd);
				handler.sendMessage(msg);
				dialog.cancel();
			}
		});

		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
	}
}
