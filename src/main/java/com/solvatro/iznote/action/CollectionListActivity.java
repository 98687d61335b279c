/*
 * Lists the notes in one collection, as a list or a grid, and lets the user switch collections
 * from an action bar spinner. The collection id comes from the spinner choice, or from the
 * launching intent while none is set. getDate requeries the note–collection relations for that id
 * on resume, on a spinner pick and on a view-mode switch. A tap opens a note, and the sign item
 * starts CollectionNoteBookActivity to add notes. A long tap leads through dialogs to the handler,
 * which unlinks the note and lowers the collection's note count. Both cursors are owned here and
 * closed in onDestroy.
 */
package com.solvatro.iznote.action;

import android.app.ActionBar;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.adapter.GvNoteinfoAdapter;
import com.solvatro.iznote.adapter.LvNoteinfoAdapter;
import com.solvatro.iznote.adapter.SpinnerAdapter;
import com.solvatro.iznote.dialog.ListDialog;
import com.solvatro.iznote.dialog.TextViewDialog;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.CommonUtil;

public class CollectionListActivity extends BaseActivity implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener {

	private String collectionID;
	/**
	 * Set from the tapped or long-tapped row; the handler's remove case reads it, so it must be
	 * set before message 11 arrives.
	 */
	private String noteID;
	private TextView tv_showmsg;
	private GridView gv_noteinfo;
	private ListView lv_noteinfo;
	private RelativeLayout rl_list_noteinfo;
	private Cursor cursor;
	/**
	 * Backs the spinner for the activity's whole life, because the navigation callback moves
	 * through it to map a position to a collection id.
	 */
	private Cursor spinnerCursor;
	/**
	 * true shows the list layout and false the grid; the menu toggle flips it and reloads.
	 */
	private boolean showTypeList = true;
	private LvNoteinfoAdapter lvAdapter;
	private GvNoteinfoAdapter gvAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collectionlist);
		setActionBar();
		init();
		setListener();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.collection_list_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_show_type:
			showTypeList = !showTypeList;
			getDate();
			break;
		case R.id.action_sign:
			Intent intent = new Intent(this, CollectionNoteBookActivity.class);
			intent.putExtra("collectionID", collectionID);
			startActivity(intent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		cursor.moveToPosition(position);
		noteID = cursor.getString(cursor.getColumnIndex("_id"));
		Intent intent = new Intent(CollectionListActivity.this, NoteInfoActivity.class);
		// The note's notebook id from CommonUtil.getNoteBookID is sent along with the note id.
		String notebookId = CommonUtil.getNoteBookID(this, noteID);
		intent.putExtra("notebookId", notebookId);
		intent.putExtra("noteID", noteID);
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		cursor.moveToPosition(position);
		noteID = cursor.getString(cursor.getColumnIndex("_id"));
		// The note id is kept for the handler. Only position 0 of strArrayCollectionInfos is acted
		// on.
		ListDialog listDialog = new ListDialog(this, getString(R.string.tips), getResources().getStringArray(R.array.strArrayCollectionInfos), handler);
		listDialog.showDialog();
		return true;
	}
	
	BaseActivity.MyHandler handler = new BaseActivity.MyHandler(this){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 11:
				// Removes only the link between this collection and the note, not the note itself.
				getContentResolver().delete(IZNoteProvide.DELETE_NOTE_COLLECTION_RELATION_URI,"collectionid=? and noteid=?",new String[]{collectionID,noteID});
				getContentResolver().notifyChange(IZNoteProvide.QUERY_NOTE_COLLECTION_RELATION_URI, null);
				// This local cursor shadows the field that backs the list and is closed below.
				Cursor cursor = getContentResolver().query(IZNoteProvide.QUERY_COLLECTION_URI, null, "collectionid=?", new String[]{collectionID}, null);
				if(cursor != null && cursor.getCount() > 0){
					int noteNum = 0;
					if(cursor.moveToNext()){
						noteNum = cursor.getInt(cursor.getColumnIndex("note_num"));
					}
					ContentValues values = new ContentValues();
					// Stores one less than the read count, e.g. 4 becomes 3; when no collection
					// row matches, the count is left alone.
					values.put("note_num", noteNum - 1);
					getContentResolver().update(IZNoteProvide.UPDATE_COLLECTION_URI, values, "collectionid=?", new String[]{collectionID});
					getContentResolver().notifyChange(IZNoteProvide.QUERY_COLLECTION_URI, null);
				}
				if(cursor != null){
					cursor.close();
				}
				break;
			case 41:
				int pos = msg.getData().getInt("position");
				// Position 0 asks for confirmation; the confirm dialog is given this handler,
				// whose case 11 removes the note.
				if(pos == 0){
					TextViewDialog tvDialog = new TextViewDialog(CollectionListActivity.this, CollectionListActivity.this.getString(R.string.tips), CollectionListActivity.this.getString(R.string.remove_collection), handler);
					tvDialog.showDialog();
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		getDate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(cursor != null){
			cursor.close();
		}
		if(spinnerCursor != null){
			spinnerCursor.close();
		}
	}
	
	private void setActionBar(){
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		spinnerCursor = getContentResolver().query(IZNoteProvide.QUERY_COLLECTION_URI, null, null, null, null);
		SpinnerAdapter mAdapter = new SpinnerAdapter(this, spinnerCursor);
		actionBar.setListNavigationCallbacks(mAdapter, new ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int itemPosition,
					long itemId) {
				spinnerCursor.moveToPosition(itemPosition);
				collectionID = spinnerCursor.getString(spinnerCursor.getColumnIndex("_id"));
				getDate();
				return false;
			}
		});
		// Preselects the row passed as pos by CollectionFragment, defaulting to the first row.
		actionBar.setSelectedNavigationItem(getIntent().getIntExtra("pos", 0));
	}

	private void init() {
		tv_showmsg = (TextView) findViewById(R.id.tv_showmsg);
		rl_list_noteinfo = (RelativeLayout) findViewById(R.id.rl_list_noteinfo);
		lv_noteinfo = (ListView) findViewById(R.id.lv_noteinfo);
		gv_noteinfo = (GridView) findViewById(R.id.gv_noteinfo);
	}
	
	private void setListener(){
		lv_noteinfo.setOnItemClickListener(this);
		gv_noteinfo.setOnItemClickListener(this);
		lv_noteinfo.setOnItemLongClickListener(this);
		gv_noteinfo.setOnItemLongClickListener(this);
	}
	
	private void getDate() {
        // A spinner pick has already set collectionID, so the intent extra only fills it while it
        // is empty.
        if(TextUtils.isEmpty(collectionID)){
            collectionID = getIntent().getStringExtra("collectionID");
        }
		// The earlier query is closed before it is replaced: each resume, mode switch and spinner
		// choice reloads.
		if(cursor != null){
			cursor.close();
		}
		// The collection id goes as the only selection argument with a null selection, so how it
		// filters is decided by the provider.
		cursor = getContentResolver().query(IZNoteProvide.QUERY_NOTE_COLLECTION_RELATION_URI, null, null, new String []{collectionID}, null);
		// A null or empty result hides both views and shows the message. Otherwise the same cursor
		// feeds a LvNoteinfoAdapter or a GvNoteinfoAdapter, chosen by showTypeList.
		if(cursor != null && cursor.getCount() > 0){
			tv_showmsg.setVisibility(View.GONE);
			if(showTypeList){
				rl_list_noteinfo.setVisibility(View.VISIBLE);
				gv_noteinfo.setVisibility(View.GONE);
				lvAdapter = new LvNoteinfoAdapter(this, cursor, false);
				lv_noteinfo.setAdapter(lvAdapter);
			}else{
				rl_list_noteinfo.setVisibility(View.GONE);
				gv_noteinfo.setVisibility(View.VISIBLE);
				gvAdapter = new GvNoteinfoAdapter(this, cursor);
				gv_noteinfo.setAdapter(gvAdapter);
			}
		}else{
			tv_showmsg.setVisibility(View.VISIBLE);
			rl_list_noteinfo.setVisibility(View.GONE);
			gv_noteinfo.setVisibility(View.GONE);
		}
	}
}
