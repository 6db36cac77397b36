/*
 * Makes a view sway about its top centre like a hanging sign. toLeft and toRight each build a set
 * of two rotations, and when the longer rotation ends, its listener starts the opposite set on the
 * same view. Once either set is started, the two keep alternating. The static fields hold only the
 * most recently built set of each direction, and angle is the 25-degree rotation each set uses.
 */
package com.app.elralio.copter.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class StoreAnimationUtil {
    static AnimationSet leftAnimationSet = null;
    static AnimationSet rightAnimationSet = null;
    static float angle=25;

    public static AnimationSet toLeft(final View view) {
        // Both rotations start together and their angles add up. Trace: the first reaches +25 at
        // 800 ms and holds there; the second is then at −12.5, giving +12.5. At 1600 ms the second
        // reaches −25, giving 0. So the view swings out to 12.5 degrees and back to rest.
        RotateAnimation rotateAnimation=new RotateAnimation(0, angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0);
        rotateAnimation.setDuration(800);
        rotateAnimation.setFillAfter(true);
        RotateAnimation rotateAnimation2=new RotateAnimation(0,-angle , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0);
        rotateAnimation2.setDuration(1600);
        rotateAnimation2.setFillAfter(true);
        rotateAnimation2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            // Fires at 1600 ms when the longer rotation finishes, chaining the mirror swing so the
            // motion never stops on its own.
            view.startAnimation(StoreAnimationUtil.toRight(view));
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        leftAnimationSet = new AnimationSet(true);
        leftAnimationSet.addAnimation(rotateAnimation);
        leftAnimationSet.addAnimation(rotateAnimation2);
        leftAnimationSet.setInterpolator(new LinearInterpolator());
        return leftAnimationSet;
    }

    public static AnimationSet toRight(final View view) {
        // Mirror of toLeft: the sum runs 0 → −12.5 at 800 ms → 0 at 1600 ms, after which the
        // listener restarts toLeft.
        RotateAnimation rotateAnimation=new RotateAnimation(0, -angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0);
        rotateAnimation.setDuration(800);
        rotateAnimation.setFillAfter(true);
        RotateAnimation rotateAnimation2=new RotateAnimation(0, angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0);
        rotateAnimation2.setDuration(1600);
        rotateAnimation2.setFillAfter(true);
        rotateAnimation2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(StoreAnimationUtil.toLeft(view));
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rightAnimationSet = new AnimationSet(true);
        rightAnimationSet.addAnimation(rotateAnimation);
        rightAnimationSet.addAnimation(rotateAnimation2);
        rightAnimationSet.setInterpolator(new LinearInterpolator());
        return rightAnimationSet;
    }
}
