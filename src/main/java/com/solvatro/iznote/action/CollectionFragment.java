/*
 * Shows every collection in a list and lets the user add, open, rename or delete one. getData
 * backs the list with a fresh query of the collection provider, closing the old cursor first. It
 * runs on each resume and each time the fragment becomes visible. A tap opens
 * CollectionListActivity. Long taps and the add menu open dialogs that report back through the
 * shared handler, whose message codes drive the insert, rename and delete; each write is followed
 * by a change notice and a user log entry. editCollectionId and editCollectionTitle carry the
 * long-tapped row from the long tap to the handler.
 */
package com.solvatro.iznote.action;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.adapter.CollectionAdapter;
import com.solvatro.iznote.dialog.EditTextDialog;
import com.solvatro.iznote.dialog.ListDialog;
import com.solvatro.iznote.dialog.TextViewDialog;
import com.solvatro.iznote.iosimpl.UserLogHelper;
import com.solvatro.iznote.provide.IZNoteProvide;
import com.solvatro.iznote.util.DateUtil;
import com.solvatro.iznote.util.StaticUtil;

import ejava.util.UUID;

/**
 * Acts as its own list listener and as the check listener of the edit dialogs, so onFinishCheck
 * vets both new and renamed titles.
 */
public class CollectionFragment extends Fragment implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener,EditTextDialog.EditTextDialogListener{

	private ListView lv_tag;
	private Cursor cursor;
	/**
	 * Set on a long tap and read later by the handler's delete and rename cases, so those always
	 * act on the last long-tapped row.
	 */
	private String editCollectionId;
	private String editCollectionTitle;
	private CollectionAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_collection, container, false);
		init(view);
		setListener();
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getData();
	}
	
	/**
	 * 第一次加载时会执行setUserVisibleHint再执行onCreateView，之前就调用了getData刷新，此处的判断避免不必要的刷新
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// lv_tag is only set once onCreateView has run, so getData, which sets the list adapter,
		// is skipped before then.
		if(getUserVisibleHint() && lv_tag != null){
			getData();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first keeps this menu from being added on top of items already in the menu.
		menu.clear();
		inflater.inflate(R.menu.collection_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()){
		case R.id.action_add:
			// The code 21 matches the handler's add case, and registering this fragment as
			// listener lets onFinishCheck vet the entered title.
			EditTextDialog etDialog = new EditTextDialog(getActivity(), getActivity().getString(R.string.menu_add_collection), getActivity().getString(R.string.add_collection_lint), true, false, 21, handler);
			etDialog.addEditTextDialogListener(this);
			etDialog.showDialog();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row at the tapped position gives the collection _id. The position is also sent as
		// pos, which CollectionListActivity uses to preselect the same row in its spinner, built
		// from the same unfiltered collection query.
		cursor.moveToPosition(position);
		Intent intent = new Intent(getActivity(), CollectionListActivity.class);
		intent.putExtra("collectionID", cursor.getString(cursor.getColumnIndex("_id")));
		intent.putExtra("pos", position);
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The guard keeps moveToPosition off a missing or empty cursor; the long tap is reported
		// as handled either way.
		if(cursor != null && cursor.getCount() > 0){
			cursor.moveToPosition(position);
			editCollectionId = cursor.getString(cursor.getColumnIndex("_id"));
			editCollectionTitle = cursor.getString(cursor.getColumnIndex("title"));
			// The choice of strArrayCollections comes back as message 41; the handler treats
			// position 0 as delete and 1 as rename.
			ListDialog lvDialog = new ListDialog(getActivity(), editCollectionTitle, getResources().getStringArray(R.array.strArrayCollections), handler);
			lvDialog.showDialog();
		}
		return true;
	}
	
	BaseActivity.MyHandler handler = new BaseActivity.MyHandler(getActivity()){
		@Override
		public void handleMessage(Message msg) {
			// Every write case below notifies QUERY_COLLECTION_URI so observers of the collection
			// list refresh, then logs the action with the collection id.
			if(msg.what == 11){
				getActivity().getContentResolver().delete(IZNoteProvide.DELETE_COLLECTION_URI, "collectionid=?", new String[]{editCollectionId});
				getActivity().getContentResolver().notifyChange(IZNoteProvide.QUERY_COLLECTION_URI, null);
				//记录日志
				UserLogHelper.getInstance().addLog(getActivity(), UserLogHelper.Action.del, UserLogHelper.Model.collection, editCollectionId);
			}else if(msg.what == 21){
				String title = msg.getData().getString("content");
				ContentValues values = new ContentValues();
				// A new row gets a fresh id, a note count of 0 and the unsynced flag, with create
				// and update time both set to now.
				String id = UUID.randomUUID().toSimpleString();
				values.put("collectionid", id);
				values.put("title", title);
				values.put("note_num", 0);
				values.put("is_sync", StaticUtil.NOSYNC);
				values.put("createtime", DateUtil.getCurrentTime());
				values.put("updatetime", DateUtil.getCurrentTime());
				getActivity().getContentResolver().insert(IZNoteProvide.INSERT_COLLECTION_URI, values);
				getActivity().getContentResolver().notifyChange(IZNoteProvide.QUERY_COLLECTION_URI, null);
				//记录日志
				UserLogHelper.getInstance().addLog(getActivity(), UserLogHelper.Action.add, UserLogHelper.Model.collection, id);
			}else if(msg.what == 22){
				// Only the title changes; the row is matched by the id saved on the long tap.
				String title = msg.getData().getString("content");
				ContentValues values = new ContentValues();
				values.put("title", title);
				getActivity().getContentResolver().update(IZNoteProvide.UPDATE_COLLECTION_URI, values, "collectionid=?", new String[]{editCollectionId});
				getActivity().getContentResolver().notifyChange(IZNoteProvide.QUERY_COLLECTION_URI, null);
				//记录日志
				UserLogHelper.getInstance().addLog(getActivity(), UserLogHelper.Action.upd, UserLogHelper.Model.collection, editCollectionId);
			}else if(msg.what == 41){
				int position = msg.getData().getInt("position");
				// Position 0 asks for confirmation first; the confirm dialog is given this same
				// handler, whose case 11 performs the delete.
				if(position == 0){
					TextViewDialog tvDialog = new TextViewDialog(getActivity(), getActivity().getString(R.string.tips), getActivity().getString(R.string.delete_collection), handler);
					tvDialog.showDialog();
				}else if(position == 1){
					// Code 22 matches the rename case, and the current title is passed in as the
					// dialog's starting text.
					EditTextDialog etDialog = new EditTextDialog(getActivity(), getActivity().getString(R.string.update_notebook),editCollectionTitle, false, false, 22, handler);
					etDialog.addEditTextDialogListener(CollectionFragment.this);
					etDialog.showDialog();
				}
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		//关闭Cursor
		if(cursor != null){
			cursor.close();
		}
	}
	
	@Override
	public String onFinishCheck(String strText) {
		// Returns an error text to show, or null when the title is acceptable. Empty text fails,
		// and so does a title that any collection already has; for example, adding a second "Work"
		// collection is refused.
		if(TextUtils.isEmpty(strText)){
			return "请输入内容";
		}
		// This local cursor shadows the field and is closed on both branches before returning.
		Cursor cursor = getActivity().getContentResolver().query(IZNoteProvide.QUERY_COLLECTION_URI, null, "title=?", new String[]{strText}, null);
		if(cursor != null && cursor.getCount() > 0){
			cursor.close();
			return getActivity().getString(R.string.add_collection_error);
		}else if(cursor != null){
			cursor.close();
		}
		return null;
	}
	
	private void init(View view){
		lv_tag = (ListView) view.findViewById(R.id.lv_tag);
	}
	
	private void setListener(){
		lv_tag.setOnItemClickListener(this);
		lv_tag.setOnItemLongClickListener(this);
	}
	
	private void getData() {
		// The previous cursor is closed before it is replaced, and a new adapter is built on every
		// refresh.
		if(cursor != null){
			cursor.close();
		}
		cursor = getActivity().getContentResolver().query(IZNoteProvide.QUERY_COLLECTION_URI, null, null, null, null);
		mAdapter = new CollectionAdapter(getActivity(),cursor);
		lv_tag.setAdapter(mAdapter);
	}
	
}
