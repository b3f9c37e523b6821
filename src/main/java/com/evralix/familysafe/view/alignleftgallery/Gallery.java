/*
 * Builds one child per adapter item, lays the children side by side from the left padding, and
 * scrolls horizontally by dragging. Because the children match the adapter positions one to one, a
 * child's index is its item position. A data change rebuilds all children. Touch handling splits
 * the work: onInterceptTouchEvent records the down position and takes the gesture only once it
 * moves past the touch slop, so taps still reach the items. After that, onTouchEvent scrolls, and
 * every scroll is clamped to the content.
 */
package com.evralix.familysafe.view.alignleftgallery;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;

/**
 * A horizontal strip of all the adapter's views, starting at the left edge and scrolled by
 * dragging. The children are the item views, in adapter order. A long press never ends in a
 * click.
 */
public class Gallery extends AdapterView<Adapter> {

    private final int mTouchSlop;
    private Adapter mAdapter;
    private float mLastX;
    private boolean mDragging;

    /**
     * Every adapter change drops and rebuilds all item views.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillViews();
        }
    };

    private final View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The child index equals the adapter position because fillViews adds exactly one child
            // per item, in order.
            int position = indexOfChild(v);
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(Gallery.this, v, position, mAdapter.getItemId(position));
            }
        }
    };

    private final View.OnLongClickListener mItemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = indexOfChild(v);
            if (mOnItemLongClickListener != null) {
                mOnItemLongClickListener.onItemLongClick(Gallery.this, v, position, mAdapter.getItemId(position));
            }
            // Always returning true consumes the long press, even with no listener set, so it is
            // never followed by a click.
            return true;
        }
    };

    public Gallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer is detached from the old adapter so that adapter's changes stop rebuilding
        // this view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        // The adapter must not be null, because it is used here straight away.
        mAdapter.registerDataSetObserver(mObserver);
        fillViews();
    }

    private void fillViews() {
        removeAllViews();
        // No view is offered for reuse, and the previous children have already been removed.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View item = mAdapter.getView(i, null, this);
            item.setOnClickListener(mItemClickListener);
            item.setOnLongClickListener(mItemLongClickListener);
            addView(item);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight();
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // An unspecified width lets each child take its full preferred width, however wide the
            // strip becomes.
            measureChild(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
            width += child.getMeasuredWidth();
            height = Math.max(height, child.getMeasuredHeight());
        }
        // The width is the sum of all children plus horizontal padding, and the height is the
        // tallest child plus vertical padding. Both are then limited by the parent's specs.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children sit edge to edge with no gaps, all top-aligned at the top padding.
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        // The content may have shrunk since the last layout, so the current scroll is clamped
        // again.
        scrollTo(clampScroll(getScrollX()), 0);
    }

    private int clampScroll(int x) {
        int count = getChildCount();
        // For example, a last child ending at 900 with right padding 10 in a 400 px view gives a
        // maximum of 510. When the content is narrower than the view, the result is negative and
        // the scroll stays at 0.
        int max = count == 0 ? 0 : getChildAt(count - 1).getRight() + getPaddingRight() - getWidth();
        return Math.max(0, Math.min(x, max));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The down always passes through here first, so the move handling in onTouchEvent
            // starts from this X.
            mLastX = ev.getX();
            mDragging = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mLastX) > mTouchSlop) {
            // X is reset at the moment the drag starts, so the first scroll step does not jump by
            // the slop distance.
            mLastX = ev.getX();
            mDragging = true;
        }
        // Once a drag starts, the gesture belongs to this view until the next down.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Moving the finger left gives a positive dx, which scrolls the content to the right.
            int dx = (int) (mLastX - ev.getX());
            scrollTo(clampScroll(getScrollX() + dx), 0);
            // The fraction left over counts in the next move.
            mLastX -= dx;
        }
        // Claiming the down event lets a drag start on the empty space too.
        return true;
    }
}
