/*
 * A full-screen help pager: initView builds a ViewFlipper holding one display-sized image per
 * entry of imgResids and, on top of it, a row of dot indicators with the first dot selected.
 * onTouchEvent records the x position on ACTION_DOWN and compares it with the x position on
 * ACTION_UP. It then shows the previous or next page with sliding animations and moves the
 * selected dot. mCurrentIndex is the shared position that keeps the flipper page and the selected
 * dot in step. Swiping forward from the last page finishes the hosting Activity, and destoryBitMap
 * recycles the bitmaps the view keeps.
 */
package com.solvatro.iznote.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.solvatro.iznote.R;

import java.io.InputStream;

public class ExtendsFrameLayoutView extends FrameLayout {

	private ViewFlipper mViewFlipper;
	private LinearLayout mTipLinearLayout;
	/**
	 * Page images in display order; the array length sets both the page count and the dot count,
	 * and its last index is where a forward swipe finishes the Activity.
	 */
	private int[] imgResids = { R.drawable.help_quick_recorder,
			R.drawable.help_network_extract,
			R.drawable.help_stronglyrecommend, R.drawable.help_tuya,
			R.drawable.help_more_functions, };

	private Bitmap mPointNorBitmap;
	private Bitmap mPointSelectBitmap;
	/**
	 * Holds only the most recently decoded page, because initView overwrites it on each loop pass,
	 * so destoryBitMap recycles just that one page image.
	 */
	private Bitmap helpImg;
	private Animation mLeft2RightInAnimation;
	private Animation mLeft2RightOutAnimation;
	private Animation mRight2LeftInAnimation;
	private Animation mRight2LeftOutAnimation;
	/**
	 * Current page and selected dot, kept within 0 to imgResids.length - 1 except after a forward
	 * swipe from the last page, when it reaches imgResids.length while the Activity finishes.
	 */
	private int mCurrentIndex = 0;
	/**
	 * X position of the last ACTION_DOWN, compared with the ACTION_UP position to choose the swipe
	 * direction.
	 */
	private float startX;
	private int mDisplayWidth;
	private int mDisplayHeight;
	private long duration = 500;
	/**
	 * Kept as an Activity rather than a plain Context so a forward swipe past the last page can
	 * call finish().
	 */
	private Activity context;


	public ExtendsFrameLayoutView(Activity context) {
		super(context);
		this.context = context;
		initView();
	}



	public ExtendsFrameLayoutView(Activity context,AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}



	public ExtendsFrameLayoutView(Activity context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
	}



	@SuppressWarnings("deprecation")
	public void initView() {
		// Pages, padding and animations are sized from the whole display rather than this view's
		// measured size, so each slide moves one full display width.
		mDisplayWidth = this.getResources().getDisplayMetrics().widthPixels;
		mDisplayHeight = this.getResources().getDisplayMetrics().heightPixels;

		mViewFlipper = new ViewFlipper(context);
		mTipLinearLayout = new LinearLayout(context);

		mPointNorBitmap = readBitMap(context, R.drawable.btn_normal);
		mPointSelectBitmap = readBitMap(context, R.drawable.btn_focus);

		for (int i = 0, ii = imgResids.length; i < ii; i++) {
			ImageView imageView = new ImageView(context);
			helpImg = readBitMap(context, imgResids[i]);
			
			imageView.setImageBitmap(helpImg);
			// Each page gets fixed display-sized params and FIT_XY, which stretches every image to
			// exactly fill the screen.
			LayoutParams layoutParams = new LayoutParams(mDisplayWidth,
					mDisplayHeight);
			layoutParams.leftMargin = 0;
			layoutParams.rightMargin = 0;
			imageView.setLayoutParams(layoutParams);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY); 
			imageView.setPadding(0, 0, 0, 0);
			mViewFlipper.addView(imageView);
		}

		for (int i = 0, ii = imgResids.length; i < ii; i++) {
			ImageView imageView = new ImageView(context);
			imageView.setLayoutParams(new Gallery.LayoutParams(11, 11));
			imageView.setPadding(5, 2, 0, 0);
			if (i == 0) {// 默认选中第一张图片
				imageView.setImageBitmap(mPointSelectBitmap);
			} else {
				imageView.setImageBitmap(mPointNorBitmap);
			}
			mTipLinearLayout.addView(imageView);
		}

		// The flipper is added before the dot row so the FrameLayout draws the dots on top of the
		// pages.
		this.addView(mViewFlipper);
		this.addView(mTipLinearLayout);
		mTipLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.BOTTOM);

		// Side padding of a third of the width and top padding of half the height push the dots to
		// the lower middle; a 1080x1920 display gives 360 px on each side, 960 px on top and
		// 1920/22 = 87 px at the bottom.
		mTipLinearLayout.setPadding(mDisplayWidth / 3, mDisplayHeight / 2,
				mDisplayWidth / 3, mDisplayHeight / 22);

		// The Left2Right pair serves a rightward swipe back to the previous page: the new page
		// enters from -width and the old one leaves to +width; the Right2Left pair mirrors this.
		mLeft2RightInAnimation = new TranslateAnimation(-mDisplayWidth, 0, 0, 0);
		mLeft2RightInAnimation.setDuration(duration);
		mLeft2RightOutAnimation = new TranslateAnimation(0, mDisplayWidth, 0, 0);
		mLeft2RightOutAnimation.setDuration(duration);
		mRight2LeftInAnimation = new TranslateAnimation(mDisplayWidth, 0, 0, 0);
		mRight2LeftInAnimation.setDuration(duration);
		mRight2LeftOutAnimation = new TranslateAnimation(0, -mDisplayWidth, 0,
				0);
		mRight2LeftOutAnimation.setDuration(duration);

	}

	/**
	 * Decodes a raw resource as RGB_565, which uses 2 bytes per pixel and no alpha, with the
	 * purgeable flags set to lower memory use for the full-screen images.
	 */
	public Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// 获取资源图片
		InputStream is = getResources().openRawResource(resId);
		return BitmapFactory.decodeStream(is, null, opt);
	}

	/**
	 * Recycled bitmaps can no longer be drawn, so call this only once the view will not be drawn
	 * again.
	 */
	public void destoryBitMap() {
		if (!helpImg.isRecycled()) {
			helpImg.recycle();
		}

		if (!mPointSelectBitmap.isRecycled()) {
			mPointSelectBitmap.recycle();
		}

		if (!mPointNorBitmap.isRecycled()) {
			mPointNorBitmap.recycle();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Starts as true so ACTION_DOWN is consumed; returning false there would stop the later
		// ACTION_UP from reaching this view.
		boolean handled = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			ImageView imageView;
			// The dot of the page being left, taken before the index changes so it can be reset to
			// the normal image afterwards.
			ImageView lastImageView = (ImageView) mTipLinearLayout
					.getChildAt(mCurrentIndex);
			if (event.getX() > startX) {
				mViewFlipper.setInAnimation(mLeft2RightInAnimation);
				mViewFlipper.setOutAnimation(mLeft2RightOutAnimation);
				mCurrentIndex--;
				// On the first page a rightward swipe clamps the index to 0 and re-marks the first
				// dot, and the break skips the dot swap below.
				if (mCurrentIndex < 0) {
					mCurrentIndex = 0;
					imageView = (ImageView) mTipLinearLayout.getChildAt(mCurrentIndex);
					imageView.setImageBitmap(mPointSelectBitmap);
					break;
				} else {
					mViewFlipper.showPrevious();
				}
			} else if (event.getX() < startX) {
				mViewFlipper.setInAnimation(mRight2LeftInAnimation);
				mViewFlipper.setOutAnimation(mRight2LeftOutAnimation);
				mCurrentIndex++;
				// Past the last page the Activity finishes instead of wrapping around. handled goes
				// false so the dot update does not use the out-of-range index.
				if (mCurrentIndex > imgResids.length - 1) {
					context.finish();
					handled = false;
				} else {
					mViewFlipper.showNext();
				}
			} else {
				// Equal x positions count as a tap: nothing moves and the dots are left as they
				// are.
				break;
			}

			// For example, a leftward swipe from index 1 makes index 2, selects dot 2 and sets dot
			// 1 back to the normal image.
			if (handled) {
				imageView = (ImageView) mTipLinearLayout.getChildAt(mCurrentIndex);
				imageView.setImageBitmap(mPointSelectBitmap);
				if (lastImageView != null) {
					lastImageView.setImageBitmap(mPointNorBitmap);
				}
			}
			break;
		default:
			break;
		}
		return handled;
	}
}
