package ru.sytator.mobile.sytator.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.sytator.mobile.sytator.R;

/** Archive: the calendar of recorded days, the ruler, next/previous event and ±10 s -> the HLS source. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest extends CameraTest {

    private String devcode;
    private final long[] starts = {yesterdayAt(10, 0), yesterdayAt(12, 0), yesterdayAt(14, 0)};

    /** A camera with a round-the-clock tariff and three events yesterday; the screen opens live. */
    private void openWithEventsYesterday(String phone) {
        devcode = signInWithCamera(phone, true);
        for (long start : starts) server.addAlert(devcode, start, 30, "motion");
        open(camera(devcode));
        awaitMainSource(s -> s.startsWith("rtmp:"));
        // today's (empty) event list has come: a day picked now gets its own
        await(() -> camera.findViewById(R.id.alerts_view_empty).getVisibility() == View.VISIBLE);
    }

    /** The calendar dialog: a tap on that day of its month. */
    private void pickInCalendar(long day) {
        camera.findViewById(R.id.calendar_btn_container).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View dayView = findByText(dialog.getWindow().getDecorView(), "DayView", String.valueOf(dayOfMonth(day)));
        assertNotNull("day " + dayOfMonth(day) + " in the calendar", dayView);
        assertTrue("a recorded day can be picked", dayView.isEnabled());
        dayView.performClick();
        idle();
    }

    private long begin() {
        return Long.parseLong(Uri.parse(mainSource()).getPathSegments().get(2));
    }

    @Test
    public void calendarDayPlaysItsFirstEventAndNextPreviousStepThroughThem() {
        openWithEventsYesterday("9123451311");
        pickInCalendar(starts[0]);
        assertEquals(archive(devcode, starts[0], 30), awaitMainSource(archive(devcode, starts[0], 30)));

        camera.findViewById(R.id.next_alert_button).performClick();
        assertEquals(archive(devcode, starts[1], 30), awaitMainSource(archive(devcode, starts[1], 30)));
        camera.findViewById(R.id.next_alert_button).performClick();
        assertEquals(archive(devcode, starts[2], 30), awaitMainSource(archive(devcode, starts[2], 30)));
        camera.findViewById(R.id.prev_alert_button).performClick();
        assertEquals(archive(devcode, starts[1], 30), awaitMainSource(archive(devcode, starts[1], 30)));
    }

    @Test
    public void rulerTapPlaysThatMomentAndSkipsMoveTenSeconds() {
        openWithEventsYesterday("9123451312");
        pickInCalendar(starts[0]);
        assertEquals(archive(devcode, starts[0], 30), awaitMainSource(archive(devcode, starts[0], 30)));

        // A tap away from the events plays an hour of the round-the-clock record from there.
        tapRuler(ruler().getWidth() * 0.25f);
        await(() -> {
            drawRuler();
            return mainSource().endsWith("/3600/index.m3u8");
        });
        long tapped = begin();
        // left of the selector (at the first event, 10:00): earlier that morning
        assertTrue(mainSource(), tapped * 1000 < starts[0] && tapped * 1000 > starts[0] - 2 * 3600_000L);

        assertEquals(View.VISIBLE, camera.findViewById(R.id.skip_forward_button).getVisibility());
        camera.findViewById(R.id.skip_forward_button).performClick();
        await(() -> {
            drawRuler();
            return begin() != tapped;
        });
        long forward = begin() - tapped;
        // ten seconds on from where playback had got to (the ruler moves a second a second)
        assertTrue("moved " + forward, forward >= 10 && forward <= 20);
        long skipped = begin();
        camera.findViewById(R.id.skip_back_button).performClick();
        await(() -> {
            drawRuler();
            return begin() != skipped;
        });
        long back = skipped - begin();
        assertTrue("moved " + back, back >= 0 && back <= 10);
    }

    @Test
    public void rulerTapInsideALongEventPlaysItAndNotTheShortOneBefore() {
        openWithEventsYesterday("9123451313");
        long longStart = starts[0] + 60_000;  // 10:01 to 11:59, after the 30 s event at 10:00
        server.addAlert(devcode, longStart, 118 * 60, "motion");
        pickInCalendar(starts[0]);
        assertEquals(archive(devcode, starts[0], 30), awaitMainSource(archive(devcode, starts[0], 30)));

        tapRuler(ruler().getWidth() * 0.75f);  // right of the selector, within two hours
        await(() -> {
            drawRuler();
            return begin() != starts[0] / 1000;
        });
        assertEquals(longStart / 1000, begin());
    }

    @Test
    public void theRulerClockTicksOnTheMainThread() {
        openWithEventsYesterday("9123451314");
        Thread[] tick = new Thread[1];
        ruler().setOnTimeSeekerListener(new ru.sytator.mobile.sytator.custom.TimeSeekerListener() {
            @Override public void onLongPress(int scale) { }
            @Override public void onAlertSelect(ru.sytator.mobile.sytator.api.pojo.Alert alert, int position) { }
            @Override public void lastAlertWasPlayed() { }
            @Override public void onTimeSend(int secondsOfDay, boolean isCurrentTime, int alertPosition) { }
            @Override public void onArchiveEmpty() { }
            @Override public void onClickByTime() { }
            @Override public void onUpdateTimeStamp(long timestamp) { tick[0] = Thread.currentThread(); }
        });
        await(() -> tick[0] != null);
        assertEquals(android.os.Looper.getMainLooper().getThread(), tick[0]);
    }
}
