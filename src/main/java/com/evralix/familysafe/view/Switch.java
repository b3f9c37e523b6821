/*
 * Measures and draws a custom two-state switch on top of CompoundButton's checked state and
 * toggling. The labels drive the width in onMeasure. onDraw reads isChecked each time, so the
 * setters and setChecked only need to trigger a new layout or a redraw. The thumb covers one half
 * of the track, and the label for the current state sits in the other half.
 */
package com.evralix.familysafe.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.evralix.familysafe.R;

/**
 * An on/off switch drawn as a track with a thumb: on (checked) puts the thumb at the right and
 * shows the left label in the free half; off puts it at the left and shows the right label.
 * A tap toggles it, as for any CompoundButton.
 */
public class Switch extends CompoundButton {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private String mTextLeft;
    private String mTextRight;

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(getResources().getDimension(R.dimen.switch_text_size));
    }

    /** Label shown while checked. */
    public void setTextLeft(String text) {
        mTextLeft = text;
        // The measured width depends on the label widths, so a new label needs a new layout as
        // well as a redraw.
        requestLayout();
        invalidate();
    }

    /** Label shown while not checked. */
    public void setTextRight(String text) {
        mTextRight = text;
        requestLayout();
        invalidate();
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getResources().getDimensionPixelSize(R.dimen.switch_height);
        // Each half holds the wider label plus half a height of margin on both sides.
        float half = Math.max(labelWidth(mTextLeft), labelWidth(mTextRight)) + height;
        // For example, labels of 60 and 40 px with a height of 30 give a half of 90 and a width of
        // 180, unless the minimum width is larger.
        int width = Math.max(getResources().getDimensionPixelSize(R.dimen.switch_min_width), (int) (2 * half));
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private float labelWidth(String text) {
        // A missing label adds no width.
        return text == null ? 0 : mPaint.measureText(text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // A radius of half the height gives the track and the thumb fully round ends.
        float radius = height / 2;
        float half = width / 2;
        boolean checked = isChecked();
        mPaint.setColor(getResources().getColor(checked ? R.color.switch_track_on : R.color.switch_track_off));
        mRect.set(0, 0, width, height);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);

        float inset = getResources().getDimension(R.dimen.switch_thumb_inset);
        // The thumb fills the right half when checked and the left half otherwise.
        float thumbLeft = checked ? half : 0;
        mPaint.setColor(getResources().getColor(R.color.switch_thumb));
        // The inset leaves a margin of track visible around the thumb on all four sides.
        mRect.set(thumbLeft + inset, inset, thumbLeft + half - inset, height - inset);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);

        String label = checked ? mTextLeft : mTextRight;
        if (label != null) {
            mPaint.setColor(getResources().getColor(R.color.switch_text));
            // The label is centred in the free half, at a quarter or three quarters of the width.
            // It is placed vertically on the middle line, using the same ascent/descent shift used
            // for centring text elsewhere.
            canvas.drawText(label, checked ? half / 2 : half * 3 / 2, radius - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
        }
    }
}
