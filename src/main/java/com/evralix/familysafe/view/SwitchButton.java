/*
 * With no labels set, the switch measures to the larger of the minimum width and twice its height.
 */
package com.evralix.familysafe.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A Switch without labels.
 */
public class SwitchButton extends Switch {

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
