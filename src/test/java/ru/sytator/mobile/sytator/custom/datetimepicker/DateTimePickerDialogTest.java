/*
 * Robolectric tests of the range picker on the camera screen, each run through the whole flow.
 * openPicker signs in, adds a 30 s event yesterday at 10:00, opens the camera screen on that event
 * and taps the range button, setting devcode for mp4() and camera(). Tests then turn wheels with
 * simulated drags, press OK, answer the confirmation dialog and compare the URI that
 * DownloadManager received against mp4(). One test calls WheelsData directly to check day
 * clamping. Another opens a demo camera and checks that the range button is hidden.
 */
package ru.sytator.mobile.sytator.custom.datetimepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.ui.camera.CameraActivity;
import ru.sytator.mobile.sytator.ui.camera.CameraTest;

/**
 * The download-by-range picker as the camera screen opens it (full-record tariff): its rules
 * before the range goes back to the screen, which downloads it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DateTimePickerDialogTest extends CameraTest {

    private String devcode;
    /**
     * Epoch milliseconds of the event; every expected range is computed from it.
     */
    private final long start = yesterdayAt(10, 0);

    /** The camera on yesterday's 10:00 event (events tab), then the range button. */
    private DateTimePickerDialog openPicker(String phone) {
        devcode = signInWithCamera(phone, true);
        server.addAlert(devcode, start, 30, "motion");
        CameraInfo info = camera(devcode);
        open(new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("source", "events")
                .putExtra("startOf", start).putExtra("duration", 30_000L).putExtra("camera_info", info));
        // Waits until an archive URL plays, so the range button's visibility reflects the event
        // screen.
        awaitMainSource(s -> s.contains("/archive/"));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.save_by_range_btn).getVisibility());
        camera.findViewById(R.id.save_by_range_btn).performClick();
        advance(100); // frames: the wheels compose and report their range
        // Null if the button did not show the picker, since findFragmentByTag finds nothing.
        return (DateTimePickerDialog) camera.getSupportFragmentManager().findFragmentByTag("DateTimePickerDialog");
    }

    private static String hint(DateTimePickerDialog picker) {
        return ((TextView) picker.requireView().findViewById(R.id.bottom_subtitleText)).getText().toString();
    }

    /**
     * A finger drag on one wheel of the picker by that many rows (positive: later values) and a
     * pause before lifting, so that it stops there. Wheels: 0 year, 1 day, 2 month, 3 hour,
     * 4 minute; row 0 start, 1 end.
     */
    private static void turnWheel(DateTimePickerDialog picker, int row, int wheel, int steps) {
        View compose = ((android.view.ViewGroup) ((android.view.ViewGroup) picker.requireView()
                .findViewById(R.id.date_time_container)).getChildAt(0)).getChildAt(0);
        float dp = compose.getResources().getDisplayMetrics().density;
        // Each title height in dp: the height minus both 97 dp wheel bands and the 8 dp gap,
        // halved. At 250 dp tall: (250 - 194 - 8) / 2 = 24 dp.
        float text = (compose.getHeight() / dp - 2 * 97 - 8) / 2;  // each row: a title, then 97 dp of wheels
        // Touch y lands 40.5 dp into the wheel band under that row's title. Row 1 adds one band,
        // gap and title: with 24 dp titles, 24 + 8 + 40.5 + 129 = 201.5 dp.
        float y = (text + 8 + 40.5f + row * (97 + 8 + text)) * dp;
        float[] centres = {0.55f, 1.6f, 2.6f, 3.6f, 4.6f};
        // Wheel x as a share of the width. Wheel 0 sits at 0.55 / 5.1, about 11% from the left.
        float x = compose.getWidth() * centres[wheel] / 5.1f;
        float slop = android.view.ViewConfiguration.get(compose.getContext()).getScaledTouchSlop();
        // 27 dp per row plus the touch slop, so the slop consumed before scrolling starts does not
        // shorten the move. Two steps drag 54 dp plus slop; negative steps drag downward.
        float distance = steps * 27 * dp + Math.signum(steps) * slop;
        long t = android.os.SystemClock.uptimeMillis();
        compose.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves over 160 ms, so the drag arrives in steps.
        for (int i = 1; i <= 10; i++) {
            advance(16);
            compose.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 16 * i, android.view.MotionEvent.ACTION_MOVE, x, y - distance * i / 10, 0));
        }
        advance(300);
        // Repeats the final point after the 300 ms pause (160 + 300 = 460 ms), so the lift carries
        // no speed and nothing flings.
        compose.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 460, android.view.MotionEvent.ACTION_MOVE, x, y - distance, 0));
        compose.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 460, android.view.MotionEvent.ACTION_UP, x, y - distance, 0));
        advance(1000); // the wheel settles on a row and reports it
    }

    private static void ok(DateTimePickerDialog picker) {
        picker.requireView().findViewById(R.id.ok_btn).performClick();
        idle();
    }

    private String download() {
        DownloadManager dm = (DownloadManager) camera.getSystemService(Context.DOWNLOAD_SERVICE);
        // Reads the first queued download, or null if none was queued; the refusal checks rely on
        // that null.
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)) : null;
        }
    }

    /**
     * Archive URL for a range in seconds. Start 1000 and duration 60 give
     * .../1000/60/archive-1060-60.mp4.
     */
    private String mp4(long startSec, long durationSec) {
        return "https://" + camera(devcode).getStorageDomain() + "/api/v1/stream/" + devcode + "/nvr/mp4/"
                + startSec + "/" + durationSec + "/archive-" + (startSec + durationSec) + "-" + durationSec + ".mp4";
    }

    /** "Download video ... from ... to ...?" */
    private static View question() {
        // The confirmation dialog puts its question and buttons in the custom title view.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getCustomTitleView();
    }

    /** The question answered yes. */
    private static void confirm() {
        question().findViewById(R.id.ok_btn).performClick();
        idle();
    }

    @Test
    public void rangeOfTheLastMinuteIsConfirmedAndDownloaded() {
        DateTimePickerDialog picker = openPicker("9123451361");
        ok(picker);
        confirm();
        // The expected range is the 60 s that end at the event's start.
        long end = start / 1000; // the picker opens on the minute before the event
        assertEquals(mp4(end - 60, 60), download());
    }

    @Test
    public void aPhoneInAnotherZoneIsAskedAboutTheRangeInTheCameraZone() {
        TimeZone zone = TimeZone.getDefault();
        // Moves the phone to a zone five hours ahead of the camera's. The finally block restores
        // the default so later tests keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            DateTimePickerDialog picker = openPicker("9123451364");
            ok(picker);
            String text = ((TextView) question().findViewById(R.id.mine_text)).getText().toString();
            assertTrue(text, text.contains("09:59") && text.contains("10:00"));  // camera: Moscow
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void startMustPrecedeEndAndMoreThanThreeHoursIsCutAfterAWarning() {
        DateTimePickerDialog picker = openPicker("9123451362");
        long end = start / 1000;  // the picker opens on 9:59 .. 10:00

        turnWheel(picker, 0, 3, 2); // start 11:59
        ok(picker);
        assertEquals(camera.getString(R.string.needStartBeforeEndText), hint(picker));
        assertEquals(null, download());

        turnWheel(picker, 0, 3, -6); // start 5:59, four hours and a minute before the end
        ok(picker);
        assertEquals(camera.getString(R.string.durationMoreThanThreeHoursText), hint(picker));
        assertEquals(null, download());
        ok(picker); // the second OK takes the first three hours
        assertEquals(camera.getString(R.string.download_video_bottom_hint), hint(picker));
        confirm();
        // The end stays at 10:00 and the start is 5:59, so the range is cut to three hours from
        // 5:59.
        assertEquals(mp4(end - 4 * 3600 - 60, 3 * 3600), download());
    }

    @Test
    public void endMayNotBeInTheFuture() {
        // live: the picker opens on the last minute
        devcode = signInWithCamera("9123451363", true);
        open(camera(devcode));
        awaitMainSource(s -> s.startsWith("rtmp:"));
        camera.findViewById(R.id.save_by_range_btn).performClick();
        advance(100);
        DateTimePickerDialog picker = (DateTimePickerDialog) camera.getSupportFragmentManager().findFragmentByTag("DateTimePickerDialog");

        // Picks a turn that pushes the end past now without wrapping. At minute 57 or earlier the
        // minute wheel moves two (57 gives 59). Otherwise the hour wheel moves one, up to hour 22;
        // at hour 23 the day wheel moves one.
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now(java.time.ZoneId.of("Europe/Moscow"));
        if (now.getMinute() <= 57) {
            turnWheel(picker, 1, 4, 2);
        } else if (now.getHour() <= 22) {
            turnWheel(picker, 1, 3, 1);
        } else {
            turnWheel(picker, 1, 1, 1);
        }
        ok(picker);
        // Formats with an empty argument and drops its last character, then checks only the fixed
        // text as a prefix.
        String refused = camera.getString(R.string.setEndTimeBeforeCurrentText, "");
        assertTrue(hint(picker), hint(picker).startsWith(refused.substring(0, refused.length() - 1)));
        assertEquals(null, download());
    }

    @Test
    public void aDayTheNewMonthLacksBecomesItsLastDayOnTheWheelAndInTheRange() {
        // Builds the date in DateUtils' zone, the same zone WheelsData uses for its fields.
        java.util.Calendar calendar = java.util.Calendar.getInstance(ru.sytator.mobile.sytator.custom.datetimepicker.utils.DateUtils.INSTANCE.getTimeZone());
        calendar.clear();
        calendar.set(2025, java.util.Calendar.JANUARY, 31, 10, 0);
        // January 31, 2025 moved to April: April has 30 days, so the day becomes 30 and the
        // timestamp becomes April 30 at 10:00.
        WheelsData april = new WheelsData(calendar.getTimeInMillis(), 2025, 0, 31, 10, 0).withMonth(3);
        assertEquals(30, april.getDay());
        assertTrue(WheelsDataKt.daysOfDate(april).contains(april.getDay()));
        calendar.set(2025, java.util.Calendar.APRIL, 30, 10, 0);
        assertEquals(calendar.getTimeInMillis(), april.getTimestamp());
    }

    @Test
    public void rangeDownloadIsOfferedWithTheRoundTheClockTariffOnly() {
        demoSession();
        open(camera("Двор")); // events-only tariff
        awaitMainSource(s -> s.startsWith("rtmp:"));
        assertEquals(View.GONE, camera.findViewById(R.id.save_by_range_btn).getVisibility());
    }
}
