/*
 * Checks how EventsManager and the alerts database split days, keep read marks and filter a stored
 * day, using the demo account's cameras on the server. Tests add alerts on the server or insert
 * them straight into AlertsDB, then ask EventsManager for a day through a listener and wait for
 * the list. The listener base class leaves every callback but onGetEvents empty. Day edges come
 * from midnight in Europe/Moscow, the same zone the main-screen helpers use.
 */
package ru.sytator.mobile.sytator.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.sytator.mobile.sytator.AppTest;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.Alert;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.utils.db.AlertsDB;
import ru.sytator.mobile.sytator.utils.db.Db;
import ru.sytator.mobile.sytator.utils.events.EventType;
import ru.sytator.mobile.sytator.utils.events.EventsFilter;

/**
 * The alerts store under the rules EventsManager relies on, with the demo account's
 * cameras on the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsManagerTest extends AppTest {

    /**
     * The zone the all-cameras day is cut in.
     */
    private static final ZoneId SERVICE = ZoneId.of("Europe/Moscow");
    /**
     * The process's alerts database, taken before each test.
     */
    private AlertsDB db;

    @Before
    public void store() {
        db = Db.getAlertsDB();
    }

    /**
     * Midnight Moscow time the given number of days back, in epoch milliseconds; 0 is today's.
     */
    private static long serviceMidnight(int daysAgo) {
        return ZonedDateTime.now(SERVICE).toLocalDate().minusDays(daysAgo).atStartOfDay(SERVICE).toInstant().toEpochMilli();
    }

    /**
     * Asks for one day across all cameras, fresh forcing a server load, and blocks until the
     * listener is called.
     */
    private static List<Alert> day(long time, boolean fresh) {
        AtomicReference<List<Alert>> shown = new AtomicReference<>();
        EventsManager.getInstance().getAlertsForDayByAllCameras(time, fresh, new Listener() {
            @Override
            public void onGetEvents(List<Alert> list) {
                shown.set(list);
            }
        });
        await(() -> shown.get() != null);
        assertNotNull(shown.get());
        return shown.get();
    }

    /**
     * True when any alert starts at exactly this millisecond.
     */
    private static boolean has(List<Alert> alerts, long start) {
        return alerts.stream().anyMatch(a -> a.getStartTime() == start);
    }

    /**
     * Two alerts two minutes either side of yesterday's Moscow midnight fall on different days for
     * the all-cameras query, and the split flips for the single-camera query.
     */
    @Test
    public void aDayIsCutInTheServiceZoneForAllCamerasAndInTheCamerasZoneForOne() {
        MobileRetrofitService.getInstance().setAuthToken("DEMO_AUTH_TOKEN_PLACEHOLDER");
        String yard = server.demoDevcodes().get(1);
        // Yesterday's midnight, so the alerts before it belong to the day before yesterday.
        long midnight = serviceMidnight(1);
        // the same UTC date, on both sides of midnight in Moscow
        server.addAlert(yard, midnight - 120_000, 20, "motion");
        server.addAlert(yard, midnight + 120_000, 20, "motion");

        // Asking for an hour after midnight selects yesterday's Moscow day. Only the alert after
        // midnight is shown, and only it is written to the store.
        List<Alert> yesterday = day(midnight + 3_600_000, false);
        assertTrue(has(yesterday, midnight + 120_000));
        assertFalse(has(yesterday, midnight - 120_000));
        assertTrue(has(db.findAll(), midnight + 120_000));
        assertFalse(has(db.findAll(), midnight - 120_000));

        CameraInfo camera = null;
        // The yard camera's record comes from the account's camera list. The loop keeps the last
        // match, or null when none.
        for (CameraInfo c : cameras()) if (c.getDevcode().equals(yard)) camera = c;
        AtomicReference<List<Alert>> one = new AtomicReference<>();
        // An hour before midnight picks the day before in the camera's zone. It must hold the
        // earlier alert but not the later one, the reverse of the all-cameras split.
        EventsManager.getInstance().getAlertsForDayByOneCamera(camera, midnight - 3_600_000, new Listener() {
            @Override
            public void onGetEvents(List<Alert> list) {
                one.set(list);
            }
        });
        await(() -> one.get() != null);
        assertTrue(has(one.get(), midnight - 120_000));
        assertFalse(has(one.get(), midnight + 120_000));
    }

    /**
     * After a forced server load, a server alert keeps its tag and read mark, a fake alert stays
     * in the store, and a stored alert the server no longer lists is removed.
     */
    @Test
    public void readStatusSurvivesAReloadFakeAlertsStayAndAlertsGoneFromTheServerLeave() {
        MobileRetrofitService.getInstance().setAuthToken("DEMO_AUTH_TOKEN_PLACEHOLDER");
        String hall = server.demoDevcodes().get(0);
        String gate = server.demoDevcodes().get(2);
        // Five minutes ago, but never earlier than one minute after today's Moscow midnight, so
        // the alert is always on today.
        long t = Math.max(System.currentTimeMillis() - 300_000, serviceMidnight(0) + 60_000);
        server.addAlert(hall, t, 20, "human");
        // a push for the camera without a tariff, and an alert the server no longer has
        Alert fake = new Alert(gate, "Ворота", (t + 10_000) * 1_000_000L, (t + 15_000) * 1_000_000L, (t + 315_000) * 1_000_000L, false);
        // The fake flag is what keeps this alert through the server reload, and findAllFake counts
        // it.
        fake.setFakeMode();
        db.insertOrUpdate(fake);
        // The constructor gets the times multiplied by 1,000,000 while getStartTime is compared
        // with plain milliseconds below. This one starts one second after t and is never added to
        // the server.
        Alert gone = new Alert(hall, "Прихожая", (t + 1_000) * 1_000_000L, (t + 1_000) * 1_000_000L, (t + 9_000) * 1_000_000L, false);
        db.insertOrUpdate(gone);

        // fresh = true forces the server load that adds, keeps and removes alerts as asserted
        // next.
        List<Alert> today = day(System.currentTimeMillis(), true);
        Alert human = today.stream().filter(a -> a.getStartTime() == t).findFirst().get();
        assertEquals("human", human.getWhoTag());
        assertTrue(has(today, fake.getStartTime()));
        assertFalse(has(today, gone.getStartTime()));
        // Exactly one fake alert remains.
        assertEquals(1, db.findAllFake().size());

        // The unread count is taken relative to its value now, not as a fixed number.
        int unread = db.findAllUnreadAlertsInWeekRange().size();
        // The read mark is written inside a transaction committed right away.
        db.beginTransaction().updateReadAlertStatus(human, true).commit();
        assertEquals(unread - 1, db.findAllUnreadAlertsInWeekRange().size());

        // a fresh load from the server builds new objects: the stored read mark stays
        EventsManager.getInstance().resetCacheTime();
        // resetCacheTime makes the next fresh query rebuild alerts from the server. The read mark
        // must come from the store, not from the old objects.
        List<Alert> again = day(System.currentTimeMillis(), true);
        assertTrue(again.stream().filter(a -> a.getStartTime() == t).findFirst().get().isRead());
        assertEquals(unread - 1, db.findAllUnreadAlertsInWeekRange().size());
    }

    /**
     * Three alerts stored six days back show which ones count for the week badge, and how a stored
     * day is ordered and filtered.
     */
    @Test
    public void unreadWeekRangeAndTheFilteredDayFromTheStore() {
        String hall = server.demoDevcodes().get(0);
        long sound = serviceMidnight(6) + 1_000;
        long motion = serviceMidnight(6) + 5_000;
        // One second before that midnight is already seven days back, outside the week range.
        long before = serviceMidnight(6) - 1_000;
        for (long start : new long[]{sound, motion, before}) {
            Alert alert = new Alert(hall, "Прихожая", start * 1_000_000L, start * 1_000_000L, (start + 20_000) * 1_000_000L, false);
            alert.setWhoTag(start == sound ? "sound" : "motion");
            // The second argument is true only for the sound alert; it is the one the empty-type,
            // true filter returns below.
            db.beginTransaction().addAlert(alert, start == sound).commit();
        }
        // the badge counts today and the six days before it
        List<Alert> week = db.findAllUnreadAlertsInWeekRange();
        assertTrue(has(week, sound) && has(week, motion));
        assertFalse(has(week, before));

        // a stored day is shown from the store, newest first, through the chosen filter
        List<Alert> all = day(sound, false);
        // Only the two alerts of that day are listed, the later one first.
        assertEquals(2, all.size());
        assertEquals(motion, all.get(0).getStartTime());
        // A motion-only filter drops the sound alert from the same day.
        EventsManager.getInstance().setFilter(new EventsFilter(Set.of(EventType.MOTION), false));
        List<Alert> motions = day(sound, false);
        assertEquals(1, motions.size());
        assertEquals(motion, motions.get(0).getStartTime());
        // An empty type set with true returns only the alert stored with the flag set.
        EventsManager.getInstance().setFilter(new EventsFilter(Set.of(), true));
        List<Alert> bookmarked = day(sound, false);
        assertEquals(1, bookmarked.size());
        assertEquals(sound, bookmarked.get(0).getStartTime());
    }

    /**
     * Empty bodies for the callbacks these tests ignore, so each query only overrides onGetEvents.
     */
    private abstract static class Listener implements EventsManager.OnGetEventsListener {
        @Override
        public void onGetCameras(List<CameraInfo> cameras) {
        }

        @Override
        public void onStopProcess() {
        }

        @Override
        public void onGetUnreadAlerts(int unreadAlerts) {
        }
    }
}
