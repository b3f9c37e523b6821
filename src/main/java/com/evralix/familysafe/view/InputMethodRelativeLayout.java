/*
 * Detects the soft keyboard by watching this layout's height change. It works when the window
 * resizes for the keyboard. A registered listener hears whether the keyboard is shown, along with
 * the new size.
 */
package com.evralix.familysafe.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that reports the soft keyboard: a shrinking height means it came up, a
 * growing height that it went away.
 */
public class InputMethodRelativeLayout extends RelativeLayout {

    public interface OnSizeChangedListenner {
        void onSizeChange(boolean shown, int w, int h);
    }

    private OnSizeChangedListenner mListener;

    public InputMethodRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListenner(OnSizeChangedListenner listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // oldh is 0 on the first layout, which is no keyboard change.
        if (mListener != null && oldh != 0 && h != oldh) {
            // For example, a drop from 1800 to 1100 reports shown as true, and the later rise back
            // to 1800 reports false.
            mListener.onSizeChange(h < oldh, w, h);
        }
    }
}
