/*
 * Slides every child of a wrapper view vertically between its laid-out position and a folded point
 * above the wrapper, to open or close the menu. The shared static excHight sets how far above the
 * wrapper's top the folded point lies, so it must hold the right value before either start method
 * is called. Both directions use one loop and differ only in the animation's start and end.
 */
package com.evralix.familysafe.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Opens and closes a ray menu: each child of the wrapper slides between its place and a point
 * one label height (excHight) above the wrapper's top.
 */
public class StretchAnimations {

    /** Height of a menu label; set by the caller before each animation. */
    public static int excHight;

    public static void startAnimationsIn(ViewGroup viewgroup, int durationMillis, Animation.AnimationListener listener) {
        animateChildren(viewgroup, durationMillis, listener, true);
    }

    public static void startAnimationsOut(ViewGroup viewgroup, int durationMillis, Animation.AnimationListener listener) {
        animateChildren(viewgroup, durationMillis, listener, false);
    }

    private static void animateChildren(ViewGroup viewgroup, int durationMillis, Animation.AnimationListener listener, boolean in) {
        int count = viewgroup.getChildCount();
        // If the wrapper has no children, no animation starts and the listener is never called.
        for (int i = 0; i < count; i++) {
            View child = viewgroup.getChildAt(i);
            // For example, a child at top 120 with excHight 40 folds to -160, which puts it 40 px
            // above the wrapper's top.
            float folded = -(child.getTop() + excHight);
            // Opening runs from the folded offset to 0. Closing runs from 0 to the folded offset.
            Animation animation = new TranslateAnimation(0, 0, in ? folded : 0, in ? 0 : folded);
            animation.setDuration(durationMillis);
            // Folded children stay above the wrapper, clipped, until the caller hides it.
            animation.setFillAfter(!in);
            // The listener hears the last child's animation, which ends together with the others.
            if (i == count - 1) {
                animation.setAnimationListener(listener);
            }
            child.startAnimation(animation);
        }
    }
}
