/*
 * Uses the platform's horizontal progress style and runs continuously without needing progress
 * values.
 */
package com.evralix.familysafe.view.horizonprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A thin horizontal bar that runs while a map request is in progress.
 */
public class SmoothProgressBar extends ProgressBar {

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(true);
    }
}
