/*
 * Checks the sport center's step charts and the device body-settings screen against a fake server
 * holding per-day step records and sent commands. Tests seed step data for a bound device and open
 * SportCenterActivity with its friend id and number. They then move through days by tapping slider
 * cells, switch chart pages and pull to refresh, each time letting the slider's 600 ms pause pass
 * before polling the step view. The body-settings test seeds a set command and lets
 * GymUserInfoActivity load it. It then edits height, gender and time limit and checks the command
 * strings sent, including the resend after a failed SMS.
 */
package com.evralix.familysafe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.db.table.PedometerDailyTable;
import com.evralix.familysafe.utils.DateUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.view.PieChartView;

/**
 * The sport center (SportCenterActivity) and the device's body settings (GymUserInfoActivity).
 */
public class SportCenterActivityTest extends ProfileTestBase {
    /**
     * Mobile number of the bound device, passed to both screens and checked again on the settings
     * intent.
     */
    private static final String NUMBER = "13800005555";

    /**
     * Formats today shifted by offset days, negative into the past, in the full-date form under
     * which the fake server stores each day's record.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return DateUtil.dateToStringFull(c.getTime());
    }

    /**
     * Stores one day's record on the fake server under that date. Steps go as a string, calorie
     * and distance are fixed at 200 and 2500, and move is an hours:minutes:seconds duration.
     */
    private void upload(String fid, String day, int steps, String move) throws Exception {
        server.stepData(fid).put(day, new JSONObject().put("StartDate", day).put("Step", "" + steps)
                .put("Calorie", "200").put("Distance", "2500").put("Move", move));
    }

    /** Lets the slider's 600 ms pause pass, then waits for the step count of the selected day. */
    private static void shows(final SportCenterActivity screen, final String steps) throws Exception {
        // 700 ms is a little over the pause, so the load it delays has been started before polling
        // begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return steps.equals(((TextView) screen.findViewById(R.id.step_no)).getText().toString());
            }
        });
    }

    /**
     * Returns the first pager child of the given chart type, so the page order need not be known,
     * and fails the test if there is none.
     */
    private static <T> T chart(SportCenterActivity screen, Class<T> type) {
        ViewGroup pager = (ViewGroup) screen.findViewById(R.id.gym_viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (type.isInstance(pager.getChildAt(i))) {
                return type.cast(pager.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static float steps(SportCenterActivity screen, int weekday) {
        // The Y value of the first line's point at index weekday, with Monday as 0, is that day's
        // step count.
        return chart(screen, LineChartView.class).getLineChartData().getLines().get(0).getValues().get(weekday).getY();
    }

    /**
     * Clicks one slider cell repeatedly: the test uses cell 0 to step back and cell 4 to step
     * forward.
     */
    private static void tap(SportCenterActivity screen, int cell, int times) {
        ViewGroup slider = (ViewGroup) screen.findViewById(R.id.dateSliderContainer);
        for (int i = 0; i < times; i++) {
            slider.getChildAt(cell).performClick();
        }
    }

    private static void touch(ViewGroup view, int action, float y) {
        // Down time and event time are both the current uptime, and every event is at x 10 with
        // the given y.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0));
    }

    @Test
    public void weeksOfStepDataAreChartedStoredAndRefreshed() throws Exception {
        Locale.setDefault(Locale.GERMANY); // a comma before the decimals
        logOn("ann@example.com");
        String fid = addDevice(NUMBER).getFriendUserId();
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7. Adding 5 and taking mod 7 maps Monday 2 to
        // 0 and Sunday 1 to 6, giving today's index in a week that starts on Monday.
        int weekday = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday 0
        upload(fid, day(0), 4000, "16:48:00");
        // A record exactly one week back lands on the same weekday index in the previous week.
        upload(fid, day(-7), 1234, "1:00:00");
        SportCenterActivity screen = Robolectric.buildActivity(SportCenterActivity.class,
                new Intent(context, SportCenterActivity.class).putExtra("FriendUserId", fid)
                        .putExtra("FriendUserName", "Kid").putExtra("Mobile", NUMBER)).setup().get();
        shows(screen, "4000");
        // The header number follows the selected week: 4000 here, where only today has steps, and
        // 1234 once the previous week is reached.
        assertEquals("4000", ((TextView) screen.findViewById(R.id.gym_top_half_title_num)).getText().toString());
        // Distance 2500 shows as 2.5 with a dot even under the German default locale.
        assertEquals("2.5", ((TextView) screen.findViewById(R.id.distance_no)).getText().toString());
        assertEquals(4000f, steps(screen, weekday), 0);
        // Looking up from this week's Monday with 6 finds one stored record, today's.
        assertEquals(1, PedometerDailyTable.getRecords(fid, day(-weekday), 6).size());
        List<SliceValue> pie = chart(screen, PieChartView.class).getPieChartData().getValues();
        assertEquals(10f, pie.get(0).getValue(), 0.01); // 16.8 of the week's 168 hours
        assertEquals(90f, pie.get(1).getValue(), 0.01);

        // two days a tap: back into the previous week, then forward to today
        int taps = (weekday + 2) / 2;
        // Each tap moves two days, and taps = (weekday + 2) / 2 always reaches past Monday.
        // Wednesday, index 2, gives 2 taps, which is 4 days back to the previous Saturday. No
        // weekday lands exactly 7 days back, so the selected day has no steps.
        tap(screen, 0, taps);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        final SportCenterActivity shown = screen;
        final int day = weekday;
        // The chart is polled because the previous week's data arrives asynchronously; at the same
        // weekday index it holds 1234.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return steps(shown, day) == 1234f;
            }
        });
        assertEquals("0", ((TextView) screen.findViewById(R.id.step_no)).getText().toString());
        assertEquals("1234", ((TextView) screen.findViewById(R.id.gym_top_half_title_num)).getText().toString());
        // the server's newer count replaces the stored one: shown, that load has ended before the next upload
        upload(fid, day(0), 5000, "17:00:00");
        // The same number of forward taps returns to today, whose refreshed count must now read
        // 5000.
        tap(screen, 4, taps);
        shows(screen, "5000");

        // on the move time page, a reload keeps that page under its header
        ViewPager pager = (ViewPager) screen.findViewById(R.id.gym_viewpager);
        // Page 1 is the move-time page. The 6000 record is stored before the pull so that the
        // reload brings it in.
        pager.setCurrentItem(1, false);
        upload(fid, day(0), 6000, "17:00:00");
        ViewGroup pull = (ViewGroup) screen.findViewById(R.id.pull_to_refresh_scrollview_in_sport);
        // Down at 0, two moves to 300 and 600, then up: a single pull down the scroll view that
        // starts the reload.
        touch(pull, MotionEvent.ACTION_DOWN, 0);
        touch(pull, MotionEvent.ACTION_MOVE, 300);
        touch(pull, MotionEvent.ACTION_MOVE, 600);
        touch(pull, MotionEvent.ACTION_UP, 600);
        shows(screen, "6000");
        assertEquals(1, pager.getCurrentItem());
        // On this page the header shows move hours, so 17:00:00 gives 17.0.
        assertEquals("17.0", ((TextView) screen.findViewById(R.id.gym_top_half_title_num)).getText().toString());

        // The title bar's right icon opens the body settings screen, passing the friend id and
        // number through.
        screen.findViewById(R.id.sport_center_titlebar_right_iv).performClick();
        Intent gym = shadowOf(screen).getNextStartedActivity();
        assertEquals(GymUserInfoActivity.class.getName(), gym.getComponent().getClassName());
        assertEquals(fid, gym.getStringExtra("FriendUserId"));
        assertEquals(NUMBER, gym.getStringExtra("Mobile"));
    }

    @Test
    public void bodySettingsAreLoadedAndSentToTheDevice() throws Exception {
        logOn("ann@example.com");
        String fid = addDevice(NUMBER).getFriendUserId();
        Recorder set = new Recorder();
        // Seeds the device's settings on the server, gender 0 and height 160, so the screen has
        // values to load.
        FSService.SendCommand(context, fid, "set;{\"pgender\":\"0\",\"pheight\":160,\"pweight\":50,\"pstep\":60}", set);
        set.await();
        final GymUserInfoActivity screen = Robolectric.buildActivity(GymUserInfoActivity.class,
                new Intent(context, GymUserInfoActivity.class).putExtra("FriendUserId", fid)
                        .putExtra("FriendUserName", "Kid").putExtra("Mobile", NUMBER)).setup().get();
        // Loading is asynchronous. Once height 160 shows, the record is in, and its gender 0
        // checks the female button.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "160".equals(((TextView) screen.findViewById(R.id.gym_setting_height_num)).getText().toString());
            }
        });
        assertTrue(((RadioButton) screen.findViewById(R.id.modifyprofile_female)).isChecked());
        assertEquals("Kid", ((TextView) screen.findViewById(R.id.gym_setting_username)).getText().toString());

        screen.findViewById(R.id.gym_setting_height_ll).performClick();
        // The height row opens a number picker dialog, and button1 confirms the picked value.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPicker1)).setValue(170);
        picker.findViewById(R.id.button1).performClick();
        ((RadioButton) screen.findViewById(R.id.modifyprofile_male)).setChecked(true);
        int sent = server.commands().size();
        // Saving sends one set command carrying all four values, with gender now 1 for male.
        screen.findViewById(R.id.titlebar_right_widget).performClick();
        waitForCommands(sent + 1);
        assertEquals("set;{\"pgender\":\"1\",\"pheight\":170,\"pweight\":50,\"pstep\":60}", server.commands().get(sent).getString("c"));
        // the SMS to the device fails to go (radio off): its dialog's save can send it again
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sms_save_bt) != null;
            }
        });
        View resend = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sms_save_bt);
        // Clicking resend disables the button until the send result comes back. An ordered
        // SENT_SMS_ACTION broadcast with RESULT_ERROR_RADIO_OFF as its result code enables it
        // again.
        resend.performClick();
        assertFalse(resend.isClickable());
        screen.sendOrderedBroadcast(new Intent("SENT_SMS_ACTION"), null, null, null, SmsManager.RESULT_ERROR_RADIO_OFF, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(resend.isClickable());

        // The time-limit picker sends at once without a save: 30 minutes becomes ptimee 1800, that
        // is 30 × 60 seconds.
        screen.findViewById(R.id.gym_setting_time_limit_ll).performClick();
        picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPicker1)).setValue(30);
        picker.findViewById(R.id.button1).performClick();
        waitForCommands(sent + 2);
        assertEquals("start;{\"ptimee\":1800}", server.commands().get(sent + 1).getString("c"));
    }

    /**
     * Polls until the server holds exactly count commands, so one extra command keeps it from
     * matching.
     */
    private void waitForCommands(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.commands().size() == count;
            }
        });
    }

    @Test
    public void weeksStartOnMonday() {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.JUNE, 9, 15, 30); // a Sunday
        assertEquals("2024-06-03", DateUtil.dateToStringFull(DateUtil.getFirstDayOfWeek(c.getTime())));
        c.set(2024, Calendar.JUNE, 3);
        assertEquals("2024-06-03", DateUtil.dateToStringFull(DateUtil.getFirstDayOfWeek(c.getTime())));
        c.set(2024, Calendar.JUNE, 1); // a Saturday: the week began in May
        assertEquals("2024-05-27", DateUtil.dateToStringFull(DateUtil.getFirstDayOfWeek(c.getTime())));
    }
}
