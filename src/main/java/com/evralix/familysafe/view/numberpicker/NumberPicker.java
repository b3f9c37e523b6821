/*
 * Adds only the constructor used when the platform NumberPicker is inflated from a layout.
 */
package com.evralix.familysafe.view.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform number picker under the app's own tag.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
