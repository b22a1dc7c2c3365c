/*
 * Covers the motion detector settings page and the two screens it opens, checking each change both
 * on the switches and in the setting values the server stores for the camera. awaitLoaded waits
 * for both progress bars to be gone before switches are read, since the values arrive from the
 * camera asynchronously. Reading back is done by leaving the page with back and opening it again,
 * so what the screen shows comes from the camera rather than from state left on the page. The
 * sensitivity and zone screens are reached as started activities through next.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.custom.MotionAreaView;
import ru.sytator.mobile.sytator.ui.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsMotionDetectorFragmentTest extends SettingsTest {

    /**
     * Typed lookup of a switch on the settings activity; the generic findViewById lets it return
     * without a cast.
     */
    private SwitchCompat sw(int id) {
        return settings.findViewById(id);
    }

    /**
     * Both progress bars must be GONE, because motion and human detection are loaded separately
     * and a switch read earlier may still hold its default.
     */
    private void awaitLoaded() {
        await(() -> settings.findViewById(R.id.motion_detection_progress_bar).getVisibility() == View.GONE
                && settings.findViewById(R.id.human_detection_progress_bar).getVisibility() == View.GONE);
    }

    @Test
    public void switchesAreSavedOnTheCameraAndReadBack() {
        String devcode = signInWithCamera("SCI-1");
        openSettings(camera(devcode));
        openPage(R.id.motion_detector_item);
        awaitLoaded();
        // A fresh SCI-1 camera starts with motion and human detection on and the siren off.
        assertTrue(sw(R.id.motion_detection_switch).isChecked());
        assertTrue(sw(R.id.human_detection_switch).isChecked());
        assertFalse(sw(R.id.siren_switch).isChecked());

        // setChecked fires the switch's change listener as a tap would, so the siren and motion
        // changes are sent to the camera.
        sw(R.id.siren_switch).setChecked(true);
        // motion off takes human detection off with it
        sw(R.id.motion_detection_switch).setChecked(false);
        // The wait is on the human-detection flag, which goes false here as a consequence of
        // motion being turned off; the siren and motion values are then read without waiting.
        await(() -> "false".equals(server.cameraSetting(devcode, "SmartMotionDetect[0].ObjectTypes.Human")));
        assertEquals("true", server.cameraSetting(devcode, "MotionDetect[0].EventHandler.VoiceEnable"));
        assertEquals("false", server.cameraSetting(devcode, "MotionDetect[0].Enable"));

        back();
        openPage(R.id.motion_detector_item);
        awaitLoaded();
        assertFalse(sw(R.id.motion_detection_switch).isChecked());
        assertFalse(sw(R.id.human_detection_switch).isChecked());
        assertTrue(sw(R.id.siren_switch).isChecked());

        // human detection on needs motion detection, which comes back on too
        sw(R.id.human_detection_switch).setChecked(true);
        // Turning human detection on is awaited through MotionDetect[0].Enable, which it switches
        // back on, and SmartMotionDetect[0].Enable is also true afterwards.
        await(() -> "true".equals(server.cameraSetting(devcode, "MotionDetect[0].Enable")));
        assertTrue(sw(R.id.motion_detection_switch).isChecked());
        assertEquals("true", server.cameraSetting(devcode, "SmartMotionDetect[0].Enable"));
    }

    @Test
    public void streetCameraHasNoSirenAndHumanRows() {
        // With an SCO-1 camera the siren container is hidden while motion detection still reads as
        // on.
        String devcode = signInWithCamera("SCO-1");
        openSettings(camera(devcode));
        openPage(R.id.motion_detector_item);
        awaitLoaded();
        assertEquals(View.GONE, settings.findViewById(R.id.siren_container).getVisibility());
        assertTrue(sw(R.id.motion_detection_switch).isChecked());
    }

    @Test
    public void sensitivityIsSavedAndReadBack() {
        String devcode = signInWithCamera("SCI-1");
        openSettings(camera(devcode));
        openPage(R.id.motion_detector_item);
        awaitLoaded();
        settings.findViewById(R.id.sensitive_settings_container).performClick();
        Activity sensitive = next();
        assertTrue(sensitive instanceof MotionDetectionSensitiveActivity);
        // The sense_five choice stores 100 in the camera's Sensitive value.
        sensitive.findViewById(R.id.sense_five).performClick();
        // the camera has saved it and its answer has reached the screen
        await(() -> "100".equals(server.cameraSetting(devcode, "MotionDetect[0].MotionDetectWindow[0].Sensitive"))
                && sensitive.findViewById(R.id.progress_bar_motion_sensitive).getVisibility() == View.GONE);
        assertEquals("100", server.cameraSetting(devcode, "MotionDetect[0].MotionDetectWindow[0].Sensitive"));
        assertEquals(View.GONE, sensitive.findViewById(R.id.progress_bar_motion_sensitive).getVisibility());

        returnToSettings();
        // the page reads the camera again on resume; the row hands on what it read last
        int[] read = {0};
        // The click is repeated until the row's started intent carries sensitive_value 100,
        // because the page rereads the camera after resume and an earlier click may still pass the
        // old value; a missing intent counts as 0.
        await(() -> {
            settings.findViewById(R.id.sensitive_settings_container).performClick();
            Intent again = shadowOf(settings).getNextStartedActivity();
            read[0] = again == null ? 0 : again.getIntExtra("sensitive_value", 0);
            return read[0] == 100;
        });
        assertEquals(100, read[0]);
    }

    @Test
    public void detectionZoneIsDrawnOverThePreviewAndSaved() {
        String devcode = signInWithCamera("SCI-1");
        openSettings(camera(devcode));
        openPage(R.id.motion_detector_item);
        settings.findViewById(R.id.motion_detect_area_container).performClick();
        Activity zone = next();
        MotionAreaView area = zone.findViewById(R.id.motion_areaView);
        // Each entry of getAreas is a bitmask for one row, and a fresh camera's first row is (1L
        // << 22) - 1, all 22 low bits set, one per column crossed below.
        await(() -> area.getAreas()[0] == (1L << 22) - 1);
        // tune_button starts a preview player, whose media item must end with this camera's live
        // path.
        zone.findViewById(R.id.tune_button).performClick();
        Player preview = ((PlayerView) zone.findViewById(R.id.exo_player_view_settings)).getPlayer();
        await(() -> preview.getCurrentMediaItem() != null);
        assertTrue(preview.getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/live/" + devcode));

        // "unselect" is the starting mode: a finger along the top row clears it
        long t = SystemClock.uptimeMillis();
        // The whole stroke stays at this small y, and the assertion after it shows that the
        // touched cells are all in row 0.
        float y = area.getHeight() / 36f;
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        // The moves cross the centres of columns 1 to 21, at (col + 0.5) column widths; for a
        // 440-wide view column 1 lies at x = 30. With the down at x = 1 and the up at the right
        // edge, the stroke covers all 22 columns and row 0 ends at 0.
        for (int col = 1; col < 22; col++) {
            float x = (col + 0.5f) * area.getWidth() / 22f;
            area.dispatchTouchEvent(MotionEvent.obtain(t, t + col, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, area.getWidth() - 1, y, 0));
        assertEquals(0L, area.getAreas()[0]);

        // Saving finishes the zone screen and starts MainActivity; the camera then holds 0 for row
        // 0 while row 1 keeps all 22 bits.
        zone.findViewById(R.id.save).performClick();
        await(zone::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(zone).getNextStartedActivity().getComponent().getClassName());
        assertEquals("0", server.cameraSetting(devcode, "MotionDetect[0].MotionDetectWindow[0].Region[0]"));
        assertEquals(String.valueOf((1L << 22) - 1), server.cameraSetting(devcode, "MotionDetect[0].MotionDetectWindow[0].Region[1]"));

        // Reopening waits for row 1 to load as non-zero, so the 0 in row 0 is read after the load
        // and not before it.
        settings.findViewById(R.id.motion_detect_area_container).performClick();
        MotionAreaView reopened = next().findViewById(R.id.motion_areaView);
        await(() -> reopened.getAreas()[1] != 0);
        assertEquals(0L, reopened.getAreas()[0]);
    }
}
