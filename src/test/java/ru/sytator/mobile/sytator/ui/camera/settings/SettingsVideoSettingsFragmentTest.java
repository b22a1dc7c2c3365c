/*
 * Checks the video-settings page: picture contrast, day/night mode and flip are written to the
 * camera and shown again after reopening. Option buttons report their state through the drawable
 * they were inflated from, white for the chosen option and gray for the others. The page also
 * plays the camera's live stream in a preview. The contrast slider saves only when tracking stops,
 * so the test calls that listener itself.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.sytator.mobile.sytator.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsVideoSettingsFragmentTest extends SettingsTest {

    /**
     * Returns the resource id the view's background drawable was created from, so tests can
     * compare it with R.drawable ids.
     */
    private int background(int id) {
        return shadowOf(settings.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Sets contrast to 70, night mode and flip on an "SCO-1" camera, then checks they are stored
     * and shown after the page is reopened.
     */
    @Test
    public void colourDayNightAndFlipAreSavedAndReadBack() {
        String devcode = signInWithCamera("SCO-1");
        openSettings(camera(devcode));
        openPage(R.id.video_settings_item);
        // the two config replies share one spinner, which the first of them hides
        await(() -> background(R.id.camera_video_settings_auto) == R.drawable.bg_white_rounded);
        // the live preview plays the camera's stream
        Player preview = ((PlayerView) settings.findViewById(R.id.exo_player_view_settings)).getPlayer();
        // The player gets its media item only once the stream is set up, so the URI is checked
        // after the wait.
        await(() -> preview.getCurrentMediaItem() != null);
        assertTrue(preview.getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/live/" + devcode));

        settings.findViewById(R.id.camera_video_settings_contrast).performClick();
        SeekBar seeker = settings.findViewById(R.id.camera_video_settings_seeker);
        seeker.setProgress(70);
        // setProgress does not end a touch, so the stop-tracking callback that saves the value is
        // called directly.
        shadowOf(seeker).getOnSeekBarChangeListener().onStopTrackingTouch(seeker);
        await(() -> "70".equals(server.cameraSetting(devcode, "VideoColor[0][0].Contrast")));
        // Only contrast was touched; brightness keeps its starting 50.
        assertEquals("50", server.cameraSetting(devcode, "VideoColor[0][0].Brightness"));

        settings.findViewById(R.id.camera_video_settings_night).performClick();
        // Choosing night mode stores DayNightColor as "2".
        await(() -> "2".equals(server.cameraSetting(devcode, "VideoInOptions[0].DayNightColor")));
        settings.findViewById(R.id.camera_video_settings_flip).performClick();
        await(() -> "true".equals(server.cameraSetting(devcode, "VideoInOptions[0].Flip")));

        back();
        openPage(R.id.video_settings_item);
        // Flip turning white after the reopen shows the camera's options have loaded; the night
        // and auto checks follow from the same reply.
        await(() -> background(R.id.camera_video_settings_flip) == R.drawable.bg_white_rounded);
        assertEquals(R.drawable.bg_white_rounded, background(R.id.camera_video_settings_night));
        assertEquals(R.drawable.bg_gray_rounded, background(R.id.camera_video_settings_auto));
        SeekBar reread = settings.findViewById(R.id.camera_video_settings_seeker);
        // Each poll re-taps the contrast button, which returns true when handled, so the slider
        // shows the contrast value. The loop ends once that value is the stored 70.
        await(() -> settings.findViewById(R.id.camera_video_settings_contrast).performClick() && reread.getProgress() == 70);
        assertEquals(70, reread.getProgress());
    }
}
