/*
 * Covers helpers under the track screen. LocationUtils.getMergedHistory groups a newest-first
 * track of fixes by a merge scope and averages their readings. DateUtil finds the start and end of
 * a day, reads and writes times, and gives the current time-zone offset. JsonParser turns a
 * device's settings map into JSON text.
 */
package com.evralix.familysafe.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evralix.familysafe.model.FSLocation;
import com.evralix.familysafe.model.MergedLocation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The rules under the track screen: grouping by merge scope, and a chosen day's window.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackRulesTest {

    private static final long MINUTE = 60 * 1000L;

    /** A fix dlat degrees north of a base point, taken minutesAgo and left 5 minutes later. */
    private static FSLocation fix(double dlat, long minutesAgo) {
        // Latitude is stored as an integer in millionths of a degree. A dlat of 0.014 gives (31.2
        // + 0.014) × 1E6, about 31214000.
        FSLocation l = new FSLocation();
        l.setLatGcj02((int) ((31.2 + dlat) * 1E6));
        l.setLngGcj02(121400000);
        // Times count back from a fixed instant, so results do not depend on the clock. The update
        // time five minutes after the check-in gives each fix a duration.
        long t = 1800000000000L - minutesAgo * MINUTE;
        l.setCheckInTime(new Date(t));
        l.setUpdateTime(new Date(t + 5 * MINUTE));
        return l;
    }

    private static List<Integer> sizes(List<MergedLocation> groups) {
        List<Integer> sizes = new ArrayList<Integer>();
        for (MergedLocation group : groups) {
            // A group's size is the length of its merged list. A fix that stands alone has an
            // empty list, so it counts as 0 rather than 1.
            sizes.add(group.getMergedHistoryList().size());
        }
        return sizes;
    }

    @Test
    public void mergeScopeGroupsNearbyFixesAroundTheFirstOne() {
        // newest first; 0.007 degrees is about 0.78 km
        List<FSLocation> track = Arrays.asList(fix(0, 0), fix(0.007, 10), fix(0.014, 20), fix(0.014, 30),
                fix(0.014, 400));
        // scope 0: each fix stands alone, with no merged list
        assertEquals(Arrays.asList(0, 0, 0, 0, 0), sizes(LocationUtils.getMergedHistory(0, track)));
        // within 1 km of the group's first fix (not of the previous one), and within 2 h of the previous
        assertEquals(Arrays.asList(2, 2, 1), sizes(LocationUtils.getMergedHistory(1, track)));
        // With scope 1, the third fix is 0.014 degrees, about 1.56 km, from the group's first fix,
        // so a new group starts. With scope 2 it joins the first group, which grows to four. The
        // fix 400 minutes old is 370 minutes after the fourth fix, over the 2 h gap, so it stays
        // alone in both cases.
        assertEquals(Arrays.asList(4, 1), sizes(LocationUtils.getMergedHistory(2, track)));
        // Grouping leaves the input list as it was, with all five fixes.
        assertEquals(5, track.size());

        // a group's averages leave out readings that are not there (temperature below -299, humidity 0 or less)
        track.get(0).setTemp(20);
        track.get(0).setHumi(40);
        track.get(1).setTemp(-300);
        track.get(2).setTemp(22);
        track.get(2).setHumi(60);
        track.get(3).setTemp(24);
        track.get(3).setHumi(50);
        // Temperatures 20, 22 and 24 average to 22 because -300 is left out. For humidity, the
        // second fix was never set, so only 40, 60 and 50 count, which average to 50.
        MergedLocation group = LocationUtils.getMergedHistory(2, track).get(0);
        assertEquals(22.0, group.getAverageTemp(), 0);
        assertEquals(50.0, group.getAverageHumi(), 0);
    }

    @Test
    public void aDayRunsFromMidnightToItsLastSecond() {
        // Morning, afternoon and late-evening times all give the same start and end, so the result
        // does not depend on the hour.
        for (int hour : new int[] {9, 15, 23}) {
            Date time = new GregorianCalendar(2026, Calendar.MARCH, 4, hour, 30).getTime();
            assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 4).getTime(), DateUtil.getDatePart(time));
            assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 4, 23, 59, 59).getTime(), DateUtil.getOneDayEnd(time));
        }
    }

    @Test
    public void timesReadAndWrittenInTwentyFourHours() throws Exception {
        // Baidu's fix time, read at GMT+8
        assertEquals(1772598600000L, DateUtil.parseDatetime("2026-03-04 12:30:00"));
        // The afternoon hour is written as 13, not as 1 with a marker.
        assertEquals("2026-03-04 13:00:00", DateUtil.ms2Date(1772629200000L));
        Date noon = new Date(1772598600000L);
        // compare gives 0 for two distinct Date objects that hold the same instant.
        assertEquals(0, new DateUtil().compare(noon, new Date(noon.getTime())));
        // text that does not parse gives the current time
        long before = System.currentTimeMillis();
        // Both parse methods fall back to the current time when the text does not match their
        // pattern, so the result is never earlier than the time taken before the call.
        assertTrue(DateUtil.getMillisTime("2026/03/04 12:30") >= before);
        assertTrue(DateUtil.getMillsTime2("2026/03/04T12:30:00") >= before);
    }

    @Test
    public void timeZoneSentIsTheOffsetInForceNow() {
        TimeZone original = TimeZone.getDefault();
        try {
            for (String id : new String[] {"Europe/Berlin", "Australia/Sydney", "Asia/Shanghai"}) {
                TimeZone zone = TimeZone.getTimeZone(id);
                TimeZone.setDefault(zone);
                // The offset is computed at the current instant, so summer time counts, and it is
                // divided down to whole hours. For example, 28800000 ms / 3600000 = 8. The zone id
                // is used as the assertion message.
                assertEquals(id, String.valueOf(zone.getOffset(new Date().getTime()) / 3600000), DateUtil.getCurrentTimeZone());
            }
        } finally {
            TimeZone.setDefault(original);
        }
    }

    @Test
    public void deviceSettingsBecomeJson() throws Exception {
        Map<String, String> settings = new LinkedHashMap<String, String>();
        settings.put("light", "1");
        settings.put("sos", "[\"1\",\"2\"]");
        // The values in the map are strings, but the JSON holds "1" as the number 1 and the
        // bracketed text as an array.
        JSONObject json = new JSONObject(JsonParser.convertSettingMapToString(settings));
        assertEquals(1, json.getInt("light"));
        assertEquals("2", json.getJSONArray("sos").getString(1));
    }
}
