/*
 * Shows the notes of one notebook in a selectable grid and returns the chosen note IDs. The
 * notebook _id and a running 'list' of IDs arrive as extras. The sign menu action appends the
 * adapter's selection to that list and returns it as 'selectedList' with result code 100. Because
 * the previous screen forwards results, that result reaches the activity that began the share
 * flow.
 */
package com.solvatro.iznote.action;

import android.content.Intent;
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
import com.solvatro.iznote.provide.IZNoteProvide;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 展示某一个笔记本下的所有笔记
 *
 */
public class ShareNoteListActivity extends BaseActivity {
	
	private GridView					gv_noteinfo;
	private TextView					tv_showmsg;
	
	private Cursor						cursor;
	
	private GvNoteinfoAdapter			gvAdapter;
	
	private String						noteBookID;
	
	private HashSet<String>			selectList;
	
	private ArrayList<String>			list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_notelist);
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
		gv_noteinfo = (GridView) findViewById(R.id.gv_noteinfo);
		tv_showmsg = (TextView) findViewById(R.id.tv_showmsg);
		// The 'list' extra must be present, because the selected IDs are appended to it later and
		// it is the list sent back.
		list = (ArrayList<String>) getIntent().getSerializableExtra("list");
		noteBookID = getIntent().getStringExtra("notebookID");
	}
	
	private void setListener() {
	}
	
	/**
	 * 展示某一个笔本下的所有笔记
	 */
	private void getDate() {
		// Only rows whose bookid equals the passed notebook ID are returned. A non-null cursor
		// shows the grid even when it holds no rows.
		cursor = getContentResolver()
				.query(IZNoteProvide.QUERY_NOTE_URI, null, "bookid=?", new String[] { noteBookID }, null);
		if (null != cursor) {
			tv_showmsg.setVisibility(View.GONE);
			gv_noteinfo.setVisibility(View.VISIBLE);
			// The sign action later reads the checked notes from this adapter.
			gvAdapter = new GvNoteinfoAdapter(this, cursor, true);
			gv_noteinfo.setAdapter(gvAdapter);
		} else {
			tv_showmsg.setVisibility(View.VISIBLE);
			gv_noteinfo.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sign_collection_note, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		/**
		 * 获取选中的笔记并返回
		 */
		case R.id.action_sign:
			selectList = gvAdapter.getSelectedList();
			// An empty selection only shows a toast and keeps the screen open; the menu item still
			// counts as handled.
			if (selectList.isEmpty() || selectList.size() <= 0) {
				Toast.makeText(ShareNoteListActivity.this, getString(R.string.no_checked_info), Toast.LENGTH_SHORT).show();
			} else {
				// Appending keeps the IDs chosen earlier in the flow. The HashSet gives no fixed
				// order for the new ones.
				list.addAll(selectList);
				// The incoming intent is reused as the result data, so its other extras go back
				// too.
				Intent intent = getIntent();
				intent.putExtra("selectedList", list);
				setResult(100, intent);
				finish();
			}
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != cursor) {
			cursor.close();
		}
	}
	
}
