/*
 * Lists the user's notebooks in a grid read from the notebook content URI and lets the user pick
 * one. Picking a notebook passes its _id and the caller's 'list' extra to ShareNoteListActivity,
 * then closes this screen, so the next screen's result goes back to whoever opened this one.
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

/**
 * 展示用户笔记本
 *
 */
public class ShareNoteBookActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	
	private GridView					gv_note;
	private TextView						tv_showmsg;
	private Cursor							cursor;
	private String							editNotebookID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_notebook);
		setActionBar();
		init();
		setListener();
		getDate();
	}
	
	/**
	 * 设置ActionBar为回退键
	 */
	private void setActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * 初始化数据
	 */
	private void init() {
		gv_note = (GridView) findViewById(R.id.gv_note);
		tv_showmsg = (TextView) findViewById(R.id.tv_showmsg);
	}
	
	private void setListener() {
		gv_note.setOnItemClickListener(this);
	}
	
	/**
	 * 获得用户的笔记本数据
	 */
	private void getDate() {
		// All notebook rows are queried with no projection, filter or sort. A null cursor or zero
		// rows hides the grid and shows the message view instead.
		cursor = getContentResolver().query(IZNoteProvide.QUERY_NOTEBOOK_URI, null, null, null, null);
		if (null != cursor && cursor.getCount() > 0) {
			NoteBookAdapter adapter = new NoteBookAdapter(ShareNoteBookActivity.this, cursor);
			gv_note.setAdapter(adapter);
			gv_note.setVisibility(View.VISIBLE);
			tv_showmsg.setVisibility(View.GONE);
		} else {
			gv_note.setVisibility(View.GONE);
			tv_showmsg.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 打开所选笔记本的笔记列表
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter was built on this same cursor, so the grid position is also the cursor row.
		// Moving there first makes getString read the tapped notebook's _id.
		cursor.moveToPosition(position);
		editNotebookID = cursor.getString(cursor.getColumnIndex("_id"));
		Intent intent = new Intent(ShareNoteBookActivity.this, ShareNoteListActivity.class);
		intent.putExtra("notebookID", editNotebookID);
		intent.putExtra("list", getIntent().getSerializableExtra("list"));
		// FORWARD_RESULT hands this activity's result target to the list screen, so that screen's
		// setResult reaches the activity that started this one. That is why finish can follow at
		// once.
		intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cursor backs the adapter for the screen's whole life, so it is closed only here.
		if (null != cursor) {
			cursor.close();
		}
	}
	
}
