/*
 * Keeps a right-end clear icon in step with the text and treats a tap on that icon as a clear
 * command. A TextWatcher refreshes the icon after every edit. onTouchEvent hit-tests taps against
 * the icon's area. Clearing goes through setText, so the watcher removes the icon again.
 */
package com.evralix.familysafe.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText that shows a clear icon at its right end while it holds text. Tapping the icon
 * empties the field and tells the listener.
 */
public class ClearableEditText extends EditText {

    public interface Listener {
        void didClearText();
    }

    private final Drawable mClearIcon;
    private Listener mListener;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mClearIcon = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        int size = getLineHeight();
        // setCompoundDrawables draws a drawable at its own bounds, so they are set once here to a
        // square one text line high.
        mClearIcon.setBounds(0, 0, size, size);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearIcon();
            }
        });
        // Text given in the layout is set during the superclass constructor, before the watcher
        // exists, so the icon is synced once here.
        updateClearIcon();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    private void updateClearIcon() {
        Drawable[] drawables = getCompoundDrawables();
        // Only the right drawable changes; the left, top and bottom drawables set by others are
        // kept.
        setCompoundDrawables(drawables[0], drawables[1], length() > 0 ? mClearIcon : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tap must end inside the icon's strip at the right edge. For example, width 400,
        // right padding 10 and icon 40 give a hit for x greater than 350.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() > getWidth() - getPaddingRight() - mClearIcon.getBounds().width()) {
            // This fires the watcher, which removes the icon before the listener is told.
            setText("");
            if (mListener != null) {
                mListener.didClearText();
            }
            // Consuming the up event keeps the EditText from handling the tap as a cursor
            // placement.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
