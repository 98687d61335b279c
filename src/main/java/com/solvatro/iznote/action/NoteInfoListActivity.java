/*
 * Lists the notes of one notebook, picked from the action bar's drop-down list, as a drag-sort
 * list or a grid, and handles the actions on each note: open, rename, move, copy, delete, show
 * files and batch delete. Picking a notebook, changing view or sort mode, and onResume all call
 * getDate, which queries the notes into the shared cursor that item clicks index by position. A
 * long press stores editNoteTitle and editNoteID, and the handler then routes each dialog's reply
 * by its message code. Move and copy run in two steps: case 61 or 62 stores the chosen row in pos,
 * and case 13 or 14 reads filterCursor at that row.
 */
package com.solvatro.iznote.action;

import android.app.ActionBar;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvatro.iznote.R;
import com.solvatro.iznote.adapter.GvNoteinfoAdapter;
import com.solvatro.iznote.adapter.LvNoteinfoAdapter;
import com.solvatro.iznote.adapter.SpinnerAdapter;
import com.solvatro.iznote.dialog.EditTextDialog;
import com.solvatro.iznote.dialog.EditTextHaveListDialog;
import com.solvatro.iznote.dialog.FileListDialog;
import com.solvatro.iznote.dialog.ListByCursorAdapterDialog;
import com.solvatro.iznote.dialog.ListDialog;
import com.solvatro.iznote.dialog.TextViewDialog;
import com.solvatro.iznote.entity.Attachment;
import com.solvatro.iznote.iosimpl.UserLogHelper;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.CommonUtil;
import com.solvatro.iznote.util.DBUtil;
import com.solvatro.iznote.util.DateUtil;
import com.solvatro.iznote.util.FileUtil;
import com.solvatro.iznote.util.StaticUtil;
import com.mobeta.android.dslv.DragSortListView;

import ejava.util.UUID;

import java.io.File;
import java.util.HashSet;
import java.util.List;

/**
 * Acts as the listener for list and grid item clicks, the two bottom buttons, the rename-name
 * check and the collection-name check.
 */
public class NoteInfoListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, EditTextDialog.EditTextDialogListener, EditTextHaveListDialog.OnSureClickListener {
	private TextView tv_showmsg;
	private RelativeLayout rl_list_noteinfo;
	private DragSortListView lv_noteinfo;
	private GridView gv_noteinfo;
	private ImageButton ib_selectAll, ib_del;
	
	private LvNoteinfoAdapter lvAdapter;
	private GvNoteinfoAdapter gvAdapter;
	/**
	 * cursor backs whichever adapter is shown, so adapter positions are cursor rows; spinnerCursor
	 * backs the notebook drop-down; filterCursor holds the target notebooks for move and copy; all
	 * are closed in onDestroy.
	 */
	private Cursor cursor, collectionCursor, filterCursor, spinnerCursor;
	private SharedPreferences sp;
	private HashSet<String> selectList;
	private File noteFile;
	/**
	 * editNoteTitle and editNoteID are set on each long press and read by every handler case that
	 * acts on a single note.
	 */
	private String notebookId, notePath, editNoteTitle, editNoteID, bookName;
	
	/**
	 * Both flags are stored in preferences ("note_show_type", "note_show_desc") and reloaded in
	 * onResume; sortUp true means ascending order_num.
	 */
	private boolean showTypeList=true;
	private boolean sortUp=true;
	private Boolean isSelectAll=false;
	/**
	 * Row in filterCursor chosen in the move or copy list; set by handler case 61 or 62 and read
	 * by case 13 or 14.
	 */
	private int pos=-1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_noteinfolist);
		
		setActionBar();
		init();
		setListener();
	}
	
	private void setActionBar(){
		ActionBar actionBar=getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		
		// This cursor stays open while the drop-down is in use because the adapter reads from it;
		// onDestroy closes it.
		spinnerCursor=getContentResolver().query(IZNoteProvide.QUERY_NOTEBOOK_URI, null, null, null, null);
		SpinnerAdapter mAdapter=new SpinnerAdapter(this, spinnerCursor);
		
		actionBar.setListNavigationCallbacks(mAdapter, new ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int position, long itemId) {
				// The drop-down position is also the cursor row, so the selected notebook's id is
				// read from that row's _id column.
				spinnerCursor.moveToPosition(position);
				notebookId=spinnerCursor.getString(spinnerCursor.getColumnIndex("_id"));
				getDate();
				return false;
			}
		});
		
		// Picks the first selection. A "pos" extra wins; otherwise the "notebookId" extra is
		// looked up by row. For example, an id that matches the third notebook row gives 2. With
		// neither extra, or with no match, the first notebook (0) is selected.
		Intent intent=getIntent();
		int pos=0;
		if (intent!=null) {
			int p=intent.getIntExtra("pos", -1);
			if (p!=-1) {
				pos=p;
			}else {
				String nbID=intent.getStringExtra("notebookId");
				Pair<Integer, String> bp=getBookPairsByID(nbID);
				if (bp!=null) {
					pos=bp.first;
				}
			}
		}
		actionBar.setSelectedNavigationItem(pos);
	}
	
	/**
	 * Scans every notebook row in order, comparing the bookid column, and returns the row index
	 * (counted from 0) with its title. It returns null when the id is null, the query returns no
	 * cursor or no row matches.
	 */
	private Pair<Integer, String> getBookPairsByID(String notebookid){
		if (notebookid!=null) {
			Cursor c=getContentResolver().query(IZNoteProvide.QUERY_NOTEBOOK_URI, null, null, null, null);
			if (c!=null) {
				int pos=-1;
				while (c.moveToNext()) {
					pos++;
					String bid=c.getString(c.getColumnIndex("bookid"));
					if (notebookid.equals(bid)) {
						String title=c.getString(c.getColumnIndex("title"));
						return Pair.create(pos, title);
					}
				}
				c.close();
			}
		}
		return null;
	}
	
	/**
	 * 初始化控件与数据
	 */
	private void init(){
		tv_showmsg=(TextView) findViewById(R.id.tv_showmsg);
		rl_list_noteinfo=(RelativeLayout) findViewById(R.id.rl_list_noteinfo);
		
		lv_noteinfo=(DragSortListView) findViewById(R.id.lv_noteinfo);
		gv_noteinfo=(GridView) findViewById(R.id.gv_noteinfo);
		
		ib_selectAll=(ImageButton) findViewById(R.id.ib_selectAll);
		ib_del=(ImageButton) findViewById(R.id.ib_del);
		
		sp=getSharedPreferences(getString(R.string.preferences_file_key), Context.MODE_PRIVATE);
	}
	
	/**
	 * 设置监听
	 */
	private void setListener(){
		lv_noteinfo.setOnItemClickListener(this);
		gv_noteinfo.setOnItemClickListener(this);
		
		lv_noteinfo.setOnItemLongClickListener(this);
		gv_noteinfo.setOnItemLongClickListener(this);
		
		ib_selectAll.setOnClickListener(this);
		ib_del.setOnClickListener(this);
	}
	
	/**
	 * 获取数据并显示控件
	 */
	private void getDate(){
		// The previous cursor is closed before the next query, and each call builds a fresh
		// adapter around the new cursor.
		if (cursor!=null) {
			cursor.close();
		}
		bookName=getIntent().getStringExtra("bookName");
		// The intent's notebookId is used only while no notebook has been set yet, for example
		// before the drop-down first reports a selection.
		if (TextUtils.isEmpty(notebookId)) {
			notebookId=getIntent().getStringExtra("notebookId");
		}
		String orderString="order_num";
		// Ascending is the plain column; with sortUp false the clause becomes "order_num desc".
		if (!sortUp) {
			orderString="order_num desc";
		}
		cursor=getContentResolver().query(IZNoteProvide.QUERY_NOTE_URI, null, "bookid=?", new String[]{notebookId}, orderString);
		// When the query returns no cursor or no rows, only the empty-message text stays visible.
		// Otherwise exactly one of the list container and the grid is shown.
		if (cursor!=null && cursor.getCount()>0) {
			tv_showmsg.setVisibility(View.GONE);
			if (showTypeList) {
				rl_list_noteinfo.setVisibility(View.VISIBLE);
				gv_noteinfo.setVisibility(View.GONE);
				lvAdapter=new LvNoteinfoAdapter(this, cursor);
				lv_noteinfo.setAdapter(lvAdapter);
			}else {
				rl_list_noteinfo.setVisibility(View.GONE);
				gv_noteinfo.setVisibility(View.VISIBLE);
				gvAdapter=new GvNoteinfoAdapter(this, cursor);
				gv_noteinfo.setAdapter(gvAdapter);
			}
		}else {
			tv_showmsg.setVisibility(View.VISIBLE);
			rl_list_noteinfo.setVisibility(View.GONE);
			gv_noteinfo.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.noteinfo_list_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Relies on the menu resource order: item 0 is the view-type toggle and item 1 is the sort
		// toggle.
		if (showTypeList) {
			menu.getItem(0).setIcon(R.drawable.ic_menu_typelist);
		}else {
			menu.getItem(0).setIcon(R.drawable.ic_menu_typegrid);
		}
		if (sortUp) {
			menu.getItem(1).setIcon(R.drawable.ic_menu_sortup);
		}else {
			menu.getItem(1).setIcon(R.drawable.ic_menu_sortdown);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home://app icon back
			finish();
			break;
		case R.id.action_add://add
			// Opens the note editor in create mode inside the current notebook.
			Intent intent=new Intent(this, NoteInfoActivity.class);
			intent.putExtra("notebookId", notebookId);
			intent.putExtra("isNew", true);
			startActivity(intent);
			return super.onOptionsItemSelected(item);
		case R.id.action_show_type://type_list|type_grid
			showTypeList=!showTypeList;
			// commit writes synchronously, so the next onResume reads the new mode back.
			sp.edit().putBoolean("note_show_type", showTypeList).commit();
			if (showTypeList) {
				item.setIcon(R.drawable.ic_menu_typelist);
			}else {
				item.setIcon(R.drawable.ic_menu_typegrid);
			}
			getDate();
			break;
		case R.id.action_show_sort://sort_up|sort_down
			sortUp=!sortUp;
			sp.edit().putBoolean("note_show_desc", sortUp).commit();
			if (sortUp) {
				item.setIcon(R.drawable.ic_menu_sortup);
			}else {
				item.setIcon(R.drawable.ic_menu_sortdown);
			}
			getDate();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter is built on this same cursor, so the clicked position selects the matching
		// note row.
		cursor.moveToPosition(position);
		
		Intent intent=new Intent(this, NoteInfoActivity.class);
		intent.putExtra("notebookId", notebookId);
		intent.putExtra("bookName", bookName);
		
		intent.putExtra("noteID", cursor.getString(cursor.getColumnIndex("_id")));
		
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Stores the pressed note so the later menu, dialog and handler steps know their target;
		// returning true consumes the press so no click follows.
		cursor.moveToPosition(position);
		editNoteTitle=cursor.getString(cursor.getColumnIndex("title"));
		editNoteID=cursor.getString(cursor.getColumnIndex("_id"));
		
		String[] list=getResources().getStringArray(R.array.strArrayNoteInfos);
		
		ListDialog listDialog=new ListDialog(this, editNoteTitle, list, handler);
		listDialog.showDialog();
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_selectAll:
			// Select-all and delete work through lvAdapter, which getDate creates only in list
			// mode.
			isSelectAll=!isSelectAll;
			lvAdapter.setIsSelectAll(isSelectAll);
			lvAdapter.notifyDataSetChanged();
			break;
		case R.id.ib_del:
			// The confirm dialog is built with the shared handler. Case 11 reads the adapter's
			// selection again, so the set can still change while the dialog is open.
			if (lvAdapter.getSelectedList()!=null && lvAdapter.getSelectedList().size()>0) {
				TextViewDialog tvDialog=new TextViewDialog(this, getString(R.string.tips), getString(R.string.delete_content), handler);
				tvDialog.showDialog();
			}else {
				Toast.makeText(this, getString(R.string.null_select), Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	
	/**
	 * Each case corresponds to a code passed to a dialog in this activity: 41 is the long-press
	 * menu choice, 21 is the rename text, 61 and 62 are the target picks, 13 and 14 are move and
	 * copy confirmations, 12 is single delete and 11 is batch delete.
	 */
	MyHandler handler=new MyHandler(this) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 21://rename
				// The new title arrives under "content". The row is matched on noteid, and
				// notifyChange lets observers of the note URI refresh.
				String title=msg.getData().getString("content");
				ContentValues values=new ContentValues();
				values.put("title", title);
				values.put("updatetime", DateUtil.getCurrentDate());
				getContentResolver().update(IZNoteProvide.UPDATE_NOTE_URI, values, "noteid=?", new String[]{editNoteID});
				
				getContentResolver().notifyChange(IZNoteProvide.QUERY_NOTE_URI, null);
				
				UserLogHelper.getInstance().addLog(NoteInfoListActivity.this, UserLogHelper.Action.upd, UserLogHelper.Model.note, editNoteID);
				break;
			case 61://move
				// Only remembers the target row here; the note is moved only after the case 13
				// confirmation.
				pos=msg.getData().getInt("position");
				
				TextViewDialog moveDialog=new TextViewDialog(NoteInfoListActivity.this, getString(R.string.moveTo), getString(R.string.moveToContent), 13, handler);
				moveDialog.showDialog();
				break;
			case 62://copy
				pos=msg.getData().getInt("position");
				TextViewDialog copyDialog=new TextViewDialog(NoteInfoListActivity.this, getString(R.string.copyTo), getString(R.string.copyToContent), 14, handler);
				copyDialog.showDialog();
				break;
			case 41://list
				handleMenuChoice(msg.getData().getInt("position"));
				break;
			case 11://delete batch
				// Deletes each selected id through CommonUtil.delNote, then notifies once after
				// the loop rather than once per note.
				selectList=lvAdapter.getSelectedList();
				for (String id : selectList) {
					CommonUtil.delNote(NoteInfoListActivity.this, id);
				}
				getContentResolver().notifyChange(IZNoteProvide.QUERY_NOTE_URI, null);
				break;
			case 12://delete single
				UserLogHelper ulh=UserLogHelper.getInstance();
				// Clears the note's existing log entries before adding one delete entry. It then
				// removes the note row, its attachment rows and its folder NOTE_BASE_DIR/<noteID>.
				ulh.delLog(NoteInfoListActivity.this, editNoteID, null);
				ulh.addLog(NoteInfoListActivity.this, UserLogHelper.Action.del, UserLogHelper.Model.note, editNoteID);
				
				getContentResolver().delete(IZNoteProvide.DELETE_NOTE_URI, "noteid=?", new String[]{editNoteID});
				getContentResolver().delete(IZNoteProvide.DELETE_ATTACHMENT_URI, "noteid=?", new String[]{editNoteID});
				
				FileUtil.deleteDirectory(StaticUtil.NOTE_BASE_DIR+File.separator+editNoteID);
				
				getContentResolver().notifyChange(IZNoteProvide.QUERY_NOTE_URI, null);
				break;
			case 13://move confirmed
				// The move is logged as a delete from the old notebook, then as an add to bkid,
				// around the update of the note's bookid.
				if (filterCursor!=null) {
					filterCursor.moveToPosition(pos);
					String bkid=filterCursor.getString(filterCursor.getColumnIndex("bookid"));
					
					UserLogHelper.getInstance().addLog(NoteInfoListActivity.this, UserLogHelper.Action.del, UserLogHelper.Model.note, editNoteID);
					
					ContentValues moveValues=new ContentValues();
					moveValues.put("bookid", bkid);
					getContentResolver().update(IZNoteProvide.UPDATE_NOTE_URI, moveValues, "noteid=?", new String[]{editNoteID});
					getContentResolver().notifyChange(IZNoteProvide.QUERY_NOTE_URI, null);
					
					Toast.makeText(NoteInfoListActivity.this, "移动成功", Toast.LENGTH_SHORT).show();
					
					UserLogHelper.getInstance().addLog(NoteInfoListActivity.this, UserLogHelper.Action.add, UserLogHelper.Model.note, editNoteID, bkid);
				}
				break;
			case 14://copy confirmed
				if (filterCursor!=null) {
					filterCursor.moveToPosition(pos);
					
					// Copies the source row under a new UUID noteid and the target bookid. Its
					// attachments are re-inserted, each with a fresh attachid pointing at the new
					// note. The note's folder is then copied to the new id's folder.
					Cursor myCursor=getContentResolver().query(IZNoteProvide.QUERY_NOTE_URI, null, "noteid=?", new String[]{editNoteID}, null);
					if (myCursor!=null && myCursor.moveToNext()) {
						String id=UUID.randomUUID().toSimpleString();
						
						String bkid=filterCursor.getString(filterCursor.getColumnIndex("bookid"));
						ContentValues copyValues=DBUtil.cursor2ContentValues(myCursor, false, "_id");
						copyValues.put("noteid", id);
						copyValues.put("bookid", bkid);
						getContentResolver().insert(IZNoteProvide.INSERT_NOTE_URI, copyValues);
						getContentResolver().notifyChange(IZNoteProvide.QUERY_NOTE_URI, null);
						
						myCursor=getContentResolver().query(IZNoteProvide.QUERY_ATTACHMENT_URI, null, "noteid=?", new String[]{editNoteID}, null);
						List<Attachment> attachments=null;
						if (myCursor!=null && myCursor.getCount()>0) {
							attachments=DBUtil.cursor2List(Attachment.class, myCursor);
						}
						if (myCursor!=null) {
							myCursor.close();
						}
						if (attachments!=null) {
							for (Attachment att : attachments) {
								att.setAttachid(UUID.randomUUID().toSimpleString());
								att.setNoteid(id);
								
								ContentValues attachmentValues=DBUtil.obj2ContentValue(att);
								
								getContentResolver().insert(IZNoteProvide.INSERT_ATTACHMENT_URI, attachmentValues);
							}
						}
						
						FileUtil.copyDirectiory(StaticUtil.NOTE_BASE_DIR+File.separator+editNoteID, StaticUtil.NOTE_BASE_DIR+File.separator+id);

						Toast.makeText(NoteInfoListActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
						
						UserLogHelper.getInstance().addLog(NoteInfoListActivity.this, UserLogHelper.Action.add, UserLogHelper.Model.note, id, bkid);
					}
				}
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Both flags default to true (list view, ascending) when the keys are missing. Requerying
		// here also shows edits made in NoteInfoActivity after returning from it.
		showTypeList=sp.getBoolean("note_show_type", true);
		sortUp=sp.getBoolean("note_show_desc", true);
		getDate();
	}
	
	/**
	 * 释放cursor
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (spinnerCursor!=null) {
			spinnerCursor.close();
		}
		if (cursor!=null) {
			cursor.close();
		}
		if (collectionCursor!=null) {
			collectionCursor.close();
		}
		if (filterCursor!=null) {
			filterCursor.close();
		}
	}

	/**
	 * 重命名检查
	 */
	@Override
	public String onFinishCheck(String input) {
		String error=null;
		if (TextUtils.isEmpty(input)) {
			error="请输入笔记名称";
		}else {
			Cursor cursor=getContentResolver().query(IZNoteProvide.QUERY_NOTE_URI, null, "title=?", new String[]{input}, null);
			if (cursor!=null && cursor.getCount()>0) {
				error=getString(R.string.add_note_error);
			}else if (cursor!=null) {
				cursor.close();
			}
		}
		return error;
	}

	/**
	 * 收藏检查
	 */
	@Override
	public String onFinish(String input) {
		String error=null;
		if (TextUtils.isEmpty(input)) {
			error="请输入收藏名称";
		}else {
			if (input.trim().length()>8) {
				error=getString(R.string.collection_tolong);
			}
		}
		return error;
	}
	
	private void initFileDate(){
		// The note's files live in NOTE_BASE_DIR/<noteID>. The dialog title is the note title
		// followed by the folder's formatted total size.
		notePath=StaticUtil.NOTE_BASE_DIR+File.separator+editNoteID;
		
		noteFile=new File(notePath);
		
		File[] files=FileUtil.sort(noteFile.listFiles());
		
		FileListDialog dialog=new FileListDialog(this, editNoteTitle+":"+FileUtil.formatFileSize(FileUtil.getFileSize(noteFile)), files);
		dialog.showDialog();
	}
	
	/**
	 * 处理长按菜单的选项
	 * @param position 选中的菜单项
	 */
	private void handleMenuChoice(int position){
		switch (position) {
		case 0://rename
			EditTextDialog etDialog=new EditTextDialog(NoteInfoListActivity.this, getString(R.string.tips), editNoteTitle, false, false, 21, handler);
			etDialog.addEditTextDialogListener(NoteInfoListActivity.this);
			etDialog.showDialog();
			break;
		case 1://move
			// Only notebooks other than the current one are offered as targets. This cursor is
			// kept in filterCursor so case 13 or 14 can read the row chosen later.
			filterCursor=getContentResolver().query(IZNoteProvide.QUERY_NOTEBOOK_URI, null, "bookid!=?", new String[]{notebookId}, null);
			ListByCursorAdapterDialog cutToDialog=new ListByCursorAdapterDialog(NoteInfoListActivity.this, editNoteTitle, filterCursor, 61, handler);
			cutToDialog.showDialog();
			break;
		case 2://copy
			filterCursor=getContentResolver().query(IZNoteProvide.QUERY_NOTEBOOK_URI, null, "bookid!=?", new String[]{notebookId}, null);
			ListByCursorAdapterDialog copyToDialog=new ListByCursorAdapterDialog(NoteInfoListActivity.this, editNoteTitle, filterCursor, 62, handler);
			copyToDialog.showDialog();
			break;
		case 3://delete
			TextViewDialog delDialog=new TextViewDialog(NoteInfoListActivity.this, getString(R.string.tips), getString(R.string.delete_content), 12, handler);
			delDialog.showDialog();
			break;
		case 4://file info
			initFileDate();
			break;
		}
	}

}
