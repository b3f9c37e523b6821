/*
 * Creates a preset PopupWindow; the caller still has to set its content view and show it.
 */
package com.evralix.familysafe.utils;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.evralix.familysafe.R;

/**
 * Builds popup windows.
 */
public class PopupHelper {

    /** A wrap-content popup that takes the focus and closes on a touch outside it. */
    public static PopupWindow newBasicPopupWindow(Context context) {
        PopupWindow window = new PopupWindow(context);
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        // Outside-touch dismissal relies on a background drawable being set, so this line is
        // needed for the popup to close when the user touches outside it.
        window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_background));
        return window;
    }
}
