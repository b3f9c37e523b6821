/*
 * Stacks a collapsible header above a subclass-supplied content view and turns a downward pull
 * into a refresh. onInterceptTouchEvent decides when a pull starts: the view is not refreshing,
 * the finger has moved down past the touch slop, and the subclass says the content is at its top.
 * onTouchEvent then sizes the header to half the pull. On release, the header either snaps to the
 * refresh height and notifies the listener, or collapses. It stays open until onRefreshComplete,
 * and setHeaderHeight keeps the header text in step with both the height and the refreshing state.
 */
package com.evralix.familysafe.view.pulltorefresh;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evralix.familysafe.R;

/**
 * A header over a refreshable view. Pulling down while the view is at its top opens the header;
 * letting go once it is fully open starts a refresh, which lasts until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    private final LoadingLayout mHeader;
    private final T mRefreshableView;
    private final int mTouchSlop;
    private final int mRefreshHeight;
    private OnRefreshListener<T> mOnRefreshListener;
    private float mDownY;
    private boolean mDragging;
    private boolean mRefreshing;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshHeight = getResources().getDimensionPixelSize(R.dimen.pull_to_refresh_header_height);
        mHeader = new LoadingLayout(context);
        // The header starts at height 0, so it is hidden until a pull.
        super.addView(mHeader, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // This runs during the base constructor, before the subclass's own fields are initialized,
        // so the implementation must not rely on them.
        mRefreshableView = createRefreshableView(context);
        // A weight of 1 with height 0 gives the content all the height the header does not use.
        super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    protected abstract T createRefreshableView(Context context);

    /** True when the refreshable view shows its top, so a pull may start. */
    protected abstract boolean isReadyForPull();

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public LoadingLayout getLoadingLayoutProxy() {
        return mHeader;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public void onRefreshComplete() {
        mRefreshing = false;
        setHeaderHeight(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            mDragging = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && !mRefreshing
                && ev.getY() - mDownY > mTouchSlop && isReadyForPull()) {
            // Once set, dragging stays true until the next down or the end of the gesture.
            mDragging = true;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Reached only when no child took the touch, e.g. over an empty view.
            return isReadyForPull();
        case MotionEvent.ACTION_MOVE:
            // This reuses the intercept test, so a gesture that came straight here still starts a
            // pull only under the same conditions.
            if (onInterceptTouchEvent(ev)) {
                // Half the finger's way, so the header feels heavy.
                setHeaderHeight(Math.max(0, (int) (ev.getY() - mDownY) / 2));
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Only an up on a real pull, with the header at or past the refresh height, starts a
            // refresh. A cancel never does.
            if (mDragging && ev.getAction() == MotionEvent.ACTION_UP
                    && mHeader.getLayoutParams().height >= mRefreshHeight) {
                mRefreshing = true;
                setHeaderHeight(mRefreshHeight);
                if (mOnRefreshListener != null) {
                    mOnRefreshListener.onRefresh(this);
                }
            } else if (!mRefreshing) {
                setHeaderHeight(0);
            }
            mDragging = false;
            return true;
        }
        return false;
    }

    private void setHeaderHeight(int height) {
        mHeader.getLayoutParams().height = height;
        // For example, with a 120 px refresh height, a 100 px header reads as pull and a 130 px
        // header reads as release. The refreshing text takes priority over both.
        mHeader.mStateText.setText(mRefreshing ? R.string.pull_to_refresh_refreshing
                : height >= mRefreshHeight ? R.string.pull_to_refresh_release : R.string.pull_to_refresh_pull);
        mHeader.requestLayout();
    }

    /** The header: the pull state and, below it, the time of the last update. */
    public static class LoadingLayout extends LinearLayout {

        private final TextView mStateText;
        private final TextView mLastUpdatedText;

        LoadingLayout(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            mStateText = new TextView(context);
            mStateText.setTextColor(getResources().getColor(R.color.pull_to_refresh_text));
            addView(mStateText);
            mLastUpdatedText = new TextView(context);
            mLastUpdatedText.setTextColor(getResources().getColor(R.color.pull_to_refresh_text));
            mLastUpdatedText.setVisibility(View.GONE);
            addView(mLastUpdatedText);
        }

        public void setLastUpdatedLabel(CharSequence label) {
            // An empty or null label hides the line, so the header shows only the state text.
            mLastUpdatedText.setText(label);
            mLastUpdatedText.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
        }
    }
}
