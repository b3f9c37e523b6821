/*
 * Wraps an ExpandableListView in the pull-to-refresh base, which builds the list through
 * createRefreshableView and asks isReadyForPull whether a pull may start. The constructor installs
 * one scroll listener on the list permanently. A caller's own scroll listener is therefore kept in
 * a field and fed every event, rather than replacing the built-in one. Each onScroll call sets
 * mLastItemVisible, and the next change to the idle state reads that flag to decide whether to
 * report the last item.
 */
package com.evralix.familysafe.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

/**
 * Pull to refresh over an ExpandableListView. It also tells when the list comes to rest with its
 * last item in sight, and passes the list's scroll events on.
 */
public class PullToRefreshExpandableListView extends PullToRefreshBase<ExpandableListView> {

    private OnLastItemVisibleListener mOnLastItemVisibleListener;
    private AbsListView.OnScrollListener mOnScrollListener;
    private boolean mLastItemVisible;

    public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This must remain the list's only scroll listener; the class's setOnScrollListener only
        // changes the forwarding target. Setting a listener on the list directly would drop
        // last-item tracking.
        getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires once each time scrolling settles, not on every scroll frame, and only if
                // the latest onScroll left the flag set.
                if (scrollState == SCROLL_STATE_IDLE && mLastItemVisible && mOnLastItemVisibleListener != null) {
                    mOnLastItemVisibleListener.onLastItemVisible();
                }
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Counts the last item as in sight one row early. With 20 items and rows 10 to 18
                // shown, 10 + 9 = 19 >= 19 gives true. An empty list never qualifies.
                mLastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    @Override
    protected ExpandableListView createRefreshableView(Context context) {
        return new ExpandableListView(context);
    }

    @Override
    protected boolean isReadyForPull() {
        ExpandableListView list = getRefreshableView();
        // Ready when the list has no rows, or when its first row is position 0 with its top not
        // above the top padding, meaning fully scrolled up. getChildAt(0) exists here because the
        // child count is not 0.
        return list.getChildCount() == 0
                || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
    }

    public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        mOnLastItemVisibleListener = listener;
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    /** Shows the view in the list's place while the list is empty (moved here if it has a parent). */
    public void setEmptyView(View emptyView) {
        // A view can have only one parent, so it is detached from the layout it was inflated into
        // before being added here.
        if (emptyView.getParent() != null) {
            ((ViewGroup) emptyView.getParent()).removeView(emptyView);
        }
        // Zero height with a weight of 1 sizes the empty view from the space left over in this
        // layout.
        addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        getRefreshableView().setEmptyView(emptyView);
    }
}
