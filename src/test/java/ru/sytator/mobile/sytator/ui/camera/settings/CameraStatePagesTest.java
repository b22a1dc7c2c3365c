/*
 * Checks three settings pages that read the camera's state from the test server. Each test opens
 * the page, waits for data that arrives in the background and then asserts what is shown. The
 * Wi-Fi page shows the camera's network name as connected. The memory card page shows the used
 * size, and for an offline camera it hides the size once loading ends. The TV page saves the
 * switch to the server, and after leaving and reopening the page it reads the value back.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.sytator.mobile.sytator.R;

/** The Wi-Fi, memory card and TV pages of the settings menu. */
@RunWith(RobolectricTestRunner.class)
public class CameraStatePagesTest extends SettingsTest {

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void wifiPageShowsTheCameraNetwork() {
        String devcode = signInWithCamera("SCI-1");
        openSettings(camera(devcode));
        openPage(R.id.wifi_settings_item);
        // The name arrives in the background and is empty until then.
        await(() -> !text(R.id.camera_wifi_name).isEmpty());
        assertTrue(text(R.id.camera_wifi_name).startsWith("IPC-SN91234"));
        assertEquals(settings.getString(R.string.camera_wifi_connected), text(R.id.camera_wifi_state));
    }

    @Test
    public void memoryCardPageShowsSpaceTakenByRecordings() {
        String devcode = signInWithCamera("SCI-1");
        // One 20-second recording from a minute ago, so the card has recordings to count.
        server.addAlert(devcode, System.currentTimeMillis() - 60_000, 20, "motion");
        openSettings(camera(devcode));
        openPage(R.id.sd_memory_card_item);
        await(() -> settings.findViewById(R.id.sd_card_size_container).getVisibility() == View.VISIBLE);
        assertEquals(settings.getString(R.string.sd_card_ok), text(R.id.sd_card_state));
        // The expected used size for the single recording added above.
        assertEquals("8.39 MB", text(R.id.sd_card_used));

        // With the camera offline, reopening the page must end loading without showing a size.
        server.setCameraOffline(devcode, true);
        back();
        openPage(R.id.sd_memory_card_item);
        // Waits for loading to end rather than for a size to appear, because for an offline camera
        // no size comes.
        await(() -> settings.findViewById(R.id.sd_card_loading_progress_bar).getVisibility() == View.GONE);
        assertEquals(View.GONE, settings.findViewById(R.id.sd_card_size_container).getVisibility());
    }

    @Test
    public void tvBroadcastOfThisCameraIsSavedAndReadBack() {
        String devcode = signInWithCamera("SCI-1");
        openSettings(camera(devcode));
        openPage(R.id.tv_translation_item);
        RecyclerView list = settings.findViewById(R.id.recycler_tv_translation_radio_buttons);
        // There is exactly one row, one per camera of the account.
        await(() -> list.getAdapter() != null && list.getChildCount() == 1);
        SwitchCompat tv = list.getChildAt(0).findViewById(R.id.tv_translation_settings_switch);
        tv.performClick();
        // The switch is saved at once; the server field tv_visible becomes 1.
        await(() -> "1".equals(server.cameraField(devcode, "tv_visible")));

        back();
        openPage(R.id.tv_translation_item);
        // The page was built again, so the list is looked up again rather than reusing the old
        // reference.
        RecyclerView reread = settings.findViewById(R.id.recycler_tv_translation_radio_buttons);
        await(() -> reread.getAdapter() != null && reread.getChildCount() == 1);
        assertTrue(((SwitchCompat) reread.getChildAt(0).findViewById(R.id.tv_translation_settings_switch)).isChecked());
        // The row is titled with the camera's name.
        assertEquals("Прихожая", ((TextView) reread.getChildAt(0).findViewById(R.id.tv_translation_settings_title)).getText().toString());
    }
}
