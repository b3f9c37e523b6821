/*
 * Stand-in for QuickReturn's QuickReturnListViewOnScrollListener (not the vendor's code): as the
 * list scrolls down the header slides up (to headerTranslation, a negative offset) and the footer
 * down (to footerTranslation); scrolling back up brings them back. The scroll offset is taken
 * from the first visible row, as if all rows were that tall. Extra listeners hear every event.
 */
package com.etiennelawlor.quickreturn.library.listeners;

import android.view.View;
import android.widget.AbsListView;

import com.etiennelawlor.quickreturn.library.enums.QuickReturnType;

import java.util.ArrayList;
import java.util.List;

public class QuickReturnListViewOnScrollListener implements AbsListView.OnScrollListener {
    private final View header;
    private final int headerTranslation;
    private final View footer;
    private final int footerTranslation;
    private final List<AbsListView.OnScrollListener> extraListeners = new ArrayList<AbsListView.OnScrollListener>();
    private boolean canSlideInIdleScrollState;
    private int lastScrollY;

    public QuickReturnListViewOnScrollListener(QuickReturnType type, View header, int headerTranslation,
            View footer, int footerTranslation) {
        // The type is ignored here, and any non-null header or footer slides, unlike the library,
        // which picks what slides by type.
        this.header = header;
        this.headerTranslation = headerTranslation;
        this.footer = footer;
        this.footerTranslation = footerTranslation;
    }

    /** With this set, a header or footer left half way slides fully in or out once scrolling stops. */
    public void setCanSlideInIdleScrollState(boolean canSlide) {
        canSlideInIdleScrollState = canSlide;
    }

    public void registerExtraOnScrollListener(AbsListView.OnScrollListener listener) {
        extraListeners.add(listener);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && canSlideInIdleScrollState) {
            if (header != null) {
                header.animate().translationY(header.getTranslationY() > headerTranslation / 2f ? 0 : headerTranslation);
            }
            if (footer != null) {
                footer.animate().translationY(footer.getTranslationY() < footerTranslation / 2f ? 0 : footerTranslation);
            }
        }
        for (AbsListView.OnScrollListener listener : extraListeners) {
            listener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View first = view.getChildAt(0);
        if (first != null) {
            int scrollY = firstVisibleItem * first.getHeight() - first.getTop();
            int delta = scrollY - lastScrollY;
            lastScrollY = scrollY;
            if (header != null) {
                header.setTranslationY(Math.max(headerTranslation, Math.min(0, header.getTranslationY() - delta)));
            }
            if (footer != null) {
                footer.setTranslationY(Math.max(0, Math.min(footerTranslation, footer.getTranslationY() + delta)));
            }
        }
        for (AbsListView.OnScrollListener listener : extraListeners) {
            listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
