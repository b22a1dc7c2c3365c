/*
 * Checks the sound-detector page: the detection switch and the loudness threshold are written to
 * the camera and shown again after reopening. The page loads behind a spinner, then the switch is
 * turned on and its stored flag is polled. The threshold is changed on a separate screen that
 * shows the current value in dB and a description for the chosen level. Leaving and reopening the
 * page must show both saved values.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.sytator.mobile.sytator.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsSoundDetectorFragmentTest extends SettingsTest {

    /**
     * The idle after the spinner hides lets UI work posted with the loaded values run before the
     * switch and labels are read.
     */
    private void awaitLoaded() {
        await(() -> settings.findViewById(R.id.sound_detection_progress_bar).getVisibility() == View.GONE);
        idle();
    }

    @Test
    public void detectionAndThresholdAreSavedAndReadBack() {
        String devcode = signInWithCamera("SCI-1");
        openSettings(camera(devcode));
        openPage(R.id.sound_detector_item);
        awaitLoaded();
        SwitchCompat sound = settings.findViewById(R.id.sound_detection_switch);
        // Sound detection starts off on a new "SCI-1" camera.
        assertFalse(sound.isChecked());
        sound.setChecked(true);
        await(() -> "true".equals(server.cameraSetting(devcode, "AudioDetect[0].Enable")));

        settings.findViewById(R.id.sound_sensitive_settings_container).performClick();
        Activity threshold = next();
        assertTrue(threshold instanceof SoundDetectionSensitiveActivity);
        // The threshold screen opens showing the camera's current 60 dB.
        assertEquals("60 дБ", ((TextView) threshold.findViewById(R.id.current_db)).getText().toString());
        // The fourth option is stored as MutationThreshold "80" and relabels the screen with its
        // description.
        threshold.findViewById(R.id.sense_four).performClick();
        await(() -> "80".equals(server.cameraSetting(devcode, "AudioDetect[0].MutationThreshold")));
        assertEquals("Опасная громкость", ((TextView) threshold.findViewById(R.id.sensitive_desc)).getText().toString());

        back();
        openPage(R.id.sound_detector_item);
        awaitLoaded();
        assertTrue(((SwitchCompat) settings.findViewById(R.id.sound_detection_switch)).isChecked());
        // After reopening, the row shows the stored threshold with its unit.
        assertEquals("80 дБ", ((TextView) settings.findViewById(R.id.sound_sensitive_value)).getText().toString());
    }
}
