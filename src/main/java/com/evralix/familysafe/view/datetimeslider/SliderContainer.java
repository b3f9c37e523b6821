/*
 * Shows five cells in a row, each covering one interval of mMinuteInterval minutes and labelled
 * through mFormat. The middle cell holds the current time. Every setter stores its value and
 * rebuilds all cells with refresh, which marks cells outside the min/max range as disabled. A tap
 * on an enabled cell passes that cell's start time to setTime, which is the only path that
 * notifies the listener.
 */
package com.evralix.familysafe.view.datetimeslider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evralix.familysafe.R;

/**
 * A row of time cells, one step (the minute interval) apart, with the current time in the
 * middle. Tapping a cell within the min/max range makes it the current time.
 */
public class SliderContainer extends LinearLayout {

    public interface OnTimeChangeListener {
        void onTimeChange(Calendar time);
    }

    private static final int CELL_COUNT = 5;

    /**
     * The cell text is the date above the weekday, so cells within the same day show the same
     * text.
     */
    private final SimpleDateFormat mFormat = new SimpleDateFormat("M/d\nEEE", Locale.getDefault());
    private OnTimeChangeListener mListener;
    /**
     * Only refresh reads this value, and it works on a clone, so the Calendar passed to setTime is
     * never changed here.
     */
    private Calendar mTime = Calendar.getInstance();
    private Calendar mMinTime;
    private Calendar mMaxTime;
    /**
     * The interval must be positive, because refresh takes the current minute modulo it.
     */
    private int mMinuteInterval = 1;

    public SliderContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < CELL_COUNT; i++) {
            TextView cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            // mCellClickListener is a field initializer, so it is already set before this
            // constructor body runs, even though it is declared further down.
            cell.setOnClickListener(mCellClickListener);
            addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        refresh();
    }

    public void setOnTimeChangeListener(OnTimeChangeListener listener) {
        mListener = listener;
    }

    public void setMinuteInterval(int minutes) {
        mMinuteInterval = minutes;
        refresh();
    }

    public void setMinTime(Calendar time) {
        mMinTime = time;
        refresh();
    }

    public void setMaxTime(Calendar time) {
        mMaxTime = time;
        refresh();
    }

    /** Makes the time current and reports it to the listener. */
    public void setTime(Calendar time) {
        // The caller's Calendar is kept as given, not copied.
        mTime = time;
        refresh();
        if (mListener != null) {
            mListener.onTimeChange(mTime);
        }
    }

    private void refresh() {
        // The middle cell starts at the current time rounded down to the interval.
        Calendar start = (Calendar) mTime.clone();
        int minutes = start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE);
        start.set(Calendar.HOUR_OF_DAY, 0);
        // The Calendar is lenient, so a minute count past 59 rolls into hours. For example, 10:07
        // with a 5-minute interval gives 607 minutes, rounded to 605, which is 10:05.
        start.set(Calendar.MINUTE, minutes - minutes % mMinuteInterval);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // The start steps back two intervals, so in that example the cells begin at 9:55, 10:00,
        // 10:05, 10:10 and 10:15.
        start.add(Calendar.MINUTE, -mMinuteInterval * (CELL_COUNT / 2));
        for (int i = 0; i < CELL_COUNT; i++) {
            long startTime = start.getTimeInMillis();
            start.add(Calendar.MINUTE, mMinuteInterval);
            // Each cell spans from its start up to 1 ms before the next cell's start.
            TimeObject timeObject = new TimeObject(mFormat.format(startTime), startTime, start.getTimeInMillis() - 1);
            // A cell is out of range only when it lies entirely before the minimum or entirely
            // after the maximum. A cell that partly overlaps the range stays enabled.
            boolean outOfBounds = (mMinTime != null && timeObject.endTime < mMinTime.getTimeInMillis())
                    || (mMaxTime != null && timeObject.startTime > mMaxTime.getTimeInMillis());
            TextView cell = (TextView) getChildAt(i);
            cell.setTag(timeObject);
            cell.setText(timeObject.text);
            // A disabled cell does not deliver clicks, so out-of-range times cannot be picked.
            cell.setEnabled(!outOfBounds);
            cell.setTypeface(null, i == CELL_COUNT / 2 ? Typeface.BOLD : Typeface.NORMAL);
            cell.setTextColor(getResources().getColor(outOfBounds ? R.color.slider_out_of_bounds
                    : i == CELL_COUNT / 2 ? R.color.slider_current : R.color.slider_text));
        }
    }

    private final View.OnClickListener mCellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar time = Calendar.getInstance();
            // The new time is the cell's start, so tapping the middle cell rounds the current time
            // down to the interval and still notifies the listener.
            time.setTimeInMillis(((TimeObject) v.getTag()).startTime);
            setTime(time);
        }
    };
}
