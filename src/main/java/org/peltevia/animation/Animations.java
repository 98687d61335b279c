package org.peltevia.animation;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * 视图切换动画
 */
public class Animations {

	/**
	 * Shows the views of toShow and hides (GONE) those of toHide. inAnim and outAnim are
	 * animation resources played on the shown and hidden views; 0 switches without animation.
	 */
	public static void switchView(Context ctx, View[] toShow, View[] toHide, int inAnim, int outAnim) {
		for (View v : toHide) {
			if (outAnim != 0 && v.getVisibility() == View.VISIBLE) {
				v.startAnimation(AnimationUtils.loadAnimation(ctx, outAnim));
			}
			v.setVisibility(View.GONE);
		}
		for (View v : toShow) {
			v.setVisibility(View.VISIBLE);
			if (inAnim != 0) {
				v.startAnimation(AnimationUtils.loadAnimation(ctx, inAnim));
			}
		}
	}
}
