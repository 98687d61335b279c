/*
 * Runs a title search against the note content provider with the text from the "searchInfo" extra,
 * newest updates first, and shows the hits in a grid or a not-found message. The cursor is kept in
 * a field because item clicks read the tapped row from it to open NoteInfoActivity, and onDestroy
 * closes it.
 */
package com.solvatro.iznote.action;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.adapter.GvNoteinfoAdapter;
import com.solvatro.iznote.provide.IZNoteProvide;

/**
 * 搜索笔记：显示标题中包含搜索内容（extra "searchInfo"）的笔记，点击打开笔记
 */
public class SearchActivity extends BaseActivity implements OnItemClickListener {

	private GridView gv_noteinfo;
	private TextView tv_showmsg;
	private Cursor cursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historylist);
		String searchInfo = getIntent().getStringExtra("searchInfo");
		// Up is handled by BaseActivity, which finishes this screen.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(searchInfo);
		tv_showmsg = (TextView) findViewById(R.id.tv_showmsg);
		gv_noteinfo = (GridView) findViewById(R.id.gv_noteinfo);
		gv_noteinfo.setOnItemClickListener(this);

		// instr gives the 1-based match position or 0, so >0 keeps titles that contain the text
		// anywhere. The text is bound as an argument, and a null extra becomes "" so the argument
		// is never null.
		cursor = getContentResolver().query(IZNoteProvide.QUERY_NOTE_URI, null,
				"instr(title,?)>0", new String[] { searchInfo == null ? "" : searchInfo }, "updatetime desc");
		// A null or empty cursor hides the grid and shows the message instead.
		if (cursor != null && cursor.getCount() > 0) {
			tv_showmsg.setVisibility(View.GONE);
			gv_noteinfo.setAdapter(new GvNoteinfoAdapter(this, cursor));
		} else {
			tv_showmsg.setText("没有找到相关笔记");
			tv_showmsg.setVisibility(View.VISIBLE);
			gv_noteinfo.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The grid position is used directly as the cursor row. This relies on the adapter, which
		// is built on this same cursor, showing rows in cursor order.
		cursor.moveToPosition(position);
		Intent intent = new Intent(this, NoteInfoActivity.class);
		intent.putExtra("notebookId", cursor.getString(cursor.getColumnIndex("bookid")));
		intent.putExtra("noteID", cursor.getString(cursor.getColumnIndex("_id")));
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cursor != null) {
			cursor.close();
		}
	}
}
