/*
 * Combines a text field with a pick list that can be shown or hidden. Tapping a row copies that
 * string into the field and marks the row selected in InnerListAdapter, and the image button
 * toggles the list. On confirm, the trimmed text is checked by an optional OnSureClickListener. It
 * is then sent to the Handler with the last picked row index under "pos" and the text under
 * "content". The pos field is shared between the row-click and confirm handlers, so only a pick
 * made before confirm is reported.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.adapter.InnerListAdapter;

public class EditTextHaveListDialog {
	private Context context;
	private String title;
	private String content;
	private String[] list;
	private Item item; 
	private boolean isHint;
	private InnerListAdapter adapter;
	private Handler handler;
	private OnSureClickListener mListener;
	
	/**
	 * Stays -1 until a row is picked; editing the field afterwards does not reset it, so pos and
	 * content can disagree.
	 */
	private int pos=-1;
	private int msgWhat = 51;
	
	public class Item{
		EditText edittextdialog_content;
		TextView edittextdialog_title;
		TextView edittextdialog_quxiao;
		TextView edittextdialog_queding;
		ImageView ivShowlist;
		ListView lvShowList;
	}
	//确定时的输入检查回调，类似于自定义Listener
	public interface OnSureClickListener { 
		/**
		 * Returns an error text to show on the field, or null or "" to accept.
		 */
		public String onFinish(String text); 
	}
	public EditTextHaveListDialog(Context context,String title,String content, String[] list, boolean isHint,int msgWhat,Handler handler){
		this.context=context;
		this.content=content;
		this.title=title;
		this.handler=handler;
		this.list=list;
		this.isHint=isHint;
		this.msgWhat=msgWhat;
	}
	/**
	 * Same as the other constructor, but msgWhat keeps its default, so the result Message uses
	 * what 51.
	 */
	public EditTextHaveListDialog(Context context,String title,String content, String[] list, boolean isHint,Handler handler){
		this.context=context;
		this.content=content;
		this.title=title;
		this.handler=handler;
		this.list=list;
		this.isHint=isHint;
	}
	//传入对话框的监听事件，在对话框中调用onFinish方法
	public void addOnSureClickListener(OnSureClickListener sureClickListener){
		this.mListener=sureClickListener;
	}
	public void showDialog(){
		final AlertDialog alert=new AlertDialog.Builder(context).create();
		item=new Item();
		View view =LayoutInflater.from(context).inflate(R.layout.dialog_edittexthavelist, null);
		item.edittextdialog_content=(EditText)view.findViewById(R.id.edittextdialog_content);
		item.edittextdialog_title=(TextView)view.findViewById(R.id.edittextdialog_title);
		item.edittextdialog_quxiao=(TextView)view.findViewById(R.id.edittextdialog_quxiao);
		item.edittextdialog_queding=(TextView)view.findViewById(R.id.edittextdialog_queding);
					
		item.ivShowlist=(ImageView)view.findViewById(R.id.iv_showlist);
		item.lvShowList=(ListView)view.findViewById(R.id.lv_showlist);
		adapter=new InnerListAdapter(list, context);
		item.lvShowList.setAdapter(adapter);
		
		item.edittextdialog_title.setText(title);
		if(isHint){
			item.edittextdialog_content.setHint(content);	
		}else{
			item.edittextdialog_content.setText(content);	
		}
	
		
		item.edittextdialog_quxiao.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alert.cancel();				
			}
		});
		item.edittextdialog_queding.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// With preset text (not hint), an unchanged text just closes, calling neither the
				// listener nor the handler. content must be non-null here.
				if(!isHint && content.equals(item.edittextdialog_content.getText().toString().trim())){
					alert.cancel();
				}else{
					// A new text is validated the same way EditTextDialog does.
					String error="";
					if(mListener!=null){
						error=mListener.onFinish(item.edittextdialog_content.getText().toString().trim());
					}
					if(error!=null && !error.equals("")){
						item.edittextdialog_content.setError(error);
					}else{
						Message msg=new Message();
						Bundle bd=new Bundle();
						// -1 means no row was picked while this dialog was open.
						bd.putInt("pos", pos);
						bd.putString("content", item.edittextdialog_content.getText().toString().trim());
						msg.setData(bd);
						msg.what=msgWhat;
						handler.sendMessage(msg);	
						alert.cancel();
					}	
				}
			}
		});
		item.ivShowlist.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any state other than GONE counts as shown, so the first tap hides the list
				// unless the layout starts it as GONE.
				if(item.lvShowList.getVisibility() == View.GONE){
					item.lvShowList.setVisibility(View.VISIBLE);
				}else{
					item.lvShowList.setVisibility(View.GONE);
				}
					
			}
		});
		item.lvShowList.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Example: tapping row 2 sets the field to list[2] and pos to 2;
				// notifyDataSetInvalidated makes the list redraw so the adapter's new selection
				// shows.
				item.edittextdialog_content.setText(list[position]);
				adapter.setSelectItem(position);
				adapter.notifyDataSetInvalidated();
				pos=position;
			}
			
		});
		alert.setView(view, 0, 0, 0, 0);
		alert.show();
		
	}
}
