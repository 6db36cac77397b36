/*
 * Builds cloud animations: an endless back-and-forth horizontal drift, a 70-degree swing pivoting
 * near the top-left corner, and a short drop into place from above. The static sets are
 * overwritten on every call and hold only the most recently built set.
 */
package com.app.elralio.copter.animation;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class CloudAnimationUtil {
    static AnimationSet moveLeftAnimationSet = null;
    static AnimationSet downAnimationSet = null;
    static float angle=70;



    public static AnimationSet cloudMoveLeft(float movex, long duration) {
        moveLeftAnimationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, movex, 0, 0);
        translateAnimation.setDuration(duration);
        // With REVERSE and Integer.MAX_VALUE repeats, the cloud travels out to movex and back,
        // each leg taking duration, for as long as it is attached.
        translateAnimation.setRepeatCount(Integer.MAX_VALUE);
        translateAnimation.setRepeatMode(Animation.REVERSE);
        moveLeftAnimationSet.addAnimation(translateAnimation);
        return moveLeftAnimationSet;
    }

    public static AnimationSet cloudDown() {
        // Pivot is 10% across the width at the top edge; fillAfter on both the rotation and the
        // set keeps the cloud at 70 degrees after the 500 ms swing.
        RotateAnimation rotateAnimation=new RotateAnimation(0, angle, Animation.RELATIVE_TO_SELF, 0.1f, Animation.RELATIVE_TO_SELF, 0);
        rotateAnimation.setDuration(500);
        rotateAnimation.setFillAfter(true);
        downAnimationSet = new AnimationSet(true);
        downAnimationSet.setFillAfter(true);
        downAnimationSet.addAnimation(rotateAnimation);
        return downAnimationSet;
    }

    public static AnimationSet cloudGone(){
        moveLeftAnimationSet = new AnimationSet(true);
        // Begins 500 px above its resting place and slides down to it in 300 ms, then stays at
        // rest because no fillAfter is set.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -500, 0);
        translateAnimation.setDuration(300);
        moveLeftAnimationSet.addAnimation(translateAnimation);
        return moveLeftAnimationSet;
    }
}
