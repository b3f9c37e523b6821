/*
 * Static date helpers for the app. They parse and format text in several fixed patterns, using the
 * device's default locale and zone; shift instants by the default zone's offset; truncate to local
 * midnight; and build relative "time ago" and stay-duration labels from string resources. No
 * formatter is held in a field, so calls share no formatting state. The friendly-time methods
 * build on toDate, getTimeString and getDateString, and read their text through the App instance's
 * application context, so that instance must exist before they run. The class also serves as a
 * Comparator over Date objects.
 */
package com.evralix.familysafe.utils;

import android.content.Context;
import android.text.TextUtils;

import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.log.Logger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * As a Comparator it orders Date arguments by time. All other members are static and need no
 * instance.
 */
public class DateUtil implements Comparator<Object> {

    // region Variable

    public static final String DateFormatTemplate = "yyyy-M-d";
    /**
     * The Full templates pad month and day to two digits. The plain ones print them unpadded, but
     * when parsing they accept either width.
     */
    public static final String DateFullFormatTemplate = "yyyy-MM-dd";
    public static final String DateTimeFormatTemplate = "yyyy-M-d HH:mm:ss";
    public static final String DateTimeFullFormatTemplate = "yyyy-MM-dd HH:mm:ss";
    public static final String DateTimeWithoutSecFormatTemplate = "yyyy-M-d HH:mm";
    public static final String TimeFormatTemplate = "HH:mm:ss";
    public static final String TimeHHMMFormatTemplate = "HH:mm";
    public static final String SuperSimpleTimeFormatTemplate = "HH";

    // endregion

    // region Get Min or Max DateTime

    public static Date getSystemMinDate() {
        // Parses through parseDate, so the starting point is local midnight of that day in the
        // default zone. The offset in force at that instant is then added, which moves the value
        // forward for zones east of UTC and back for zones west.
        String minDateStr = "1900-01-01";
        Date minDate = parseDate(minDateStr);

        long millis = minDate.getTime();
        TimeZone tz = TimeZone.getDefault();
        int mOffset = tz.getOffset(millis);
        Date minDate1 = new Date(millis + mOffset);

        return minDate1;
    }

    public static Date getSystemMaxDate() {
        // Takes the same steps as getSystemMinDate: local midnight from parseDate, then shifted by
        // the default zone's offset at that instant.
        String maxDateStr = "3000-12-31";
        Date maxDate = parseDate(maxDateStr);

        long millis = maxDate.getTime();
        TimeZone tz = TimeZone.getDefault();
        int mOffset = tz.getOffset(millis);
        Date maxDate1 = new Date(millis + mOffset);

        return maxDate1;
    }

    // endregion

    // region Parse DateTime

    public static Date parseDate(String strDate) {
        // Starts from the current time, so text that does not fit DateFormatTemplate returns now
        // rather than null, and the failure is only logged. A null argument is not a
        // ParseException, so it propagates.
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormatTemplate, Locale.getDefault());
        try {
            date = dateFormat.parse(strDate);
        } catch (ParseException e) {
            Logger.ex(e);
        }
        return date;
    }

    public static Date parseDateTime(String strDate) {
        // Unlike parseDate, a parse failure here yields getSystemMinDate instead of the current
        // time.
        Date date = getSystemMinDate();
        SimpleDateFormat dateFormat = new SimpleDateFormat(DateTimeFormatTemplate, Locale.getDefault());
        try {
            date = dateFormat.parse(strDate);
        } catch (ParseException e) {
            Logger.ex(e);
        }
        return date;
    }

    public static Date parseFullDateTime(String strDate) {
        Date date = getSystemMinDate();
        // Uses DateFullFormatTemplate, a date-only pattern. Any time of day after the date is
        // ignored, so the result is local midnight.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DateFullFormatTemplate, Locale.getDefault());
        try {
            date = dateFormat.parse(strDate);
        } catch (ParseException e) {
            Logger.ex(e);
        }
        return date;
    }

    public static Date parseFromJson(String jsonDate) {
        String strMillis;
        Date date = getSystemMinDate();

        // The millisecond count is read from index 6 up to the first '+'. If there is no '+',
        // indexOf gives -1 and substring throws, and that is not caught. Only a non-numeric middle
        // part falls back to getSystemMinDate. Text after the '+' does not affect the instant.
        int posEnd = jsonDate.indexOf("+");
        strMillis = jsonDate.substring(6, posEnd);
        try {
            long millis = Long.parseLong(strMillis);
            date = new Date(millis);
        } catch (NumberFormatException e) {
            Logger.ex(e);
        }
        return date;
    }

    // endregion

    // region Format DateTime

    public static String dateToString(Date date) {
        // A null date is not handled here, unlike in dateTimeToString, which returns an empty
        // string.
        SimpleDateFormat format = new SimpleDateFormat(DateFormatTemplate, Locale.getDefault());
        return format.format(date);
    }

    public static String dateToStringFull(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(DateFullFormatTemplate, Locale.getDefault());
        return format.format(date);
    }

    public static String dateTimeToString(Date date) {
        String s;
        // A null date maps to an empty string instead of being formatted.
        if (date != null) {
            SimpleDateFormat format = new SimpleDateFormat(DateTimeFormatTemplate, Locale.getDefault());
            s = format.format(date);
        } else {
            s = "";
        }

        return s;
    }

    public static String dateTimeNoSecToString(Date date) {
        String s;
        if (date != null) {
            SimpleDateFormat format = new SimpleDateFormat(DateTimeWithoutSecFormatTemplate, Locale.getDefault());
            s = format.format(date);
        } else {
            s = "";
        }

        return s;
    }

    public static String getCurrentTimeZone() {
        String currentTimeZone;
        // Builds the hour offset as a string from the raw offset, truncated toward zero, plus one
        // while daylight time is in effect now. Example: a raw offset of 28,800,000 ms gives 8,
        // and 19,800,000 ms gives 5 because the half hour is dropped.
        boolean inDaylight = TimeZone.getDefault().inDaylightTime(new Date());
        int rawOffset = TimeZone.getDefault().getRawOffset();
        int offset = rawOffset / (60 * 60 * 1000);
        if (!inDaylight) {
            currentTimeZone = String.valueOf(offset);
        } else {
            currentTimeZone = String.valueOf(offset + 1);
        }
        return currentTimeZone;
    }

    public static String dateTimeToUtcString(Date date) {
        // The instant is shifted by convertToUtcTime and then formatted in the default zone, so
        // the printed fields are the UTC wall-clock reading. This uses the unpadded template.
        Date utcDate = convertToUtcTime(date);
        SimpleDateFormat format = new SimpleDateFormat(DateTimeFormatTemplate, Locale.getDefault());
        return format.format(utcDate);
    }

    public static String dateTimeToFullUtcString(Date date) {
        // Same shift as dateTimeToUtcString, printed with the padded date-time template.
        Date utcDate = convertToUtcTime(date);
        SimpleDateFormat format = new SimpleDateFormat(DateTimeFullFormatTemplate, Locale.getDefault());
        return format.format(utcDate);
    }

    public static String dateToString(Date date, String type) {
        String str = null;
        SimpleDateFormat format = new SimpleDateFormat(DateFormatTemplate, Locale.getDefault());
        // Only the exact strings SHORT, MEDIUM and FULL match, each picking the default-locale
        // date style of that name. Any other value returns null, and a null type throws.
        if (type.equals("SHORT")) {
            str = DateFormat.getDateInstance(DateFormat.SHORT).format(date);
        } else if (type.equals("MEDIUM")) {
            str = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
        } else if (type.equals("FULL")) {
            str = DateFormat.getDateInstance(DateFormat.FULL).format(date);
        }
        return str;
    }

    public static String getDateString(String datetime) {
        String datestring;
        Date date = parseDateTime(datetime);
        // Parses with parseDateTime, so unreadable text prints as the getSystemMinDate date. The
        // output uses the default locale's default date style.
        DateFormat format = DateFormat.getDateInstance();
        datestring = format.format(date);
        return datestring;
    }

    public static String getTimeString(String datetime) {
        String time;
        // The text must fit DateTimeFormatTemplate. The time of day is then printed as two-digit
        // HH:mm:ss.
        Date date = parseDateTime(datetime);
        SimpleDateFormat format = new SimpleDateFormat(TimeFormatTemplate, Locale.getDefault());
        time = format.format(date);
        return time;
    }

    public static String getTimeString(Date datetime) {
        String time;
        SimpleDateFormat format = new SimpleDateFormat(TimeFormatTemplate, Locale.getDefault());
        time = format.format(datetime);
        return time;
    }

    public static String getHHMMString(Date datetime) {
        String time;
        SimpleDateFormat format = new SimpleDateFormat(TimeHHMMFormatTemplate, Locale.getDefault());
        time = format.format(datetime);
        return time;
    }

    public static Date getCurrentDatePart() {
        Date dateTime = getCurrentDateTime();

        return getDatePart(dateTime);
    }

    public static Date getDatePart(Date dateTime) {
        // Goes through a Calendar in the default zone, so the midnight returned is local midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateTime);

        Calendar newCalendar = getDatePart(calendar);

        return newCalendar.getTime();
    }

    public static Calendar getDatePart(Calendar calendar) {
        // Works on a new calendar, so the caller's calendar keeps its time. The new one uses the
        // default zone and locale, not those of the argument.
        Calendar newCalendar = Calendar.getInstance();
        newCalendar.setTimeInMillis(calendar.getTimeInMillis());
        // Set, not cleared: clearing HOUR and HOUR_OF_DAY keeps AM_PM, which gives noon after midday.
        newCalendar.set(Calendar.HOUR_OF_DAY, 0);
        // Cleared fields count as zero when the time is recomputed, so together with the hour set
        // above the result is local midnight.
        newCalendar.clear(Calendar.MINUTE);
        newCalendar.clear(Calendar.SECOND);
        newCalendar.clear(Calendar.MILLISECOND);
        return newCalendar;
    }

    public static Date getCurrentDateTime() {
        return new Date();
    }

    public static String getCurrentDateTimeString() {
        return dateTimeToString(getCurrentDateTime());
    }

    public static String getCurrentUtcDateTimeString() {
        return dateTimeToUtcString(getCurrentDateTime());
    }

    // endregion

    // region to UTC time

    public static Date convertToUtcTime(Date localTime) {
        // Subtracts the default zone's offset at this instant. Example: with a +8 hour offset,
        // 10:00 local becomes an instant that formats as 02:00 in the same zone, which is the UTC
        // clock reading. The returned Date is a different instant, meant only for formatting in
        // the default zone.
        long millis = localTime.getTime();
        TimeZone tz = TimeZone.getDefault();
        int mOffset = tz.getOffset(millis);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis - mOffset);
        Date date = c.getTime();
        return date;

    }

    public static Date convertToLocalTime(Date utcTime) {
        // The reverse of convertToUtcTime: adds the offset, looked up at the input instant.
        long millis = utcTime.getTime();
        TimeZone tz = TimeZone.getDefault();
        int mOffset = tz.getOffset(millis);

        Date date = new Date(millis + mOffset);
        return date;
    }

    public static Date getOneDayEnd(Date date) {
        // Any time on a given day yields 23:59:59.000 of that same day. It is found as local
        // midnight plus one calendar day minus one second, so the calendar follows daylight-saving
        // changes rather than adding a fixed 86,400 seconds.
        Date fromTime = getDatePart(date);
        Date toTime;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fromTime);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.SECOND, -1);
        toTime = calendar.getTime();

        return toTime;
    }

    public static String getLocalDateTimeString(Date utcTime) {
        // Expects an instant already shifted as by convertToUtcTime. It adds the offset back and
        // prints the result unpadded.
        Date localDate = convertToLocalTime(utcTime);
        return dateTimeToString(localDate);
    }

    public static long getMillisTime(String dateStr) {
        long time;
        // A null or empty string, or one that does not parse, yields the current time, not zero.
        if (TextUtils.isEmpty(dateStr))
            time = new Date().getTime();
        else {
            // Parsed in the default zone with the unpadded template, which also accepts two-digit
            // months and days.
            SimpleDateFormat sdf = new SimpleDateFormat(DateTimeFormatTemplate, Locale.getDefault());
            Date date = new Date();
            try {
                date = sdf.parse(dateStr);
            } catch (ParseException e) {
                Logger.ex(e);
            }
            time = date.getTime();
        }
        return time;
    }

    public static long getMillsTime2(String dateStr) {
        long time;
        if (TextUtils.isEmpty(dateStr))
            time = new Date().getTime();
        else {
            SimpleDateFormat sdf = new SimpleDateFormat(DateTimeFormatTemplate, Locale.getDefault());
            Date date = new Date();
            try {
                // Expects at least 19 characters in "yyyy-MM-ddTHH:mm:ss" form. Anything after
                // them, such as fractions or a zone suffix, is dropped, and the 'T' is replaced so
                // the text matches DateTimeFormatTemplate. Shorter input makes substring throw,
                // and that exception is not caught. Text that does not parse gives the current time.
                String dateStrTem = dateStr.substring(0, 19).replace('T', ' ');
                Logger.d("getMillsTime2-dateStrTem=" + dateStrTem);
                date = sdf.parse(dateStrTem);
            } catch (ParseException e) {
                Logger.ex(e);
            }
            time = date.getTime();
        }
        return time;
    }

    public static long parseDatetime(String datetime) {
        SimpleDateFormat formatter;
        // Returns 0 on any failure, including null or malformed text, since every Exception is
        // caught. Parsing uses a fixed GMT+8 zone rather than the device zone, so the same text
        // gives the same millis on every device.
        long retVal = 0;
        try {
            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            retVal = formatter.parse(datetime).getTime();
        } catch (Exception e) {
            Logger.ex(e);
        }

        return retVal;
    }

    public static String getStrTime(long millisTime) {
        Date date;
        // Formats in the default zone. ms2Date formats the same millis in GMT instead.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisTime);
        date = calendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat(DateTimeFormatTemplate, Locale.getDefault());
        return sdf.format(date);
    }

    // endregion

    @Override
    public int compare(Object arg0, Object arg1) {
        // Both arguments must be Dates: anything else throws ClassCastException, and null throws
        // NullPointerException. Sorting with this comparator puts the earliest first.
        Date begin, end;
        begin = (Date) arg0;
        end = (Date) arg1;

        return begin.compareTo(end);
    }

    public static boolean compareDate(Object arg0, Object arg1) {
        // True only when the first date is strictly later. Equal dates give false.
        Date begin, end;
        begin = (Date) arg0;
        end = (Date) arg1;

        return begin.after(end);
    }

    public static String ms2Date(long ms) {
        SimpleDateFormat formatter;
        // Because the formatter is set to GMT, the output does not depend on the device zone.
        // Example: 3,600,000 ms always prints a time of 01:00:00.
        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        TimeZone tz = TimeZone.getTimeZone("GMT");
        formatter.setTimeZone(tz);
        Date datetime = new Date(ms);
        return formatter.format(datetime);
    }

    public static String secondToMinute(String second) {
        int reVal;
        // Rounds up to whole minutes: 0 gives 0, 59 and 60 give 1, and 61 gives 2. Negative input
        // also rounds toward positive, so -90 gives -1. A non-numeric string throws
        // NumberFormatException.
        int sec = Integer.parseInt(second);
        int minute = sec / 60;
        if (minute == 0) {

            if (sec % 60 > 0) {
                reVal = 1;
            } else {
                reVal = 0;
            }

        } else {
            if (sec % 60 > 0) {
                reVal = minute + 1;
            } else {
                reVal = minute;
            }
        }

        return String.valueOf(reVal);
    }

    public static int secondToMinute(int sec) {
        int reVal;
        // Same ceiling as the String overload. The minute == 0 branch yields what the general
        // branch would: 30 seconds gives 0 + 1 = 1.
        int minute = sec / 60;
        if (minute == 0) {

            if (sec % 60 > 0) {
                reVal = 1;
            } else {
                reVal = 0;
            }

        } else {
            if (sec % 60 > 0) {
                reVal = minute + 1;
            } else {
                reVal = minute;
            }
        }

        return reVal;
    }

    public static int minuteToSecond(String minute) {
        int reVal;
        int min = Integer.parseInt(minute);
        // Multiplies with no overflow check, so a count above Integer.MAX_VALUE / 60 minutes wraps
        // around.
        reVal = min * 60;

        return reVal;
    }

    public static List<String> SortDateList(List<String> timeList) {
        // Sorts the caller's list in place and returns that same list. String order matches time
        // order only for fixed-width text such as DateTimeFullFormatTemplate; with unpadded
        // months, month 10 sorts before month 9.
        Collections.sort(timeList);
        return timeList;
    }

    public static Date toDate(String sdate) {
        Date date = null;
        try {
            // Returns null when the text does not fit yyyy-MM-dd HH:mm:ss, and the friendly-time
            // methods test for that null. A null argument throws NullPointerException, which is
            // not caught.
            SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            date = dateFormater.parse(sdate);
        } catch (ParseException e) {
        }
        return date;
    }

    public static Date getFirstDayOfWeek(Date date) {
        Calendar c = new GregorianCalendar();
        // Weeks start on Monday, so setting DAY_OF_WEEK to Monday moves back to the Monday of that
        // week and keeps the time of day. A Sunday maps to the Monday six days earlier.
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setTime(date);
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        return c.getTime();
    }

    public static Date getDayOfWeek(Date date) {
        // Takes the same steps as getFirstDayOfWeek, so it returns the same Monday.
        Calendar c = new GregorianCalendar();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setTime(date);
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());

        return c.getTime();
    }

    public static String ToFriendlyTime(String sdate) {
        String friendlyTime="";

        // Formats yyyy-MM-dd in the default zone. It is used only to test whether the given time
        // and now fall on the same local day.
        SimpleDateFormat dateFormater2 = new SimpleDateFormat("yyyy-MM-dd");
        Date time = toDate(sdate);
        if (time == null) {
            friendlyTime="Unknown";
        } else {
            String ftime = "";
            Calendar cal = Calendar.getInstance();
            // judge the time
            String curDate = dateFormater2.format(cal.getTime());
            String paramDate = dateFormater2.format(time);
            if (curDate.equals(paramDate)) {
                // Counts whole hours elapsed, truncated. Under one hour it falls back to minutes,
                // and under one minute to the just-now text. Example: 95 minutes ago gives 1 plus
                // the hours label.
                int hour = (int) ((cal.getTimeInMillis() - time.getTime()) / 3600000);
                if (hour == 0) {
                    long minutes = (cal.getTimeInMillis() - time.getTime()) / 60000;
                    if (minutes < 1) {
                        ftime = (App.getInstance().getApplicationContext().getString(R.string.text_date_justnow));
                    } else {
                        ftime = new StringBuilder().append(minutes).append(App.getInstance().getApplicationContext().getString(R.string.text_date_minutesbefore)).toString();
                    }
                } else {
                    ftime = new StringBuilder().append(hour).append(App.getInstance().getApplicationContext().getString(R.string.text_date_hoursbefore)).toString();
                }
            } else {
                // Day numbers come from dividing epoch millis by 86,400,000, which counts UTC
                // days, so they can differ from the local-date test above. When the two day
                // numbers are equal, the hour and minute logic is repeated.
                long lt = time.getTime() / 86400000;
                long ct = cal.getTimeInMillis() / 86400000;
                int days = (int) (ct - lt);
                if (days == 0) {
                    int hour = (int) ((cal.getTimeInMillis() - time.getTime()) / 3600000);
                    if (hour == 0) {
                        long minutes = (cal.getTimeInMillis() - time.getTime()) / 60000;
                        if (minutes < 1) {
                            ftime = (App.getInstance().getApplicationContext().getString(R.string.text_date_justnow));
                        } else {
                            ftime = new StringBuilder().append(minutes).append(App.getInstance().getApplicationContext().getString(R.string.text_date_minutesbefore)).toString();
                        }
                    } else {
                        ftime = new StringBuilder().append(hour).append(App.getInstance().getApplicationContext().getString(R.string.text_date_hoursbefore)).toString();
                    }
                } else if (days == 1) {
                    ftime = App.getInstance().getApplicationContext().getString(R.string.text_date_yesterday);
                } else if (days == 2) {
                    ftime = App.getInstance().getApplicationContext().getString(R.string.text_date_beforeyesterday);
                } else if (days > 2 && days <= 30) {
                    ftime = new StringBuilder().append(days).append(App.getInstance().getApplicationContext().getString(R.string.text_date_daysbefore)).toString();
                } else if (days > 30 && days <= 365) {
                    // Months are 30-day blocks, truncated: 45 days gives 1 and 365 gives 12. Past
                    // 365 days a fixed one-year text is used. A time on a later day gives negative
                    // days, which match no branch, so the result is an empty string.
                    int months = days / 30;
                    ftime = new StringBuilder().append(months).append(App.getInstance().getApplicationContext().getString(R.string.text_date_monthsbefore)).toString();
                } else if (days > 365) {
                    ftime = App.getInstance().getApplicationContext().getString(R.string.text_date_oneyearsbefore);
                }
            }
            friendlyTime=ftime;
        }
        return friendlyTime;
    }

    public static String ToFriendlyConversationTime(String sdate) {
        String friendlyTime="";

        SimpleDateFormat dateFormater2 = new SimpleDateFormat("yyyy-MM-dd");
        Date time = toDate(sdate);
        if (time == null) {
            friendlyTime="unknown";
        } else {
            String ftime = "";
            Calendar cal = Calendar.getInstance();
            // judge the time
            String curDate = dateFormater2.format(cal.getTime());
            String paramDate = dateFormater2.format(time);
            // Both dates are reparsed at local midnight so the difference counts calendar days
            // rather than elapsed time. Example: an entry at 23:59 yesterday gives 1.
            Date curTime = toDate(curDate + " 00:00:00");
            Date desTime = toDate(paramDate + " 00:00:00");
            if (curDate.equals(paramDate)) {
                // Today shows only the time of day, through getTimeString, which reparses sdate
                // with DateTimeFormatTemplate.
                ftime = getTimeString(sdate);
            } else {
                long lt = desTime.getTime() / 86400000;
                long ct = curTime.getTime() / 86400000;
                int days = (int) (ct - lt);
                if (days == 1) {
                    ftime = App.getInstance().getApplicationContext().getString(R.string.text_date_yesterday);
                } else if (days == 2) {
                    ftime = App.getInstance().getApplicationContext().getString(R.string.text_date_beforeyesterday);
                } else if (days > 2) {
                    // Three or more days back shows the locale date through getDateString. A later
                    // day gives days below 1 and leaves the result empty.
                    ftime = getDateString(sdate);
                }
            }
            friendlyTime = ftime;
        }
        return friendlyTime;
    }

    public static String computeStayTime(Context context, Date updateTime, Date checkinTime) {
        String reVal;
        if (updateTime != null && checkinTime != null) {
            // The interval is updateTime minus checkinTime. Full days are taken first, then the
            // hours and minutes left within the last day.
            long interval = updateTime.getTime() - checkinTime.getTime();
            int day = (int) (interval / (24 * 60 * 60 * 1000));
            if (day != 0) {
                int hour = (int) (interval % (24 * 60 * 60 * 1000) / (60 * 60 * 1000));
                int minute = (int) ((interval % (24 * 60 * 60 * 1000)) % (60 * 60 * 1000) / (60 * 1000));
                // With at least one day, the hour is still printed when only the minutes are
                // nonzero. Example: 86,700,000 ms is 1 day, 0 hours and 5 minutes, printed as 1,
                // day text, 0, hour text, 5, minute text.
                if (minute == 0) {
                    if (hour == 0) {
                        reVal = String.valueOf(day) + context.getString(R.string.text_day);
                    } else {
                        reVal = String.valueOf(day) + context.getString(R.string.text_day) + hour + context.getString(R.string.text_hour);
                    }
                } else {
                    reVal = String.valueOf(day) + context.getString(R.string.text_day) + hour + context.getString(R.string.text_hour) + minute + context.getString(R.string.text_minute);
                }
            } else {
                int hour = (int) (interval / (60 * 60 * 1000));
                if (hour == 0) {
                    // Under an hour, a minute count of 0 or 1 prints as "<1" with the minute text.
                    // Example: 30 minutes prints 30 with the minute text.
                    int min = (int) (interval % (60 * 60 * 1000) / (60 * 1000));
                    if (min <= 1) {
                        reVal = "<1" + context.getString(R.string.text_minute);
                    } else {
                        reVal = String.valueOf(interval / (60 * 1000)) + context.getString(R.string.text_minute);
                    }
                } else {
                    int minute = (int) (interval % (60 * 60 * 1000) / (60 * 1000));
                    if (minute == 0) {
                        reVal = String.valueOf(hour) + context.getString(R.string.text_hour);
                    } else {
                        reVal = String.valueOf(hour) + context.getString(R.string.text_hour) + minute + context.getString(R.string.text_minute);
                    }
                }

            }
        } else {
            reVal = context.getString(R.string.text_time_unknown);
        }
        if (TextUtils.isEmpty(reVal)) {
            reVal = context.getString(R.string.text_time_unknown);
        }

        return reVal;
    }
}
