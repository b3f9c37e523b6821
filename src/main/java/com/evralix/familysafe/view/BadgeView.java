/*
 * Makes a count badge and inserts it into the view tree around an existing target view. The
 * constructor swaps a FrameLayout into the target's slot in the parent, then places the target and
 * the badge inside it. Because the badge starts as GONE, callers set its text and call show. hide
 * and toggle change only the visibility.
 */
package com.evralix.familysafe.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evralix.familysafe.R;

/**
 * A small count badge over the top right corner of a target view. The target is moved into a
 * FrameLayout that takes its place in its parent, and the badge is laid over it. Hidden at first.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context, View target) {
        super(context);
        setBackgroundResource(R.drawable.badge_background);
        setTextColor(getResources().getColor(R.color.badge_text));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.badge_text_size));
        int padding = getResources().getDimensionPixelSize(R.dimen.badge_padding);
        setPadding(padding, 0, padding, 0);
        setGravity(Gravity.CENTER);
        setVisibility(View.GONE);

        // The target must already be attached to a ViewGroup parent when this constructor runs.
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        // The target is detached first because a view can have only one parent. Its index is saved
        // beforehand so the container can take that same slot.
        parent.removeView(target);
        FrameLayout container = new FrameLayout(context);
        // The container reuses the target's index and layout params, so the parent lays it out
        // exactly where the target was.
        parent.addView(container, index, target.getLayoutParams());
        container.addView(target, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The badge is added after the target so it is drawn above it, pinned to the container's
        // top right corner.
        container.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }

    public void show(boolean animate) {
        setVisibility(View.VISIBLE);
        if (animate) {
            AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
            // The badge fades in from fully transparent to fully opaque over 200 ms.
            fadeIn.setDuration(200);
            startAnimation(fadeIn);
        }
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void toggle() {
        if (getVisibility() == View.VISIBLE) {
            hide();
        } else {
            // When toggling on, the badge always appears without the fade.
            show(false);
        }
    }
}
