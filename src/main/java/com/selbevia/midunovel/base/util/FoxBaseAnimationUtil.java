/*
 * Wraps view animations and ObjectAnimator for the ad views. The scale runs as a view animation,
 * so clearAnimation stops it, while the slides and the bobbing animate translationY. The bobbing
 * chains itself: each round ends, checks the shared static flag and starts a fresh set, which it
 * stores in bobbingAnimatorSet, so cancelling that set ends the chain.
 */
package com.selbevia.midunovel.base.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * The ad views' animations: a breathing scale, slides up and down, and a bobbing that repeats
 * while isTranlateDownning is set.
 */
public final class FoxBaseAnimationUtil {
    /** Keeps the bobbing of startTranlateDownAnimation going; clear it to stop. */
    public static boolean isTranlateDownning;
    /** The running bobbing, or null. */
    public static AnimatorSet bobbingAnimatorSet;

    /**
     * Shrinks the view to scale around the pivot and back, again and again.
     */
    public static void startScaleAnimation(View view, float scale, float pivotX, float pivotY) {
        // The pivots are absolute pixels within the view; at 600 ms each way with reversing, one
        // full shrink and grow takes 1.2 s.
        ScaleAnimation animation = new ScaleAnimation(1f, scale, 1f, scale, pivotX, pivotY);
        animation.setDuration(600);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }

    public static void clearAnimation(View view) {
        if (view != null) {
            view.clearAnimation();
        }
    }

    /**
     * Slides the view down by its height.
     */
    public static void startTranlateDown(View view, long duration, Animator.AnimatorListener listener) {
        // getHeight is 0 before layout, so a call made too early does not move the view.
        slide(view, 0, view.getHeight(), duration, listener);
    }

    /**
     * Slides the view up from its height below into place.
     */
    public static void startTranlateUp(View view, long duration, Animator.AnimatorListener listener) {
        slide(view, view.getHeight(), 0, duration, listener);
    }

    private static void slide(View view, float from, float to, long duration, Animator.AnimatorListener listener) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", from, to);
        animator.setDuration(duration);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    /**
     * Bobs the view down and back after startDelay, again while isTranlateDownning is set.
     */
    public static void startTranlateDownAnimation(final View view, long startDelay, final Animator.AnimatorListener listener) {
        // Each round moves 8 dp down in 400 ms and back in 400 ms, 800 ms in all.
        float distance = FoxBaseDensityUtils.dp2px(view.getContext(), 8);
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(ObjectAnimator.ofFloat(view, "translationY", 0, distance).setDuration(400),
                ObjectAnimator.ofFloat(view, "translationY", distance, 0).setDuration(400));
        set.setStartDelay(startDelay);
        // The caller's listener is added to every round's new set, so it hears each round's start
        // and end, not only the first.
        if (listener != null) {
            set.addListener(listener);
        }
        set.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                // AnimatorSet reports an end after a cancel, so this flag is what keeps a
                // cancelled round from starting the next one.
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Later rounds get no start delay; the flag is static, so clearing it stops the
                // bobbing on every view.
                if (isTranlateDownning && !cancelled) {
                    startTranlateDownAnimation(view, 0, listener);
                }
            }
        });
        bobbingAnimatorSet = set;
        set.start();
    }
}
