/*
 * Static helpers for view animations: a linear spin about the view's centre that is returned to
 * the caller, and a one-off translation that is started on the view straight away.
 */
package com.app.elralio.copter.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {

	/**
	 * Turns 0 to 360 degrees about the view's centre; repeat counts extra turns after the first,
	 * so repeat 2 gives three turns of duration each, and fillAfter keeps the final angle.
	 */
	public static AnimationSet rotation(long duration, int repeat) {
		RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setRepeatCount(repeat);
		rotation.setDuration(duration);
		rotation.setFillAfter(true);
		AnimationSet moveLeftAnimationSet;
		moveLeftAnimationSet = new AnimationSet(true);
		moveLeftAnimationSet.addAnimation(rotation);
		moveLeftAnimationSet.setInterpolator(new LinearInterpolator());
		return moveLeftAnimationSet;
	}

	/**
	 * Starts the animation itself and returns nothing; the four floats are TranslateAnimation's
	 * from and to deltas in pixels, and listener may be null.
	 */
	public static void move(final View view, long duration, float movex, float distancex, float movey, float distancey, final Animation.AnimationListener listener) {
		AnimationSet moveLeftAnimationSet;
		moveLeftAnimationSet = new AnimationSet(true);
		TranslateAnimation translateAnimation = new TranslateAnimation(movex, distancex, movey, distancey);
		translateAnimation.setDuration(duration);
		if (listener != null) {
			translateAnimation.setAnimationListener(listener);
		}
		moveLeftAnimationSet.addAnimation(translateAnimation);
		view.startAnimation(moveLeftAnimationSet);
	}
}
