/*
 * Robolectric tests of the events tab: listing a day of alerts from all demo cameras, switching
 * days on the top calendar, filtering by detector, and opening an alert in CameraActivity. Each
 * test seeds alerts on the test server with addAlert and opens the tab at one of them. It then
 * checks the list adapter against the local alerts database, where loaded alerts are merged.
 * position(start) turns negative once an alert is no longer listed, and the tests use await
 * wherever a load runs asynchronously.
 */
package ru.sytator.mobile.sytator.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.Alert;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.ui.camera.CameraActivity;
import ru.sytator.mobile.sytator.utils.adapters.EventsListAdapter;
import ru.sytator.mobile.sytator.utils.db.AlertsDB;
import ru.sytator.mobile.sytator.utils.db.Db;

@RunWith(RobolectricTestRunner.class)
public class MainEventsFragmentTest extends DemoMainTest {

    @Test
    public void dayOfAllCamerasFromAlarmsMergedIntoDbWithUnreadBadgeAndCalendar() {
        String hall = server.demoDevcodes().get(0);
        long start = earlierToday(60);
        server.addAlert(hall, start, 20, "human");
        openEvents(start);

        AlertsDB db = Db.getAlertsDB();
        // The window runs from a day before start up to now, so it covers every alert listed for
        // today.
        List<Alert> stored = db.findAllByRangeForStart(start - 86_400_000, System.currentTimeMillis());
        // newest first, as stored
        assertEquals(stored.get(stored.size() - 1).getStartTime(), eventsAdapter().getAlert(0).getStartTime());
        assertEquals("Человек", text(row(events, position(start)), R.id.alert_title_who));
        assertEquals("Прихожая", text(row(events, position(start)), R.id.alert_camera_name));
        // The badge equals the number of unread alerts in the week range kept in the database.
        assertEquals(String.valueOf(db.findAllUnreadAlertsInWeekRange().size()), badge());

        // yesterday on the 7-day calendar: its alerts replace today's
        RecyclerView calendar = main.findViewById(R.id.top_horizontal_calendar);
        // The calendar's last item is today, so today - 1 is yesterday.
        int today = calendar.getAdapter().getItemCount() - 1;
        row(calendar, today - 1).performClick();
        // The wait ends only when the seeded alert has gone and the list holds an
        // EventsListAdapter with rows, so yesterday's alerts are fully shown before they are read.
        await(() -> position(start) < 0 && events.getAdapter() instanceof EventsListAdapter && eventsAdapter().getItemCount() > 0);
        // Day bounds are computed in the Europe/Moscow zone; yesterday is the 86_400_000 ms before
        // todayStart, with the lower bound inclusive and todayStart excluded.
        long todayStart = ZonedDateTime.now(ZoneId.of("Europe/Moscow")).toLocalDate()
                .atStartOfDay(ZoneId.of("Europe/Moscow")).toInstant().toEpochMilli();
        for (int i = 0; i < eventsAdapter().getItemCount(); i++) {
            Alert alert = eventsAdapter().getAlert(i);
            assertTrue(alert.getStartTime() < todayStart && alert.getStartTime() >= todayStart - 86_400_000);
            // Every listed alert is also found in the database, which shows that the day's fetch
            // was merged into it.
            assertTrue(db.findAll().contains(alert));
        }
    }

    @Test
    public void filterDialogKeepsTheChosenDetectors() {
        String hall = server.demoDevcodes().get(0);
        long human = earlierToday(120);
        long sound = earlierToday(90);
        server.addAlert(hall, human, 20, "human");
        server.addAlert(hall, sound, 20, "sound");
        openEvents(sound);
        assertTrue(position(human) >= 0);

        menu(R.id.events_menu_filter);
        // The filter dialog is attached to the shown fragment's child fragment manager under the
        // tag EventsFilterDialog.
        DialogFragment dialog = (DialogFragment) shown().getChildFragmentManager().findFragmentByTag("EventsFilterDialog");
        assertNotNull(dialog);
        dialog.requireView().findViewById(R.id.sound_switch).performClick();
        dialog.requireView().findViewById(R.id.apply_filter_btn).performClick();
        // Applying the filter reloads the list, so the test waits for the human alert to drop out,
        // then checks that every remaining row is tagged sound.
        await(() -> position(human) < 0);
        assertTrue(position(sound) >= 0);
        for (int i = 0; i < eventsAdapter().getItemCount(); i++) {
            assertEquals("sound", eventsAdapter().getAlert(i).getWhoTag());
        }
    }

    @Test
    public void eventOpensCameraActivityAtItsTimeAndIsRead() {
        String hall = server.demoDevcodes().get(0);
        long start = earlierToday(240);
        server.addAlert(hall, start, 30, "motion");
        openEvents(start);
        Alert alert = eventsAdapter().getAlert(position(start));
        assertFalse(alert.isRead());
        row(events, position(start)).performClick();

        Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("events", camera.getStringExtra("source"));
        // startOf is the alert start in milliseconds, and the 30-second alert arrives as a
        // duration of 30_000.
        assertEquals(start, camera.getLongExtra("startOf", 0));
        assertEquals(30_000, camera.getLongExtra("duration", 0));
        assertEquals(hall, ((CameraInfo) camera.getParcelableExtra("camera_info")).getDevcode());
        // The range [start, start] picks out exactly this alert, which the tap has marked read in
        // the database.
        assertTrue(Db.getAlertsDB().findAllByRangeForStart(start, start).get(0).isRead());
    }
}
