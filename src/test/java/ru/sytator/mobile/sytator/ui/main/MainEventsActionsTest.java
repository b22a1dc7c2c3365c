/*
 * Robolectric tests of the row actions on the events tab in demo mode: multi-select with
 * select-all, mark-read and delete, and an event video download handed to the system
 * DownloadManager. Alerts are seeded on the test server, and a fake alert is written straight into
 * the local alerts database, before openEvents loads the list. The demo refuses to delete an alert
 * that exists on the server but removes a fake one from the database alone, so the test checks
 * both the server count and the local store. The download test reads the request captured by the
 * DownloadManager shadow, then replays the completion broadcast.
 */
package ru.sytator.mobile.sytator.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.Alert;
import ru.sytator.mobile.sytator.utils.db.Db;

@RunWith(RobolectricTestRunner.class)
public class MainEventsActionsTest extends DemoMainTest {

    @Test
    public void multiSelectSelectAllMarkReadAndDeleteBarredInDemoFakeAlertsLocal() {
        String hall = server.demoDevcodes().get(0);
        String gate = server.demoDevcodes().get(2);
        long start = earlierToday(150);
        server.addAlert(hall, start, 20, "motion");
        // a push about the camera without a tariff leaves a fake alert (SytatorFirebaseMessageService)
        long pushed = earlierToday(30) / 1000;
        // Times are whole seconds scaled by 1_000_000_000, from 5 s before pushed to 300 s after
        // it; with pushed = 1000 they are 995e9, 1000e9 and 1300e9.
        Alert fake = new Alert(gate, "Ворота", (pushed - 5) * 1_000_000_000L, pushed * 1_000_000_000L, (pushed + 300) * 1_000_000_000L, false);
        fake.setWhoTag("motion");
        fake.setFakeMode();
        Db.getAlertsDB().insertOrUpdate(fake);
        openEvents(start);
        // The fake alert reaches the list from the database rather than the server, so the test
        // waits until its row appears.
        await(() -> position(fake.getStartTime()) >= 0);
        // The count is taken now so that the refused delete can later be shown to leave the
        // server's alerts unchanged.
        int alerts = server.alertCount(hall);

        menu(R.id.events_menu_edit);
        assertEquals(View.VISIBLE, main.findViewById(R.id.events_multi_action_container).getVisibility());
        // While multi-select is active its action container replaces the bottom navigation, which
        // goes INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.bottom_navigation_bar).getVisibility());
        main.findViewById(R.id.events_action_select_all).performClick();
        idle();
        assertTrue(((CheckBox) row(events, 0).findViewById(R.id.alert_checkbox)).isChecked());
        main.findViewById(R.id.events_action_read).performClick();
        idle();
        assertTrue(Db.getAlertsDB().findAllUnreadAlertsInWeekRange().stream().noneMatch(a -> a.getStartTime() == start));
        // The badge must show the unread count kept in the database; an empty badge is taken as
        // zero.
        assertEquals(String.valueOf(Db.getAlertsDB().findAllUnreadAlertsInWeekRange().size()), badge().isEmpty() ? "0" : badge());

        // a real alert: the demo may not delete it
        row(events, position(start)).performClick();
        main.findViewById(R.id.events_action_delete).performClick();
        idle();
        assertEquals("Недоступно в демо-режиме", ShadowToast.getTextOfLatestToast());
        assertTrue(position(start) >= 0);
        // After the refusal both the row and the server's alert count are still there.
        assertEquals(alerts, server.alertCount(hall));

        // the fake alert goes locally only
        row(events, position(fake.getStartTime())).performClick();
        main.findViewById(R.id.events_action_delete).performClick();
        idle();
        assertTrue(position(fake.getStartTime()) < 0);
        // The fake alert disappears from the list and from the database's fake alerts.
        assertTrue(Db.getAlertsDB().findAllFake().isEmpty());

        // Back leaves the multi-select first
        main.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.events_multi_action_container).getVisibility());
    }

    @Test
    public void eventVideoDownloadsThroughDownloadManager() {
        String yard = server.demoDevcodes().get(1);
        long start = earlierToday(200);
        server.addAlert(yard, start, 40, "motion");
        openEvents(start);
        View row = row(events, position(start));
        row.performLongClick();
        idle();
        row(events, position(start)).findViewById(R.id.download_container).performClick();
        idle();

        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The shadow's request ids may start at 0 or at 1; since exactly one request was made,
        // whichever slot holds a request is the one the app enqueued.
        long id = shadowOf(downloads).getRequest(0) != null ? 0 : 1;
        String url = shadowOf(shadowOf(downloads).getRequest(id)).getUri().toString();
        // The expected address uses https and the host from baseUrl with the scheme and slashes
        // stripped; start goes in as seconds and the duration as 40, so a start of
        // 1_700_000_000_000 ms gives .../mp4/1700000000/40/archive-1700000000-40.mp4.
        assertEquals(String.format("https://%s/api/v1/stream/%s/nvr/mp4/%d/%d/archive-%d-%d.mp4",
                server.baseUrl().replace("http://", "").replace("/", ""), yard, start / 1000, 40, start / 1000, 40), url);
        assertEquals("Загрузка файла началась", ShadowToast.getTextOfLatestToast());

        // the system reports the file done
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
                .setPackage(main.getPackageName()));
        idle();
        assertEquals("Файл загружен", ShadowToast.getTextOfLatestToast());
    }
}
