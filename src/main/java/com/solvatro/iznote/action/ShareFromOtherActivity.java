/*
 * Takes text shared from another app, cuts it at the first "http:", and lets the user choose where
 * to put it. A list dialog's choice arrives at the handler as message 41. Position 0 goes straight
 * to a new note in the default system notebook. Position 1 opens a notebook picker (reply 62) and
 * then a note picker (reply 63). The chosen ids, the text and a new-or-existing flag are passed to
 * NoteInfoActivity, and this activity finishes. The notebook and note cursors are kept in fields
 * so onDestroy can close them.
 */
package com.solvatro.iznote.action;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;

import com.solvatro.iznote.R;
import com.solvatro.iznote.dialog.ListByCursorAdapterDialog;
import com.solvatro.iznote.dialog.ListDialog;
import com.solvatro.iznote.iosimpl.SysBookHelper;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.CommonUtil;
import com.solvatro.iznote.util.StaticUtil;

public class ShareFromOtherActivity extends BaseActivity {
	private Cursor noteBookCursor;
	private Cursor noteCursor;
	private String notebookID;
	private String noteID;
	private String shareText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.fragment_pager);
		setActionBar();
		this.getOverflowMenu();
	}

	private void setActionBar() {
		this.getActionBar().setDisplayHomeAsUpEnabled(true);//显示左向图标
		CommonUtil.setActionBarBacground(this,R.drawable.note_bg,
				StaticUtil.DEFAULT_TITLE_BACKGROUND_ALPHA, StaticUtil.DEFAULT_TITLE_BACKGROUND_COLOR);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not just the first, so the chooser dialog is built and shown again
		// each time the activity comes back to the foreground.
		getFromShare();
	}

	private void getFromShare(){
		Intent intent=getIntent();
		String action =intent.getAction();
		String actionType=intent.getType();
		// Only a send intent with a plain-text type is handled; any other intent leaves the screen
		// empty.
		if(Intent.ACTION_SEND.equals(action) && actionType!=null){
			if("text/plain".equals(actionType) || "text/*".equals(actionType)){
				shareText=intent.getStringExtra(Intent.EXTRA_TEXT);
				if(shareText!=null && shareText.indexOf("http:")!=-1){
					shareText=shareText.substring(0,shareText.indexOf("http:"));
				}
				String[] list=getResources().getStringArray(R.array.handler_fromshares);
				ListDialog lvDialog = new ListDialog(ShareFromOtherActivity.this,
						getResources().getString(R.string.shareto_sujiwang),list, handler);
				lvDialog.showDialog();
			}
		}
	}

	BaseActivity.MyHandler handler = new BaseActivity.MyHandler(this) {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// 41 is the reply code the list dialog uses here. Position 0 skips the pickers
			// entirely; position 1 starts the notebook, then note, selection chain.
			case 41:
				int position = msg.getData().getInt("position");
				if (position==0) {
					notebookID = SysBookHelper.getSysBookDefaultId(ShareFromOtherActivity.this);
					noteID = null;
					gotoNoteInfoActivity(true);
				}else if(position==1){
					noteBookCursor = getContentResolver().query(
							IZNoteProvide.QUERY_NOTEBOOK_URI, null, null, null, null);
					ListByCursorAdapterDialog selectNoteBookDialog = new ListByCursorAdapterDialog(
							ShareFromOtherActivity.this, "选择笔记本", noteBookCursor, 62, handler);
					selectNoteBookDialog.showDialog();
				}
				break;
			case 62:
				int pos = msg.getData().getInt("position");
				if (noteBookCursor != null) {
					noteBookCursor.moveToPosition(pos);
					notebookID = noteBookCursor.getString(noteBookCursor
							.getColumnIndex("_id"));
					noteCursor = getContentResolver().query(IZNoteProvide.QUERY_NOTE_URI,
							null, "bookid=?",
							new String[] { notebookID }, null);
					// A notebook with no notes jumps straight to a new note in it (isNew true).
					// Otherwise the user picks a note to add the text to, which replies with 63.
					if(noteCursor != null && noteCursor.getCount() > 0){
						ListByCursorAdapterDialog selectNoteDialog = new ListByCursorAdapterDialog(
								ShareFromOtherActivity.this, "选择笔记", noteCursor, 63, handler);
						selectNoteDialog.showDialog();
					}else{
						noteID = null;
						gotoNoteInfoActivity(true);
					}
				}
				break;
			case 63:
				int notePos = msg.getData().getInt("position");
				if (noteCursor != null) {
					noteCursor.moveToPosition(notePos);
					noteID = noteCursor.getString(noteCursor
							.getColumnIndex("_id"));
					// isNew false tells NoteInfoActivity to open the picked note rather than
					// create one.
					gotoNoteInfoActivity(false);
				}
				break;
			}
		}
	};

	/**
	 * Passes the notebook id, note id (null for a new note) and shared text. It then finishes, so
	 * this activity never stays on the back stack.
	 */
	private void gotoNoteInfoActivity( boolean isNew) {
		Intent intent = new Intent(this, NoteInfoActivity.class);
		intent.putExtra("notebookId", notebookID);
		intent.putExtra("noteID", noteID);
		intent.putExtra("shareText", shareText);
		intent.putExtra("isNew", isNew);
		startActivity(intent);
		finish();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.noteinfo_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onMenuOpened(int featureId, Menu menu) {
		setOverflowIconVisible(featureId, menu);
		return super.onMenuOpened(featureId, menu);
	}

	protected void onDestroy() {
		super.onDestroy();
		// Cursors stay open while the dialogs read from them, so they are released only here.
		if(noteBookCursor!=null){
			noteBookCursor.close();
		}
		if(noteCursor!=null){
			noteCursor.close();
		}
	}

}
