package com.evralix.familysafe.utils;

import static org.junit.Assert.assertEquals;

import com.evralix.familysafe.model.FSLocation;
import com.evralix.familysafe.model.MergedLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The rules under the track screen: grouping by merge scope, and a chosen day's window.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackRulesTest {

    private static final long MINUTE = 60 * 1000L;

    /** A fix dlat degrees north of a base point, taken minutesAgo and left 5 minutes later. */
    private static FSLocation fix(double dlat, long minutesAgo) {
        FSLocation l = new FSLocation();
        l.setLatGcj02((int) ((31.2 + dlat) * 1E6));
        l.setLngGcj02(121400000);
        long t = 1800000000000L - minutesAgo * MINUTE;
        l.setCheckInTime(new Date(t));
        l.setUpdateTime(new Date(t + 5 * MINUTE));
        return l;
    }

    private static List<Integer> sizes(List<MergedLocation> groups) {
        List<Integer> sizes = new ArrayList<Integer>();
        for (MergedLocation group : groups) {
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
        assertEquals(Arrays.asList(4, 1), sizes(LocationUtils.getMergedHistory(2, track)));
        assertEquals(5, track.size());
    }

    @Test
    public void aDayRunsFromMidnightToItsLastSecond() {
        for (int hour : new int[] {9, 15, 23}) {
            Date time = new GregorianCalendar(2026, Calendar.MARCH, 4, hour, 30).getTime();
            assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 4).getTime(), DateUtil.getDatePart(time));
            assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 4, 23, 59, 59).getTime(), DateUtil.getOneDayEnd(time));
        }
    }
}
