/*
 * Lets the user drag one row sideways and reports a long enough drag as a deletion. ACTION_DOWN,
 * seen in onInterceptTouchEvent, records the start point and the row under it. A later move that
 * isSwipe accepts makes the list take over the gesture, and onTouchEvent then moves that row with
 * the finger. On release or cancel the row snaps back. On a release past a third of the width, the
 * listener gets the row's adapter position.
 */
package com.evralix.familysafe.view.swipetodeletelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows follow a sideways swipe. A row let go after moving more than a third of
 * the list's width is reported as deleted; the row itself slides back, the listener removes it.
 */
public class SwipeToDeleteListView extends ListView {

    public interface OnItemDeletedListener {
        void onItemDeleted(SwipeToDeleteListView listView, int position);
    }

    /**
     * The distance a finger must move before a drag counts, scaled for the screen's density.
     */
    private final int mTouchSlop;
    private OnItemDeletedListener mOnItemDeletedListener;
    private float mDownX;
    private float mDownY;
    /**
     * The adapter position under the latest ACTION_DOWN. It is INVALID_POSITION when the touch
     * landed off every row, which disables swiping for that whole gesture.
     */
    private int mSwipePosition = INVALID_POSITION;
    /**
     * The row child being dragged. It is non-null only from the first swipe move until the release
     * or cancel.
     */
    private View mSwipeView;

    public SwipeToDeleteListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnItemDeletedListener(OnItemDeletedListener listener) {
        mOnItemDeletedListener = listener;
    }

    private boolean isSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        // A swipe needs a row under the down point and a horizontal move that is both past the
        // slop and larger than the vertical move. With a slop of 8, dx 20 and dy 5 is a swipe,
        // while dx 20 and dy 25 is left to scroll the list.
        return mSwipePosition != INVALID_POSITION && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mSwipePosition = pointToPosition((int) mDownX, (int) mDownY);
            mSwipeView = null;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && isSwipe(ev)) {
            // Returning true here steals the rest of the gesture from the row views, so later
            // events come to onTouchEvent.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            if (mSwipeView == null && isSwipe(ev)) {
                // getChildAt counts only attached rows, so the adapter position is turned into a
                // child index first.
                mSwipeView = getChildAt(mSwipePosition - getFirstVisiblePosition());
                // The list drops its own handling of this touch (press state, long press).
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
            if (mSwipeView != null) {
                // The row follows the finger from the down point, so it moves for both left and
                // right drags.
                mSwipeView.setTranslationX(ev.getX() - mDownX);
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mSwipeView != null) {
                // The row is put back before the listener runs, so it is in place if the listener
                // keeps it.
                mSwipeView.setTranslationX(0);
                mSwipeView = null;
                // With a width of 900, the threshold is 300 through integer division, so a release
                // 301 pixels away in either direction deletes. A cancel never deletes.
                if (ev.getAction() == MotionEvent.ACTION_UP && Math.abs(ev.getX() - mDownX) > getWidth() / 3
                        && mOnItemDeletedListener != null) {
                    mOnItemDeletedListener.onItemDeleted(this, mSwipePosition);
                }
                // Consuming the release keeps the list from handling it as a click on the row.
                return true;
            }
            break;
        }
        return super.onTouchEvent(ev);
    }
}
