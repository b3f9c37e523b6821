/*
 * Drives the country picker end to end: the list has one row per entry of the country name array
 * with header rows disabled, a touch on the letter bar scrolls to that letter and briefly shows
 * it, and typing a filter narrows the list so a click returns the chosen name and dial code.
 */
package com.evralix.familysafe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.evralix.familysafe.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * The country picker: list with letter headers, letter bar, search, and the result.
 */
public class SelectCountryActivityTest extends AccountTestBase {

    @Test
    public void letterBarSearchAndResult() throws Exception {
        SelectCountryActivity picker = Robolectric.buildActivity(SelectCountryActivity.class).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.countrylist);
        String[] names = context.getResources().getStringArray(R.array.country_name);
        // The count equals the name array's length, so the letter headers are entries of that
        // array too; row 0 is a header and is not enabled.
        assertEquals(names.length, list.getAdapter().getCount());
        assertFalse(list.getAdapter().isEnabled(0));

        View bar = picker.findViewById(R.id.myletterlistview);
        // The bar is split into 26 equal cells, and 2.5/26 of its height is the middle of the
        // third cell, index 2.
        float y = bar.getHeight() * 2.5f / 26; // the third letter, C
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("C", names[list.getFirstVisiblePosition()]);
        assertEquals("C", shown(picker, R.id.tvLetter));
        // After 600 ms of main-looper time the pop-up letter has been hidden again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, picker.findViewById(R.id.tvLetter).getVisibility());

        type(picker, R.id.et_search_keyword, "SW");
        // Typing SW leaves two rows, and position 1 is the country row rather than a header.
        // Clicking it sets result code 1 with the name and code extras.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        assertEquals(1, shadowOf(picker).getResultCode());
        assertEquals("Switzerland", shadowOf(picker).getResultIntent().getStringExtra("countryname"));
        assertEquals("41", shadowOf(picker).getResultIntent().getStringExtra("countrycode"));
    }
}
