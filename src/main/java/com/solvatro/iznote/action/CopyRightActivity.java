package com.solvatro.iznote.action;

import android.os.Bundle;

import com.solvatro.iznote.R;

public class CopyRightActivity extends BaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_copyright);
		// This screen shows only its layout, with no action bar.
		getActionBar().hide();
	}
}
