/*
 * Lists the reminders of one note in a dialog and lets each one be deleted or edited. The
 * constructor queries the notice provider for rows whose noteid matches and keeps the cursor.
 * onCreate shows either a list bound to that cursor through MyAdapter or a "no reminders" layout,
 * and dismiss closes the cursor. Deleting or editing a row changes the provider and then requeries
 * the same cursor, so the list refreshes in place.
 */
package com.solvatro.iznote.dialog;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.provide.IZNoteProvide;

public class ViewReminderDialog extends Dialog {
	private Context ctx;
	private ListAdapter adapter;
	private ListView listView;
	private Cursor c;
	private String noteID;

	/**
	 * The query runs here, before onCreate, so the row count is already known when the layout is
	 * chosen.
	 */
	public ViewReminderDialog(Context context, String noteid) {
		super(context);
		this.ctx = context;
		this.noteID = noteid;
		// 查询该笔记的所有提醒
		c = ctx.getContentResolver().query(IZNoteProvide.QUERY_NOTICE_URI,
				null, "noteid = ? ", new String[] { noteid }, null);
	}

	@TargetApi(17)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("查看提醒");
		// The layout is chosen only once. If later deletes empty the cursor, the list simply shows
		// no rows and does not switch to the empty layout.
		if (c != null && c.getCount() != 0) {
			setContentView(R.layout.dialog_reminder);
			listView = (ListView) findViewById(R.id.list);
			// 绑定游标
			adapter = new MyAdapter(ctx, c);
			listView.setAdapter(adapter);
		} else {
			// 如果没有查询到结果就显示无提醒布局
			setContentView(R.layout.dialog_noreminder);
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// The cursor is closed only here, after the dialog is gone, because the adapter reads it
		// while the dialog is shown.
		if (c != null)
			// 关闭游标
			c.close();
	}

	public class MyAdapter extends CursorAdapter {

		public MyAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View v, final Context context, final Cursor c) {
			// 显示
			TextView content = (TextView) v.findViewById(R.id.reminder_name);
			content.setText(c.getString(c.getColumnIndex("content")));

			// 删除
			TextView del = (TextView) v.findViewById(R.id.reminder_delete);
			// The id is read while the cursor sits on this row and captured as final, so the click
			// handlers below act on this row even after the cursor has moved on.
			final String noticeID = c.getString(c.getColumnIndex("noticeid"));
			del.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(ctx)
							.setTitle("删除")
							.setMessage("确定删除?")
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									})
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											ContentResolver cr = context
													.getContentResolver();
											// Deletes the notice with this id; the requery that
											// follows reloads the cursor so the row disappears
											// from the list.
											cr.delete(IZNoteProvide.DELETE_NOTICE_URI,
													"noticeid = ? ",
													new String[] { noticeID });
											// 刷新游标，重新获取数据
											c.requery();
										}
									}).show();

				}
			});

			// 编辑
			TextView edit = (TextView) v.findViewById(R.id.reminder_rename);
			edit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 显示编辑提醒对话框，关闭后重新获取数据
					AlertDialog ad = new ReminderDialog("编辑提醒", ctx, noticeID,
							noteID).showDialog();
					// Requerying on every dismiss refreshes the list after the edit dialog closes,
					// however it was closed.
					ad.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							// 编辑完成之后刷新
							c.requery();
						}
					});
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The row is inflated without a parent; its text and click handlers are filled in
			// later by bindView.
			return LayoutInflater.from(context).inflate(
					R.layout.draw_reminder_item, null);
		}

	}
}
