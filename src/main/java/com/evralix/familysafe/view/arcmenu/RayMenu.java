/*
 * Hosts the ray menu's buttons and adds nothing to the RelativeLayout layout rules.
 */
package com.evralix.familysafe.view.arcmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Container of the ray menu buttons.
 */
public class RayMenu extends RelativeLayout {

    public RayMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
