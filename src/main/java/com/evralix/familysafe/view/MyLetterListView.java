/*
 * Draws the 26 letters in equal vertical cells and maps touch positions back to cells. The chosen
 * index is shared between the two methods: touch handling updates it and invalidates, and onDraw
 * colours that letter. During a press the bar takes a pressed background, and on release both the
 * highlight and the background reset.
 */
package com.evralix.familysafe.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evralix.familysafe.R;

/**
 * A vertical A-Z bar. Touching or sliding over it reports the letter under the finger.
 */
public class MyLetterListView extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangedListener mListener;
    /**
     * -1 means no letter is chosen, so no cell is drawn in the chosen colour.
     */
    private int mChoose = -1;

    public MyLetterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(getResources().getDimension(R.dimen.letter_list_text_size));
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each letter gets height / 26 pixels. A 520 px bar gives 20 px cells.
        float cell = (float) getHeight() / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            mPaint.setColor(getResources().getColor(i == mChoose ? R.color.letter_list_chosen : R.color.letter_list_text));
            // Subtracting half of ascent plus descent puts the glyphs' vertical centre at the
            // cell's centre, not their baseline.
            canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + cell / 2 - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // For example, with a height of 520, y = 130 gives 6.5, which truncates to 6, the letter
        // "G".
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            setBackgroundColor(getResources().getColor(R.color.letter_list_pressed));
            // A finger that slides past either end still sends moves, so indexes outside 0 to 25
            // are ignored. The listener fires only when the letter changes.
            if (index != mChoose && index >= 0 && index < LETTERS.length) {
                mChoose = index;
                if (mListener != null) {
                    mListener.onTouchingLetterChanged(LETTERS[index]);
                }
                invalidate();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            setBackgroundColor(Color.TRANSPARENT);
            // Clearing the choice means the next press reports its letter even if it is the same
            // as last time.
            mChoose = -1;
            invalidate();
            break;
        }
        // Claiming every event keeps the moves and the final up coming to this view.
        return true;
    }
}
