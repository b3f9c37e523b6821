package com.evralix.familysafe.view.datetimeslider;

/**
 * Contract for a time-span view: it takes values from a TimeObject or another TimeView, exposes
 * start, end and text, and carries an out-of-bounds flag.
 */
public interface TimeView {
    public void setVals(TimeObject timeObject);
    public void setVals(TimeView timeView);
    public long getEndTime();
    public long getStartTime();
    public String getTimeText();
    public boolean isOutOfBounds();
    public void setOutOfBounds(boolean out);
}
