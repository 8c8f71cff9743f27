package com.calbelix.mobileiq.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * The animations of the test screens: start() of an animator shows the view, reverse() hides it again.
 */
public class AnimationHelper {

    /** Grows the view's height from 0 to height. */
    public static ValueAnimator createHeightAnimator(final View view, int height) {
        ValueAnimator animator = ValueAnimator.ofInt(0, height);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        return animator;
    }

    /** Slides the view down by distance pixels into its place. */
    public static ValueAnimator createSlideAnimator(View view, int distance) {
        return ObjectAnimator.ofFloat(view, "translationY", -distance, 0).setDuration(300);
    }

    /** Unfolds the view from its top while it moves down by offset pixels into its place. */
    public static Animator createExpandAnimator(View view, int offset) {
        view.setPivotY(0);
        return ObjectAnimator.ofPropertyValuesHolder(view, PropertyValuesHolder.ofFloat("translationY", -offset, 0),
                PropertyValuesHolder.ofFloat("scaleY", 0, 1)).setDuration(300);
    }

    /** Turns a view round its centre, once a second, until cancelled. */
    public static RotateAnimation createRotateAnimation() {
        RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }
}
