/*
 * Shows the notes of one notebook in a selectable grid and adds the chosen ones to a collection.
 * Both ids arrive in the intent from CollectionNoteBookActivity. getDate queries the notes by
 * notebook once, in onCreate. The sign item reads the adapter's selection. setCollection then
 * raises the collection's note count, inserts one relation row per selected note and logs an
 * update, and the activity closes.
 */
package com.solvatro.iznote.action;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvatro.iznote.R;
import com.solvatro.iznote.adapter.GvNoteinfoAdapter;
import com.solvatro.iznote.iosimpl.UserLogHelper;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.DateUtil;

import java.util.HashSet;
import java.util.Iterator;

public class CollectionNoteActivity extends BaseActivity{
	private GridView gv_noteinfo;
	private TextView tv_showmsg;
	private String collectionID;
	private String notebookID;
	private Cursor cursor;
	private GvNoteinfoAdapter gvAdapter;
	/**
	 * Filled only when the sign item is tapped, and setCollection reads it, so it must be assigned
	 * first.
	 */
	private HashSet<String> selectList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collection_note);
		setActionBar();
		init();
		setListener();
		getDate();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sign_collection_note, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()){
		case R.id.action_sign:
			// The selection is copied into selectList before setCollection runs, because
			// setCollection depends on it.
			selectList = gvAdapter.getSelectedList();
			setCollection(collectionID);
			Toast.makeText(this, R.string.success_collection, Toast.LENGTH_SHORT).show();
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/**
	 * The new count is the existing note_num plus the number of selected ids; for example, 2
	 * already and 3 picked stores 5. A missing collection row counts as 0. Since selectList is a
	 * HashSet, each note id is counted once.
	 */
	protected void setCollection(String rowid) {
		Cursor collectionCursor = getContentResolver().query(IZNoteProvide.QUERY_COLLECTION_URI, null, "collectionid=?", new String[]{rowid}, null);
		int num = 0;
		if(collectionCursor != null && collectionCursor.getCount() > 0){
			collectionCursor.moveToNext();
			num = collectionCursor.getInt(collectionCursor.getColumnIndex("note_num"));
		}
		if(collectionCursor != null){
			collectionCursor.close();
		}
		ContentValues values = new ContentValues();
		values.put("note_num", selectList.size() + num);
		getContentResolver().update(IZNoteProvide.UPDATE_COLLECTION_URI,values,"collectionid=?", new String[]{rowid});
		getContentResolver().notifyChange(IZNoteProvide.QUERY_COLLECTION_URI, null);
		Iterator<String> iterator = selectList.iterator();
		while(iterator.hasNext()){
			String noteId = iterator.next();
			ContentValues relationValue = new ContentValues();
			relationValue.put("collectionid", rowid);
			relationValue.put("createtime", DateUtil.getCurrentDate());
			relationValue.put("noteid", noteId);
			relationValue.put("updatetime", DateUtil.getCurrentDate());
			// One relation row is inserted per selected note, each with its own change notice.
			getContentResolver().insert(IZNoteProvide.INSERT_NOTE_COLLECTION_RELATION_URI,relationValue);
			getContentResolver().notifyChange(IZNoteProvide.QUERY_NOTE_COLLECTION_RELATION_URI, null);
		}
		//记录日志
		UserLogHelper.getInstance().addLog(this, UserLogHelper.Action.upd, UserLogHelper.Model.collection, rowid);
	}

	private void setActionBar(){
	}
	
	private void init() {
		gv_noteinfo = (GridView) findViewById(R.id.gv_noteinfo);
		tv_showmsg = (TextView) findViewById(R.id.tv_showmsg);
		collectionID = getIntent().getStringExtra("collectionID");
		notebookID = getIntent().getStringExtra("notebookID");
	}
	
	private void setListener(){
	}
	
	private void getDate() {
		cursor = getContentResolver().query(IZNoteProvide.QUERY_NOTE_URI, null, "bookid=?" , new String []{notebookID}, null);
		// Only a null cursor shows the message; an empty result still shows the grid, with no
		// items.
		if(cursor != null){
			tv_showmsg.setVisibility(View.GONE);
			gv_noteinfo.setVisibility(View.VISIBLE);
			gvAdapter = new GvNoteinfoAdapter(this, cursor, true);
			gv_noteinfo.setAdapter(gvAdapter);
		}else{
			tv_showmsg.setVisibility(View.VISIBLE);
			gv_noteinfo.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the notes cursor opened once in getDate.
		if(cursor != null){
			cursor.close();
		}
	}
	
}
