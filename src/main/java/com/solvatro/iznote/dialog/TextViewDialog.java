/*
 * Shows a message dialog built from the dialog_textview layout, with a title, body text, cancel
 * and confirm buttons and an optional "don't remind again" checkbox row. A constructor stores the
 * texts, the Handler and the display flags, and a listener can be attached before or after
 * showing. showDialog then inflates the layout, applies the flags and shows it. Confirm posts a
 * Message carrying the stored what code to the Handler and closes the dialog, while cancel only
 * closes it.
 */
package com.solvatro.iznote.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvatro.iznote.R;

public class TextViewDialog {
	private Item item;
	private Context context;
	private String title;
	private String content;
	private boolean isCheck = false;
	private boolean isHide = false;
	private boolean isshowcancel = true;
	private Handler handler;
	private TextViewDialogListener mListener;
	/**
	 * Message code sent on confirm; it stays 11 unless the five-argument constructor overwrites
	 * it.
	 */
	private int msgWhat = 11;

	public TextViewDialog(Context context, String title,
			String content, int msgWhat, Handler handler) {
		this.context = context;
		this.content = content;
		this.title = title;
		this.msgWhat = msgWhat;
		this.handler = handler;
	}

	/**
	 * Keeps the field defaults: confirm sends what 11, the checkbox row is hidden, and both
	 * buttons show.
	 */
	public TextViewDialog(Context context, String title,
			String content, Handler handler) {
		this.context = context;
		this.content = content;
		this.title = title;
		this.handler = handler;
	}

	/**
	 * isHide hides both buttons and blocks closing by back key or outside touch; isshowcancel
	 * false hides only the cancel button.
	 */
	public TextViewDialog(Context context, String title,
			String content, Handler handler, boolean isCheck,
			boolean isHide,boolean isshowcancel) {
		this.context = context;
		this.content = content;
		this.title = title;
		this.handler = handler;
		this.isCheck = isCheck;
		this.isHide = isHide;
		this.isshowcancel = isshowcancel;
	}

	/**
	 * Only one listener is kept, and a later call replaces it. The field is read when the checkbox
	 * is clicked, so a listener attached after showDialog still receives clicks.
	 */
	public void addTextViewDialogListener(
			TextViewDialogListener textViewDialogListener) {
		mListener = textViewDialogListener;
	}

	public void showDialog() {
		final AlertDialog alert = new AlertDialog.Builder(context).create();
		// A fresh Item is made on each call, so the field holds only the views of the most recent
		// dialog.
		item = new Item();
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_textview, null);

		item.textviewdialog_title = (TextView) view
				.findViewById(R.id.textviewdialog_title);// 标题
		item.textviewdialog_content = (TextView) view
				.findViewById(R.id.textviewdialog_content);// 内容
		item.textviewdialog_quxiao = (TextView) view
				.findViewById(R.id.textviewdialog_quxiao);// 取消按钮
		item.textviewdialog_queding = (TextView) view
				.findViewById(R.id.textviewdialog_queding);// 确定按钮

		item.ll_notixiang = (LinearLayout) view
				.findViewById(R.id.ll_notixiang);// 提醒线性布局
		item.cb_notixing = (CheckBox) view.findViewById(R.id.cb_notixing);// 不再提醒选框

		item.textviewdialog_title.setText(title);
		item.textviewdialog_content.setText(content);

		// 不显示取消和确定按钮
		if (isHide) {
			item.textviewdialog_quxiao.setVisibility(View.GONE);
			item.textviewdialog_queding.setVisibility(View.GONE);
			// With both buttons gone and cancelling disabled, neither a tap outside nor the back
			// key closes this dialog.
			alert.setCanceledOnTouchOutside(false);
			alert.setCancelable(false);
		}

		// 是否有不再提醒功能
		if (isCheck) {
			item.ll_notixiang.setVisibility(View.VISIBLE);
			item.cb_notixing
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The checkbox has already toggled when onClick runs, so isChecked
							// gives the new state; the String returned by onCheck is not used.
							CheckBox cb = (CheckBox) v;
							if (mListener != null) {
								mListener
										.onCheck(cb.isChecked());
							}
						}
					});
		} else {
			item.ll_notixiang.setVisibility(View.GONE);
		}

		// 取消按钮
		item.textviewdialog_quxiao
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alert.cancel();
					}
				});

		// 确定按钮
		item.textviewdialog_queding
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With a null Handler, confirm just closes the dialog without posting
						// anything.
						if (handler != null) {
							Message msg = new Message();
							msg.what = msgWhat;
							handler.sendMessage(msg);
						}
						alert.cancel();
					}
				});

		// 没有取消按钮
		if (!isshowcancel) {
			// This runs after the listeners are set. The button is only ever set GONE, so once
			// isHide has hidden it, it stays hidden.
			item.textviewdialog_quxiao.setVisibility(View.GONE);
		}

		alert.setView(view, 0, 0, 0, 0);
		alert.show();
	}

	public class Item {
		TextView textviewdialog_title;// 标题
		TextView textviewdialog_content;// 内容
		TextView textviewdialog_quxiao;// 取消
		TextView textviewdialog_queding;// 确定

		LinearLayout ll_notixiang; // 提醒
		CheckBox cb_notixing;// 是否不在提醒的选项
	}

	/**
	 * 点击不再提醒事件封装接口
	 */
	public interface TextViewDialogListener {
		String onCheck(boolean checked);
	}
}
