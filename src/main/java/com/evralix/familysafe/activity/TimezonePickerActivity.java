/*
 * Builds the picker rows from every time zone the device knows. They are sorted by raw offset and
 * labelled with a GMT offset and the zone id. zones and the row labels share one order, so a
 * tapped position picks the matching TimeZone.
 */
package com.evralix.familysafe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evralix.familysafe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * Lists the time zones by GMT offset. Picking one returns RESULT_OK with the TimeZone as the
 * "timezone" extra; backing out returns no data.
 */
public class TimezonePickerActivity extends BaseActivity {

    /**
     * Kept in the same order as the adapter's rows; the click handler indexes it by list position.
     */
    private List<TimeZone> zones = new ArrayList<TimeZone>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_timezone_picker);
        ((TextView) findViewById(R.id.tv_titlebar_title)).setText(R.string.gym_timezone_setting);
        findViewById(R.id.titlebar_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        for (String id : TimeZone.getAvailableIDs()) {
            zones.add(TimeZone.getTimeZone(id));
        }
        // The caller keeps only the raw offset, so that is what orders and labels the rows.
        Collections.sort(zones, new Comparator<TimeZone>() {
            @Override
            public int compare(TimeZone a, TimeZone b) {
                if (a.getRawOffset() != b.getRawOffset()) {
                    return a.getRawOffset() < b.getRawOffset() ? -1 : 1;
                }
                return a.getID().compareTo(b.getID());
            }
        });
        List<String> rows = new ArrayList<String>();
        for (TimeZone zone : zones) {
            // For example, a zone with raw offset 19800000 gives a row like "GMT+05:30
            // Asia/Kolkata". The raw offset ignores daylight saving.
            rows.add(gmtOffset(zone.getRawOffset()) + "  " + zone.getID());
        }

        ListView list = (ListView) findViewById(R.id.timezone_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // TimeZone is Serializable, so it travels as a serializable extra.
                data.putExtra("timezone", zones.get(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    /** "GMT+05:30" for 19800000 ms. */
    private static String gmtOffset(int offsetMillis) {
        // The sign is taken separately so that the hours and minutes are formatted from a positive
        // value. For example, -12600000 ms is 210 minutes, which gives "GMT-03:30". 0 gives
        // "GMT+00:00".
        int minutes = Math.abs(offsetMillis) / 60000;
        return String.format("GMT%c%02d:%02d", offsetMillis < 0 ? '-' : '+', minutes / 60, minutes % 60);
    }
}
