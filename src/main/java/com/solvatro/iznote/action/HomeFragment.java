/*
 * Home screen with four image tiles that each open NoteInfoActivity for a new note in the default
 * system notebook. Three of the tiles add an "action" extra naming the capture mode. It also puts
 * a search box in the options menu, and submitting a query opens SearchActivity with the text
 * under "searchInfo".
 */
package com.solvatro.iznote.action;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solvatro.iznote.R;
import com.solvatro.iznote.iosimpl.SysBookHelper;

import org.peltevia.animation.DeflectImageView;
import org.peltevia.utils.Util;

/**
 * @ClassName: HomeFragment
 * @Description: 首页
 */
public class HomeFragment extends Fragment implements OnClickListener,
		OnQueryTextListener {

	private DeflectImageView cv_note, cv_record, cv_photo, cv_vedio;
	private SearchView mSearchView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		initView(view);
		setListener();
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items already in the host's menu so that only the items from R.menu.main are
		// shown while this fragment is active.
		menu.clear();
		inflater.inflate(R.menu.main, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		mSearchView = (SearchView) searchItem.getActionView();
		mSearchView.setOnQueryTextListener(this);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the tiles' resources and drops the references, because the view hierarchy is
		// gone while the fragment itself may live on.
		Util.releaseResource(cv_note, cv_record, cv_photo, cv_vedio);
		cv_note = null;
		cv_record = null;
		cv_photo = null;
		cv_vedio = null;
		System.gc();
	}

	private void setListener() {
		cv_note.setOnClickListener(this);
		cv_record.setOnClickListener(this);
		cv_photo.setOnClickListener(this);
		cv_vedio.setOnClickListener(this);
	}

	private void initView(View view) {
		cv_note = (DeflectImageView) view.findViewById(R.id.cv_note);
		cv_record = (DeflectImageView) view.findViewById(R.id.cv_recode);
		cv_photo = (DeflectImageView) view.findViewById(R.id.cv_photo);
		cv_vedio = (DeflectImageView) view.findViewById(R.id.cv_vedio);
	}

	@Override
	public void onClick(View v) {
		// The intent is built before the switch, so any click, including an id that matches no
		// case, starts a new note in the default book.
		String notebookID = SysBookHelper
				.getSysBookDefaultId(getActivity());
		Intent intent = new Intent(getActivity(), NoteInfoActivity.class);
		intent.putExtra("notebookId", notebookID);
		intent.putExtra("isNew", true);
		switch (v.getId()) {
		case R.id.cv_note:
			Toast.makeText(getActivity(), "新建笔迹", Toast.LENGTH_SHORT).show();
			break;
		case R.id.cv_recode:
			Toast.makeText(getActivity(), "录音方式新建笔迹", Toast.LENGTH_SHORT).show();
			intent.putExtra("action", "recode");
			break;
		case R.id.cv_photo:
			Toast.makeText(getActivity(), "照相方式新建笔迹", Toast.LENGTH_SHORT).show();
			intent.putExtra("action", "camera");
			break;
		case R.id.cv_vedio:
			Toast.makeText(getActivity(), "录像方式新建笔迹", Toast.LENGTH_SHORT).show();
			intent.putExtra("action", "vedio");
			break;
		}
		startActivity(intent);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returns false so the SearchView's default handling applies; results are shown only on
		// submit.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Intent intent = new Intent(getActivity(), SearchActivity.class);
		intent.putExtra("searchInfo", query);
		startActivity(intent);
		return false;
	}

}
