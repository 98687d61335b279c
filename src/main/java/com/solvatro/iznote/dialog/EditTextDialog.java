/*
 * Asks for one line of text in a titled dialog and hands the trimmed result to a Handler. The
 * caller may register an EditTextDialogListener before the confirm tap. On confirm, its
 * onFinishCheck verdict decides whether the text is rejected on the field or accepted. Accepted
 * text is sent as a Message with the constructor's msgWhat and the text under the key "content",
 * and the dialog closes.
 */
package com.solvatro.iznote.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solvatro.iznote.R;

public class EditTextDialog {
	private Context context;
	private String title;
	private String content;
	
	private Item item; 
	private boolean ishint;//是否显示灰色提示字符
	private boolean showTips=false;//是否显示提示图标
	private int msgWhat = 21;//保存后传递的事件标记
	private EditTextDialogListener mListener;
	private Handler handler;
	public class Item{
		EditText edittextdialog_content;
		TextView edittextdialog_title;
		TextView edittextdialog_quxiao;
		TextView edittextdialog_queding;
		TextView iv_showdanwei;
	}

	
	/**
	 * content is either the initial text or, when ishint is true, grey hint text; msgWhat becomes
	 * the what of the result Message.
	 */
	public EditTextDialog(Context context,String title,String content,boolean ishint,boolean showTips,int msgWhat,Handler handler){
		this.context=context;
		this.title=title;
		this.content=content;
		this.ishint=ishint;
		this.showTips=showTips;
		this.msgWhat=msgWhat;
		this.handler=handler;
	}
	//输入检查的回调，类似于自定义Listener
	public interface EditTextDialogListener { 
		public String onFinishCheck(String text); 
	}
	//传入对话框的监听事件，在对话框中调用onFinishCheck方法
	public void addEditTextDialogListener(EditTextDialogListener editTextDialogListener){
		this.mListener=editTextDialogListener;
	}
	public void showDialog(){
		final AlertDialog alert=new AlertDialog.Builder(context).create();
		item=new Item();
		View view =LayoutInflater.from(context).inflate(R.layout.dialog_edittext, null);
		item.edittextdialog_content=(EditText)view.findViewById(R.id.edittextdialog_content);
		item.edittextdialog_title=(TextView)view.findViewById(R.id.edittextdialog_title);
		item.edittextdialog_quxiao=(TextView)view.findViewById(R.id.edittextdialog_quxiao);
		item.edittextdialog_queding=(TextView)view.findViewById(R.id.edittextdialog_queding);
		item.iv_showdanwei=(TextView)view.findViewById(R.id.iv_showdanwei);
		//如果要显示提示，显示提示符号
		if(showTips){
			item.iv_showdanwei.setVisibility(View.VISIBLE);
		}
		
		item.edittextdialog_title.setText(title);

		if(ishint){
			item.edittextdialog_content.setHint(content);	
		}else{
			item.edittextdialog_content.setText(content);	
		}
		// Puts the cursor after any preset text; in hint mode the field is empty, so the cursor
		// sits at 0.
		item.edittextdialog_content.setSelection(item.edittextdialog_content.getText().toString().length());
		
		item.edittextdialog_quxiao.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alert.cancel();				
			}
		});
		item.edittextdialog_queding.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Trimmed, so input "  12 " is checked and sent as "12"; whitespace-only input is
				// sent as an empty string unless the listener rejects it.
				String contentstr=item.edittextdialog_content.getText().toString().trim();
				String error="";
				// With no listener, error stays "" and any input is accepted. A non-empty result
				// is shown on the field and keeps the dialog open; null or "" accepts the input.
				if(mListener!=null){
					error=mListener.onFinishCheck(item.edittextdialog_content.getText().toString().trim());
				}
				if(error!=null && !error.equals("")){
					item.edittextdialog_content.setError(error);
				}else{
					Message msg=new Message();
					msg.what=msgWhat;
					Bundle bd=new Bundle();
					bd.putString("content", contentstr);
					msg.setData(bd);
					handler.sendMessage(msg);	
					alert.cancel();
				}	
			}
		});
		alert.setView(view, 0, 0, 0, 0);
		alert.show();

	}
}
