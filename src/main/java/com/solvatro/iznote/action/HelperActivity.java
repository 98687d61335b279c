/*
 * Shows an ExtendsFrameLayoutView built in code as the whole screen, with the action bar hidden.
 */
package com.solvatro.iznote.action;

import android.os.Bundle;

import com.solvatro.iznote.view.ExtendsFrameLayoutView;

public class HelperActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(new ExtendsFrameLayoutView(this));
		getActionBar().hide();
	}
}
