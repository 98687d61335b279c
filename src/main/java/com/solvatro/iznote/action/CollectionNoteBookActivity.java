/*
 * Lists every notebook so the user can pick the one whose notes are offered for the collection
 * passed in the intent. A tap forwards the notebook id and collection id to CollectionNoteActivity
 * and finishes this screen, so leaving the next screen goes back to the screen that started this
 * one. The notebook cursor is queried once in onCreate and closed in onDestroy.
 */
package com.solvatro.iznote.action;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.adapter.NoteBookAdapter;
import com.solvatro.iznote.provide.IZNoteProvide;

public class CollectionNoteBookActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private GridView gv_note;
	private String editNotebookID;
	private Cursor cursor;
	private TextView tv_showmsg;
	private String collectionID;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collection_notebook);
		setActionBar();
		init();
		setListener();
		getDate();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		cursor.moveToPosition(position);
		editNotebookID = cursor.getString(cursor.getColumnIndex("_id"));
		Intent intent = new Intent(this, CollectionNoteActivity.class);
		intent.putExtra("notebookID", editNotebookID);
		intent.putExtra("collectionID", collectionID);
		startActivity(intent);
		finish();
	}
	
	private void setActionBar(){
	}
	
	private void init() {
		gv_note = (GridView) findViewById(R.id.gv_note);
		tv_showmsg = (TextView) findViewById(R.id.tv_showmsg);
		collectionID = getIntent().getStringExtra("collectionID");
	}
	
	private void setListener(){
		gv_note.setOnItemClickListener(this);
	}
	
	private void getDate() {
		// Without a selection the query returns all notebooks; a null or empty result shows the
		// message instead of the grid.
		cursor = getContentResolver().query(IZNoteProvide.QUERY_NOTEBOOK_URI, null, null, null, null);
		if(cursor != null && cursor.getCount() > 0){
			NoteBookAdapter adapter = new NoteBookAdapter(this, cursor);
			gv_note.setAdapter(adapter);
			gv_note.setVisibility(View.VISIBLE);
			tv_showmsg.setVisibility(View.GONE);
		}else{
			gv_note.setVisibility(View.GONE);
			tv_showmsg.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(cursor != null){
			cursor.close();
		}
	}
}
