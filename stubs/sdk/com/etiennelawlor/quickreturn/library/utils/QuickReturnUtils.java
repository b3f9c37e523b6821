/*
 * Stand-in for QuickReturn's QuickReturnUtils (not the vendor's code).
 */
package com.etiennelawlor.quickreturn.library.utils;

import android.content.Context;

public class QuickReturnUtils {
    public static int dp2px(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
