/*
 * Implements all three callbacks as empty methods, so subclasses override only the ones they need.
 */
package org.peltevia.animation;

import android.view.animation.Animation;

/**
 * AnimationListener 的空实现，只需覆盖关心的方法
 */
public class SimpleAnimationListener implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
