package com.evralix.familysafe.view.datetimeslider;

/**
 * Holds a display text with a start and end time; every field is final and set once by the
 * constructor.
 */
public class TimeObject {
    public final CharSequence text;
    public final long startTime;
    public final long endTime;

    public TimeObject(final CharSequence text,final long startTime,final long endTime){
        this.text = text;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
