/*
 * Shows a swipeable intro of four image pages, or goes straight to SplashActivity when CommonUtil
 * reports this is not the first load. A FragmentPagerAdapter creates one MyFragment per entry in
 * res, passing its index through the fragment arguments, and ColorAnimationView gets the pager,
 * the page count and col. Only the last page shows an enter button, which opens SplashActivity and
 * finishes this activity.
 */
package com.solvatro.iznote.action;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.solvatro.iznote.R;
import com.solvatro.iznote.util.CommonUtil;

import org.peltevia.animation.ColorAnimationView;
import org.peltevia.utils.Util;

/**
 * guid页面，用于展示app新功能、新的变化
 *
 */
public class GuidActivity extends FragmentActivity {

	/**
	 * One image per page; its length sets the page count and which page gets the enter button.
	 */
	private static final int[] res = {
			R.drawable.help_more_functions,
			R.drawable.help_network_extract,
			R.drawable.note_book,
			R.drawable.user_center,
	};

	/**
	 * Five values passed with the page count to ColorAnimationView, one more than there are pages.
	 */
	private static final int[] col = {
			0xFF33B5E5, 0xFFAA66CC, 0xFF99CC00, 0xFFFFBB33,
	     	0xFFFF4444,
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not a first launch: open SplashActivity and finish this activity.
		if (!CommonUtil.isFirstLoad(this)) {
			// 跳转到主页面
			Intent intent = new Intent();
			intent.setClass(GuidActivity.this, SplashActivity.class);
			startActivity(intent);
			finish();
		}
		setContentView(R.layout.activity_guid);

		MyFragmentStatePager adpter = new MyFragmentStatePager(getSupportFragmentManager());
		ColorAnimationView colorAnimationView =
				(ColorAnimationView) findViewById(R.id.ColorAnimationView);
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(adpter);
		colorAnimationView.setmViewPager(viewPager, res.length, col);
	}


	public class MyFragmentStatePager extends FragmentPagerAdapter {

		public MyFragmentStatePager(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return MyFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			return  res.length;
		}

	}

	public static class MyFragment extends Fragment {

		private View view;

		/**
		 * The position is kept in the arguments Bundle so it survives when the framework recreates
		 * the fragment.
		 */
		static MyFragment newInstance(int position){
			MyFragment mf = new MyFragment();
			Bundle args = new Bundle();
			args.putInt("position", position);
			mf.setArguments(args);
			return mf;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Without a container there is nothing to attach to, so no view is built.
			if (container == null) {
				return null;
			}

			int p = getArguments().getInt("position");
			view = inflater.inflate(R.layout.fragment_guid_item, null);
			ImageView iv = (ImageView)view.findViewById(R.id.bg);
			iv.setImageResource(res[p]);
			// Only the last page gets the enter button that leaves the intro.
			if (p == res.length - 1) {
				Button enter = (Button) view.findViewById(R.id.enter);
				enter.setVisibility(View.VISIBLE);
				enter.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), SplashActivity.class);
						startActivity(intent);
						getActivity().finish();
					}
				});
			}
			return view;
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// Releases the page's drawables through Util and drops the view reference once the
			// page is torn down.
			Util.unbindDrawables(view);
			view = null;
			System.gc();
		}

	}

}
