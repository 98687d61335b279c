/*
 * Shows a yes/no message built from the textviewdialog layout and reports the choice to a Handler:
 * cancel posts a Message with what 0, confirm posts what 1, and both then close the dialog. The
 * constructor chosen fixes the title, text, Handler and flags. showDialog inflates the layout,
 * hides buttons according to those flags and shows it. An optional "don't remind again" checkbox
 * row reports each click through the listener added with addOnSelectClickListener.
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

public class TextViewYesNoDialog {
	private Item item;
	private Context context;
	private String title;
	private String content;
	private boolean isCheck;
	private boolean isHide = false;
	private boolean isshowcancel = true;
	private Handler handler;
	private OnSelectClickListener mListener;

	/**
	 * 只有是否//不填写，内容和标题，以及取消，确定按钮的对话框（必须实现addOnSelectClickListener接口）
	 * 
	 * @param context
	 * @param title
	 * @param content
	 * @param isshowcancel
	 *            true：显示取消按钮 false：不显示取消按钮
	 */
	public TextViewYesNoDialog(Context context, String title,
			String content, boolean isshowcancel) {
		this.context = context;
		this.content = content;
		this.title = title;
		this.isCheck = false;
		// With a null Handler, showDialog hides cancel whatever isshowcancel says, and neither
		// button posts a Message. Because isCheck is false, the checkbox row is hidden as well.
		this.handler = null;
		this.isHide = false;
		this.isshowcancel = isshowcancel;
	}

	/**
	 * 只有是否//填写handler，内容和标题，以及取消，确定按钮的对话框
	 * 
	 * @param context
	 * @param title
	 * @param content
	 * @param isCheck
	 *            true：有不提醒选项 false：没有不提醒选项
	 * @param handler
	 *            handler为null：没有取消按钮
	 */
	public TextViewYesNoDialog(Context context, String title,
			String content, boolean isCheck, Handler handler) {
		// isHide and isshowcancel keep their defaults of false and true, so both buttons show
		// whenever the Handler is non-null.
		this.context = context;
		this.content = content;
		this.title = title;
		this.isCheck = isCheck;
		this.handler = handler;
	}

	/**
	 * 只有是否//填写handler以及是否隐藏按钮和点击取消能否退出对话框，内容和标题，以及取消，确定按钮的对话框
	 * 
	 * @param isHide
	 *            true:隐藏按钮 false：不隐藏
	 * @param context
	 * @param title
	 * @param content
	 * @param isCheck
	 *            true：有不提醒选项 false：没有不提醒选项
	 * @param handler
	 *            handler为null：没有取消按钮
	 */
	public TextViewYesNoDialog(Context context, String title,
			String content, boolean isCheck, boolean isHide,
			Handler handler) {
		// isshowcancel stays true here, so cancel is hidden only by a null Handler or by isHide.
		this.context = context;
		this.content = content;
		this.title = title;
		this.isCheck = isCheck;
		this.handler = handler;
		this.isHide = isHide;
	}

	/**
	 * Only one listener is kept, and it is read at click time. It is called only when isCheck is
	 * true, because otherwise no click handler is set on the checkbox.
	 */
	public void addOnSelectClickListener(OnSelectClickListener selectClickListener) {
		mListener = selectClickListener;
	}

	public void showDialog() {
		final AlertDialog alert = new AlertDialog.Builder(context).create();
		item = new Item();
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.textviewdialog, null);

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

		// 不显示取消按钮
		if (handler == null) {
			// This is the first of three rules that hide cancel; the others are isHide and
			// isshowcancel below. None of them sets the button visible again, so any rule that
			// applies wins.
			item.textviewdialog_quxiao.setVisibility(View.GONE);
		}

		// 不显示取消和确定按钮
		if (isHide) {
			item.textviewdialog_quxiao.setVisibility(View.GONE);
			item.textviewdialog_queding.setVisibility(View.GONE);
			alert.setCanceledOnTouchOutside(false);
			// With no buttons and cancelling turned off, neither an outside tap nor the back key
			// closes the dialog.
			alert.setCancelable(false);
		}

		// 是否有不再提醒功能
		if (isCheck) {
			item.ll_notixiang.setVisibility(View.VISIBLE);
			item.cb_notixing
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// isChecked already holds the toggled state here; the String returned
							// by onCheck is ignored.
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
						// what 0 means cancel and what 1 means confirm; a receiving Handler tells
						// the two apart by this code alone.
						if (handler != null) {
							Message msg = new Message();
							msg.what = 0;
							handler.sendMessage(msg);
						}
						alert.cancel();
					}
				});

		// 确定按钮
		item.textviewdialog_queding
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (handler != null) {
							Message msg = new Message();
							msg.what = 1;
							handler.sendMessage(msg);
						}
						alert.cancel();
					}
				});

		// 没有取消按钮
		if (!isshowcancel) {
			item.textviewdialog_quxiao.setVisibility(View.GONE);
		}

		// Zero spacing places the inflated layout inside the dialog without extra padding around
		// it.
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
	public interface OnSelectClickListener {
		String onCheck(boolean checked);
	}
}
