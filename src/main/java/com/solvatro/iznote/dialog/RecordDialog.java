/*
 * Wraps an AudioRecordView in a dialog whose two buttons report back to the handler with what
 * StaticUtil.AUDIO_RECORD and a Bundle. "完成" stops the recorder and sends type "1" with the
 * recorded file name. "隐藏" only closes the dialog, leaving recording running, and sends type "2"
 * with a null name. Both buttons clear isshowing, but showDialog does not set it true.
 */
package com.solvatro.iznote.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.solvatro.iznote.util.StaticUtil;
import com.solvatro.iznote.view.AudioRecordView;

/**
 * 录音对话框：显示录音界面。“完成”停止录音并发送 what=40 {type "1", audioname}；
 * “隐藏”关闭对话框、继续录音并发送 what=40 {type "2"}
 */
public class RecordDialog {
	public AlertDialog alert;
	public boolean isshowing = false;
	private Handler handler;
	private AudioRecordView recordView;

	public RecordDialog(Context context, String title, Handler handler,
			AudioRecordView recordView, DialogInterface.OnKeyListener keyListener) {
		this.handler = handler;
		this.recordView = recordView;
		alert = new AlertDialog.Builder(context).setTitle(title).setView(recordView)
				.setPositiveButton("完成", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// stopRecorder(true) runs before the message is built, so the handler
						// hears of completion only after recording has stopped.
						RecordDialog.this.recordView.stopRecorder(true);
						setIsshowing(false);
						sendMessage("1", RecordDialog.this.recordView.getAudioName());
					}
				}).setNegativeButton("隐藏", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setIsshowing(false);
						sendMessage("2", null);
					}
				}).setOnKeyListener(keyListener).create();
		// An outside touch cannot close the dialog. The back key is handled by the keyListener
		// passed in.
		alert.setCanceledOnTouchOutside(false);
	}

	private void sendMessage(String type, String audioname) {
		// obtainMessage sets both the target and what, so the message goes back to this same
		// handler.
		Message msg = handler.obtainMessage(StaticUtil.AUDIO_RECORD);
		Bundle bd = new Bundle();
		bd.putString("type", type);
		bd.putString("audioname", audioname);
		msg.setData(bd);
		handler.sendMessage(msg);
	}

	public void showDialog() {
		alert.show();
	}

	public boolean isIsshowing() {
		return isshowing;
	}

	public void setIsshowing(boolean isshowing) {
		this.isshowing = isshowing;
	}
}
