/*
 * Robolectric tests of the cameras tab of the main screen in demo mode, driven through the
 * DemoMainTest helpers and a test server whose camera state a test can change. camerasList waits
 * for the list to fill before any row is read, because the rows arrive from the server after the
 * screen opens. The first test checks the tariff labels and the offline status text. It then takes
 * a camera offline on the server to show that a pull-to-refresh keeps the earlier list, while a
 * new start of the main screen fetches it again. The other tests follow taps on a row to the
 * activities they start and check which toolbar menu each tab shows.
 */
package ru.sytator.mobile.sytator.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.ui.camera.CameraActivity;
import ru.sytator.mobile.sytator.ui.camera.settings.CameraSettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class MainCamerasFragmentTest extends DemoMainTest {

    /**
     * Returns the cameras list only once row 0 exists and holds a title view, so callers never
     * read an empty or half-bound list; no other row is waited for.
     */
    private RecyclerView camerasList() {
        RecyclerView list = main.findViewById(R.id.cameras_rv);
        await(() -> row(list, 0) != null && row(list, 0).findViewById(R.id.camera_one_item_title) != null);
        return list;
    }

    @Test
    public void listFromServerWithTariffStickersAndOfflineRowsCachedTwoMinutes() {
        openDemo();
        RecyclerView list = camerasList();
        View hall = row(list, 0);
        assertEquals("Прихожая", text(hall, R.id.camera_one_item_title));
        assertEquals("(14 дней)", text(hall, R.id.current_tariff));
        // Row 0 has a tariff, so its status label is GONE; row 2 has none and shows the offline
        // status text instead.
        assertEquals(View.GONE, hall.findViewById(R.id.camera_item_camera_status).getVisibility());
        View gate = row(list, 2);
        assertEquals("Ворота", text(gate, R.id.camera_one_item_title));
        assertEquals("Без тарифа", text(gate, R.id.current_tariff));
        assertEquals(View.VISIBLE, gate.findViewById(R.id.camera_item_camera_status).getVisibility());
        assertEquals("Не в сети", text(gate, R.id.camera_item_camera_status));

        // the yard camera goes offline: a pull within two minutes shows the cached list
        String yard = server.demoDevcodes().get(1);
        // The change is made on the server only and the app has not asked yet, so what the screen
        // shows next tells whether it used its cached list or a new request.
        server.setCameraOffline(yard, true);
        // The finally block sets the camera back online even when an assertion fails, so the
        // server is left as the test found it.
        try {
            row(list, 0);
            pull(main.findViewById(R.id.camera_refresh_layout));
            RecyclerRefreshLayout refresh = main.findViewById(R.id.camera_refresh_layout);
            // Waiting for the refresh spinner to stop makes sure the pull has finished; row 1
            // still hides its status afterwards, so the pull showed the cached list.
            await(() -> !refresh.isRefreshing());
            assertEquals(View.GONE, row(list, 1).findViewById(R.id.camera_item_camera_status).getVisibility());

            // the next start of the main screen drops the cache and asks the server again
            openDemo();
            RecyclerView again = camerasList();
            // The fresh request after the restart is asynchronous, so the test waits for row 1's
            // status label to turn visible before asserting on it.
            await(() -> row(again, 1).findViewById(R.id.camera_item_camera_status).getVisibility() == View.VISIBLE);
            assertEquals("Двор", text(row(again, 1), R.id.camera_one_item_title));
            assertEquals(View.VISIBLE, row(again, 1).findViewById(R.id.camera_item_camera_status).getVisibility());
        } finally {
            server.setCameraOffline(yard, false);
        }
    }

    @Test
    public void cameraOpensCameraActivityAndItsOptionsOpenSettings() {
        openDemo();
        View hall = row(camerasList(), 0);
        hall.findViewById(R.id.camera_item_thumb).performClick();
        // getNextStartedActivity hands back the intent the tap started and removes it, so the
        // options tap below reads its own intent rather than this one.
        Intent live = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), live.getComponent().getClassName());
        // The camera travels as a parcelable CameraInfo under camera_info, and its devcode must be
        // the first demo camera's.
        assertEquals(server.demoDevcodes().get(0), ((CameraInfo) live.getParcelableExtra("camera_info")).getDevcode());

        hall.findViewById(R.id.camera_options).performClick();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CameraSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("Прихожая", ((CameraInfo) settings.getParcelableExtra("camera_info")).getName());
    }

    @Test
    public void plusEntryIsHiddenInDemo() {
        openDemo();
        camerasList();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // findItem returning null shows the plus entry is absent from the toolbar menu, not merely
        // hidden.
        assertNull(toolbar.getMenu().findItem(R.id.cameras_menu_plus));
        // the events tab's own menu does show in the same toolbar
        tab(MainActivity.BOTTOM_NAV_EVENTS_INDEX);
        assertNotNull(toolbar.getMenu().findItem(R.id.events_menu_filter));
    }
}
