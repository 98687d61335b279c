/*
 * Offers three share targets in a titled list dialog and reports the choice to the handler as an
 * empty message.
 */
package com.solvatro.iznote.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * 笔记分享方式：1 分享给好友，2 微信朋友圈，3 微信好友；选中的方式作为 what 发给handler
 */
public class NoteShareDialog {
	private static final String[] TARGETS = { "分享给好友", "分享到微信朋友圈", "分享给微信好友" };
	private Context context;
	private Handler handler;
	private String title;

	public NoteShareDialog(Context context, Handler handler, String title) {
		this.context = context;
		this.handler = handler;
		this.title = title;
	}

	public void showDialog() {
		new AlertDialog.Builder(context).setTitle(title)
				.setItems(TARGETS, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is 0-based, so adding 1 gives what 1 for a friend, 2 for WeChat
						// Moments and 3 for a WeChat friend, in the order of TARGETS.
						handler.sendEmptyMessage(which + 1);
					}
				}).show();
	}
}
