/*
 * Shows recently updated notes in a grid and lets a long press rename, move, copy, delete or
 * browse the files of the chosen note. A long press stores the note's title, id and notebook id in
 * fields, and every later step reads them. Each step is a dialog that posts a message code back to
 * the shared handler: 41 is the menu choice, 61 and 62 are the picked notebook, and 12, 13, 14 and
 * 21 confirm delete, move, copy and rename. Writes go through the content provider and are logged
 * with UserLogHelper.
 */
package com.solvatro.iznote.action;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvatro.iznote.R;
import com.solvatro.iznote.adapter.GvNoteinfoAdapter;
import com.solvatro.iznote.dialog.EditTextDialog;
import com.solvatro.iznote.dialog.EditTextDialog.EditTextDialogListener;
import com.solvatro.iznote.dialog.FileListDialog;
import com.solvatro.iznote.dialog.ListByCursorAdapterDialog;
import com.solvatro.iznote.dialog.ListDialog;
import com.solvatro.iznote.dialog.TextViewDialog;
import com.solvatro.iznote.entity.Attachment;
import com.solvatro.iznote.iosimpl.UserLogHelper;
import com.solvatro.iznote.iosimpl.UserLogHelper.Action;
import com.solvatro.iznote.iosimpl.UserLogHelper.Model;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.DBUtil;
import com.solvatro.iznote.util.DateUtil;
import com.solvatro.iznote.util.FileUtil;
import com.solvatro.iznote.util.StaticUtil;

import ejava.util.UUID;

import java.io.File;
import java.util.List;

public class HistoryListActivity extends BaseActivity implements
		OnItemClickListener, OnItemLongClickListener,
		EditTextDialogListener {

	private GridView gv_noteinfo;
	private GvNoteinfoAdapter gvAdapter;
	private TextView tv_showmsg;
	/**
	 * Backs the grid adapter; grid positions map directly to rows of this cursor.
	 */
	private Cursor cursor;
	/**
	 * Notebooks other than the note's own, queried when a move or copy starts and read again when
	 * it is confirmed.
	 */
	private Cursor filterCursor;
	/**
	 * Title, id and notebook id of the long-pressed note, read by every later dialog step.
	 */
	private String noteTitle;
	private String noteID;
	private String noteBookID;
	/**
	 * Path of the note's own folder under NOTE_BASE_DIR, which holds its attachment files.
	 */
	private String notePath;
	private File noteFile;
	/**
	 * Row in filterCursor chosen in the notebook dialog (codes 61/62); it stays -1 until a
	 * notebook is picked.
	 */
	private int pos = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historylist);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		init();
		setListener();
		getDate();
	}

	private void init() {
		tv_showmsg = (TextView) findViewById(R.id.tv_showmsg);
		gv_noteinfo = (GridView) findViewById(R.id.gv_noteinfo);
	}

	private void setListener() {
		gv_noteinfo.setOnItemClickListener(this);
		gv_noteinfo.setOnItemLongClickListener(this);
	}

	/**
	 * Hands "0" and "6" as selection arguments to the limit URI, sorted newest updatetime first.
	 * The empty-message view is shown only when the provider returns a null cursor, not when the
	 * cursor is empty.
	 */
	private void getDate() {
		cursor = getContentResolver().query(
				IZNoteProvide.QUERY_NOTE_BYLIMIT_URI, null, null,
				new String[] { String.valueOf(0), "6" }, "updatetime desc");
		if (cursor != null) {
			tv_showmsg.setVisibility(View.GONE);
			gv_noteinfo.setVisibility(View.VISIBLE);
			gvAdapter = new GvNoteinfoAdapter(this, cursor);
			gv_noteinfo.setAdapter(gvAdapter);
		} else {
			tv_showmsg.setVisibility(View.VISIBLE);
			gv_noteinfo.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			flag = true;
			break;
		default:
			flag = super.onOptionsItemSelected(item);
			break;
		}
		return flag;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter is built on the same cursor, so the clicked position is also the row index.
		cursor.moveToPosition(position);
		Intent intent = new Intent(this, NoteInfoActivity.class);
		intent.putExtra("notebookId",
				cursor.getString(cursor.getColumnIndex("bookid")));
		intent.putExtra("noteID",
				cursor.getString(cursor.getColumnIndex("_id")));
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Saves the note's details before showing the menu, because the dialog replies only with a
		// position and the handler reads these fields.
		cursor.moveToPosition(position);
		noteTitle = cursor
				.getString(cursor.getColumnIndex("title"));
		noteID = cursor.getString(cursor.getColumnIndex("_id"));
		noteBookID = cursor.getString(cursor.getColumnIndex("bookid"));
		String[] list = getResources().getStringArray(R.array.strArrayNoteInfos);
		ListDialog listDialog = new ListDialog(this, noteTitle, list, handler);
		listDialog.showDialog();
		return true;
	}

	/**
	 * Chains dialogs by message code. For example, "Move" sends 41 with position 1, which opens a
	 * notebook list that replies with 61. That stores pos and asks for confirmation, which replies
	 * with 13 and performs the update.
	 */
	MyHandler handler = new MyHandler(this) {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case 41:
				int position = bundle.getInt("position");
				switch (position) {
				case 0:
					EditTextDialog etDialog = new EditTextDialog(
							HistoryListActivity.this,// 当前activity
							getString(R.string.tips),// 对话框title
							noteTitle,// 初始信息
							false, false, 21, handler);
					etDialog.addEditTextDialogListener(HistoryListActivity.this);
					etDialog.showDialog();
					break;
				case 1:
					filterCursor = getContentResolver().query(
							IZNoteProvide.QUERY_NOTEBOOK_URI, null, "bookid!=?",
							new String[] { noteBookID }, null);
					ListByCursorAdapterDialog cutToDialog = new ListByCursorAdapterDialog(
							HistoryListActivity.this, noteTitle, filterCursor, 61,
							handler);
					cutToDialog.showDialog();
					break;
				case 2:
					filterCursor = getContentResolver().query(
							IZNoteProvide.QUERY_NOTEBOOK_URI, null, "bookid!=?",
							new String[] { noteBookID }, null);
					ListByCursorAdapterDialog copyToDialog = new ListByCursorAdapterDialog(
							HistoryListActivity.this, noteTitle, filterCursor, 62,
							handler);
					copyToDialog.showDialog();
					break;
				case 3:
					TextViewDialog delDialog = new TextViewDialog(
							HistoryListActivity.this, getString(R.string.tips),
							getString(R.string.delete_content), 12, handler);
					delDialog.showDialog();
					break;
				case 4:
					initFileDate();
					break;
				}
				break;
			// Removes the note row, then its attachment rows, then its folder on disk, so no
			// attachment rows are left for a deleted note. Both note URIs are notified so the grid
			// and the notebook lists reload.
			case 12:
				/* 使用ulh 记录已删除的id */
				UserLogHelper ulh = UserLogHelper.getInstance();
				ulh.delLog(HistoryListActivity.this, noteID, null);
				
				/* 使用ulh 记录已删除行为 */
				ulh.addLog(HistoryListActivity.this, Action.del, Model.note,
						noteID);
				
				// 删除记录
				getContentResolver().delete(IZNoteProvide.DELETE_NOTE_URI,
						"noteid=?", new String[] { noteID });
				// 删除附件列表记录
				getContentResolver().delete(
						IZNoteProvide.DELETE_ATTACHMENT_URI, "noteid=?",
						new String[] { noteID });
				// 删除附件
				FileUtil.deleteDirectory(StaticUtil.NOTE_BASE_DIR
						+ File.separator + noteID);
				// 刷新主页数据
				getContentResolver().notifyChange(
						IZNoteProvide.QUERY_NOTE_BYLIMIT_URI, null);
				// 刷新笔记本列表
				getContentResolver().notifyChange(
						IZNoteProvide.QUERY_NOTE_URI, null);
				break;

			case 13:
				if (filterCursor != null) {
					// Uses the row chosen under code 61. The move changes only the note's bookid
					// and keeps its noteid, so its folder on disk stays valid.
					filterCursor.moveToPosition(pos);
					String bkid = filterCursor.getString(filterCursor
							.getColumnIndex("bookid"));
					/* 使用ulh 记录已删除行为 */
					UserLogHelper.getInstance().addLog(HistoryListActivity.this , Action.del ,
							Model.note , noteID);
					
					ContentValues values = new ContentValues();
					values.put("bookid", bkid);
					// 更新移动后的笔记本ID
					getContentResolver().update(
							IZNoteProvide.UPDATE_NOTE_URI, values, "noteid=?",
							new String[] { noteID });
					// 刷新笔记本列表
					getContentResolver().notifyChange(
							IZNoteProvide.QUERY_NOTE_URI, null);
					getContentResolver().notifyChange(
							IZNoteProvide.QUERY_NOTE_BYLIMIT_URI, null);
					Toast.makeText(HistoryListActivity.this, "移动成功",
							Toast.LENGTH_SHORT).show();
					/* 使用ulh 记录新增的id */
					UserLogHelper.getInstance().addLog(HistoryListActivity.this ,
							Action.add , Model.note ,
							noteID, bkid);
				}
				break;
			case 14:
				if (filterCursor != null) {
					filterCursor.moveToPosition(pos);
					// Copies by reloading the full source row, then overriding noteid with a fresh
					// UUID and bookid with the target book. If the source note is no longer found,
					// nothing is copied.
					Cursor myCursor = getContentResolver().query(
							IZNoteProvide.QUERY_NOTE_URI, null, "noteid=?",
							new String[] { noteID }, null);
					if (myCursor != null && myCursor.moveToNext()) {
						String id = UUID.randomUUID().toSimpleString();
						String bkid = filterCursor.getString(filterCursor
								.getColumnIndex("bookid"));
						ContentValues values = DBUtil.cursor2ContentValues(
								myCursor, false, "_id");
						values.put("noteid", id);
						values.put("bookid", bkid);
						// 插入复制后的笔记记录
						getContentResolver().insert(
								IZNoteProvide.INSERT_NOTE_URI, values);
						// 刷新笔记本列表
						getContentResolver().notifyChange(
								IZNoteProvide.QUERY_NOTE_URI, null);
						getContentResolver().notifyChange(
								IZNoteProvide.QUERY_NOTE_BYLIMIT_URI, null);
						// 查询该笔记下的附件
						myCursor = getContentResolver().query(
								IZNoteProvide.QUERY_ATTACHMENT_URI, null,
								"noteid=?", new String[] { noteID }, null);
						List<Attachment> list = null;
						// Leaves list null when there are no attachments, so the loop is skipped,
						// but the folder copy still runs.
						if (myCursor != null && myCursor.getCount() > 0) {
							list = DBUtil.cursor2List(Attachment.class,
									myCursor);
						}
						if (myCursor != null) {
							myCursor.close();
						}
						if (list != null) {
							for (Attachment att : list) {
								// Each attachment gets its own new id and points at the new note,
								// so the two notes share no attachment rows.
								att.setAttachid(UUID.randomUUID()
										.toSimpleString());
								att.setNoteid(id);
								ContentValues attachmentValues = DBUtil
										.obj2ContentValue(att);
								getContentResolver()
										.insert(IZNoteProvide.INSERT_ATTACHMENT_URI,
												attachmentValues);
							}
						}
						// Duplicates the folder under the new id, matching the per-note folder
						// layout used by delete and file listing.
						FileUtil.copyDirectiory(StaticUtil.NOTE_BASE_DIR
								+ File.separator + noteID,
								StaticUtil.NOTE_BASE_DIR + File.separator + id);
						Toast.makeText(HistoryListActivity.this, "复制成功",
								Toast.LENGTH_SHORT).show();
						/* 使用ulh 记录新增的id */
						UserLogHelper.getInstance().addLog(HistoryListActivity.this ,
								Action.add , Model.note ,
								id, bkid);
					}
				}
				break;
			case 21:
				// Sets a new updatetime along with the title, so the renamed note moves to the
				// front of the updatetime-desc grid once it is notified.
				String title = bundle.getString("content");
				ContentValues values = new ContentValues();
				values.put("title", title);
				values.put("updatetime",
						DateUtil.getCurrentDate());
				getContentResolver().update(IZNoteProvide.UPDATE_NOTE_URI,
						values, "noteid=?", new String[] { noteID });
				getContentResolver().notifyChange(
						IZNoteProvide.QUERY_NOTE_BYLIMIT_URI, null);
				/* 使用ulh 记录修改行为 */
				UserLogHelper.getInstance().addLog(HistoryListActivity.this ,
						Action.upd , Model.note ,
						noteID);
				break;
			case 61:
				// Keeps the chosen row for the confirmation step, since the confirm message (13 or
				// 14) carries no position of its own.
				pos = bundle.getInt("position");
				TextViewDialog moveDialog = new TextViewDialog(
						HistoryListActivity.this, getString(R.string.moveTo),
						getString(R.string.moveToContent), 13, handler);
				moveDialog.showDialog();
				break;
			case 62:
				pos = bundle.getInt("position");
				TextViewDialog copyDialog = new TextViewDialog(
						HistoryListActivity.this, getString(R.string.copyTo),
						getString(R.string.copyToContent), 14, handler);
				copyDialog.showDialog();
				break;
			}
		}
	};

	private void initFileDate() {
		notePath = StaticUtil.NOTE_BASE_DIR + File.separator + noteID;
		noteFile = new File(notePath);
		// listFiles gives null when the folder is missing or is not a directory. The header shows
		// the title followed by the folder's formatted total size.
		File[] files = noteFile.listFiles();
		files = FileUtil.sort(files);
		FileListDialog dialog = new FileListDialog(HistoryListActivity.this, noteTitle
				+ ":" + FileUtil.formatFileSize(FileUtil.getFileSize(noteFile)),
				files);
		dialog.showDialog();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the last filterCursor is open at this point; each move or copy replaces the field.
		if (cursor != null) {
			cursor.close();
		}
		if (filterCursor != null) {
			filterCursor.close();
		}
	}

	@Override
	public String onFinishCheck(String content) {
		if (TextUtils.isEmpty(content)) {
			return "请输入笔记名称";
		} else {
			Cursor cursor = null;
			try {
				cursor =getContentResolver().query(IZNoteProvide.QUERY_NOTE_URI, null,
						"title=?", new String[] { content }, null);
				if (cursor != null && cursor.getCount() > 0) {
					return getString(R.string.add_note_error);
				} else {
					return null;
				}
			} catch (Exception e) {
				
			}finally{
				if(cursor!=null){
					cursor.close();
				}
			}
			return null;
			
		}
	}

}
