/*
 * Wraps a ScrollView in the pull-to-refresh base and allows a pull only while the ScrollView is
 * scrolled to its very top (scrollY 0).
 */
package com.evralix.familysafe.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * Pull to refresh over a ScrollView. The child given in the layout goes into the ScrollView.
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context) {
        return new ScrollView(context);
    }

    @Override
    protected boolean isReadyForPull() {
        return getRefreshableView().getScrollY() == 0;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Every addView overload that ends here puts the child inside the ScrollView instead of
        // this layout. A ScrollView takes only one direct child.
        getRefreshableView().addView(child, index, params);
    }
}
