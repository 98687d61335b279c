/*
 * Lets the user browse external storage and pick a file, then returns its path to the caller.
 * Browsing starts at the external storage directory. refreshFiles lists a directory through
 * getFiles, which sorts the entries with FileComparator, and then rebinds the list view and the
 * path label. currentPath and fileList are shared by the click listener, the back key handler and
 * refreshFiles, and fileList must match the adapter so that a tapped position maps to the right
 * File. Tapping a file ends with RESULT_OK and an attachPath extra; pressing back at the storage
 * root ends with RESULT_CANCELED.
 */
package com.solvatro.iznote.action;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.adapter.FileAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileManagementActivity extends BaseActivity {
	private ListView fileListView;
	private TextView filePath;
	private String currentPath;
	private List<File> fileList = new ArrayList<File>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.files);

		RelativeLayout re = (RelativeLayout) findViewById(R.id.filesTopLayout);
		re.setBackgroundColor(Color.WHITE);

		currentPath = getSDPath();
		Intent it = getIntent();
		it.getExtras();
		fileListView = (ListView) findViewById(R.id.fileListView);
		filePath = (TextView) findViewById(R.id.file_path);
		try {
			refreshFiles(currentPath);
		} catch (NullPointerException e) {
			finish();
		}
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// arg2 is the tapped row, an index into fileList, which refreshFiles built the
				// adapter's array from in the same order.
				File currentFile = fileList.get(arg2);
				if (currentFile.isDirectory()) {
					currentPath = currentFile.getPath();
					refreshFiles(currentPath);
				} else {
					Intent it = new Intent();
					it.putExtra("attachPath", currentFile.getPath());
					setResult(Activity.RESULT_OK, it);
					finish();
				}

			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back climbs one level per press, compared by path string; only at the storage root
			// does it leave the screen.
			if (Environment.getExternalStorageDirectory().toString().equals(currentPath)) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			} else {
				File file = new File(currentPath);
				currentPath = file.getParent();
				refreshFiles(currentPath);
				filePath.setText(currentPath);
			}

		} else {
			processed = super.onKeyDown(keyCode, event);
		}

		return processed;
	}

	public void refreshFiles(String currentPath) {
		List<File> returnList = getFiles(currentPath);
		// An empty or unreadable directory leaves the previous list and label on screen.
		if (returnList != null && returnList.size() > 0) {
			fileList.clear();
			fileList = returnList;
			File[] fileArray = new File[fileList.size()];
			FileAdapter mAdapter = new FileAdapter(this, fileList.toArray(fileArray));
			fileListView.setAdapter(mAdapter);
			filePath.setText(currentPath);
		}
	}

	// Directories first, then by name
	static class FileComparator implements Comparator<File> {

		@Override
		public int compare(File file1, File file2) {
			if (file1.isDirectory() && !file2.isDirectory()) {
				// Only the sign matters: a directory against a file gives -1000, so directories
				// sort first. Two entries of the same kind fall back to case-sensitive name order,
				// so "Zeta" precedes "alpha".
				return -1000;
			} else if (!file1.isDirectory() && file2.isDirectory()) {
				return 1000;
			} else {
				return file1.getName().compareTo(file2.getName());
			}
		}
	}

	public static List<File> getFiles(String url) {
		File f = new File(url);
		if (f == null) {
			return null;
		}
		// listFiles gives null for a non-directory or an I/O error, and that case yields an empty
		// list.
		File[] flist = f.listFiles();
		List<File> fileList = new ArrayList<File>();
		if (flist != null && flist.length > 0) {
			for (File file : flist) {
				fileList.add(file);
			}
			Collections.sort(fileList, new FileComparator());
		}
		return fileList;
	}

	public static String getSDPath() {
		String path;
		// Both branches yield the external storage directory's path, mounted or not.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdDir = null;
			sdDir = Environment.getExternalStorageDirectory();// get SD card directory

			path = sdDir.getPath();
		} else {
			path = Environment.getExternalStorageDirectory().toString();
		}
		return path;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
