/*
 * Drives the camera screen through Robolectric against the server's demo session, opening the same
 * camera before each check and then using its mute button, orientation changes, two-window
 * multi-view picker, toolbar settings action and screenshot button. Each test starts from
 * openHall, which waits until the main player's source equals the RTMP address built by live, so
 * every later assertion runs on a screen that is already playing. The inherited camera, controller
 * and server fields carry state between helpers and tests. Destroying the controller and calling
 * openHall again is how a test checks what the screen keeps for a camera.
 */
package ru.sytator.mobile.sytator.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.ui.camera.settings.CameraSettingsActivity;
import ru.sytator.mobile.sytator.ui.main.onboarding.MultiViewCamerasListSheet;

/** Sound, full screen, multi-view and the options menu of the camera screen (demo cameras). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ControlsTest extends CameraTest {

    private static String live(CameraInfo info) {
        Uri base = Uri.parse(server.baseUrl());
        return "rtmp://" + base.getHost() + ":" + base.getPort() + "/live/" + info.getDevcode();
    }

    /**
     * Signs into the demo session, opens the camera titled Прихожая and blocks until its live
     * source is loaded, then returns that camera so tests can build addresses and compare devcodes
     * with it.
     */
    private CameraInfo openHall() {
        demoSession();
        CameraInfo hall = camera("Прихожая");
        open(hall);
        awaitMainSource(live(hall));
        return hall;
    }

    @Test
    public void soundTurnsOffAndOnAndIsKeptForTheCamera() {
        openHall();
        AudioManager audio = (AudioManager) camera.getSystemService(Context.AUDIO_SERVICE);
        // Starting from a non-zero level, 6, makes the first click's drop to 0 visible.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        camera.findViewById(R.id.camera_mute).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        camera.findViewById(R.id.camera_mute).performClick();
        // The second click unmutes to half the stream's maximum, by integer division, not back to
        // the 6 set before muting.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A third click leaves the camera muted, the state the reopened screen has to restore.
        camera.findViewById(R.id.camera_mute).performClick();

        // the camera's muted sound is what the screen restores next time
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        // After this teardown the volume reads 0 on reopening although it was raised to 6 in
        // between, so the new screen applied the stored mute.
        controller.pause().stop().destroy();
        openHall();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void rotationShowsThePlayerFullScreen() {
        openHall();
        // The landscape configuration is a copy of the current one, so only the orientation
        // differs when it is delivered through configurationChange.
        Configuration landscape = new Configuration(camera.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // idle runs the posted layout work before the visibilities are read.
        idle();
        assertEquals(View.GONE, camera.findViewById(R.id.toolbar_container).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.bottom_recycler_view_container).getVisibility());

        // Portrait is derived from the landscape copy, so switching back checks that both bars
        // return to VISIBLE.
        Configuration portrait = new Configuration(landscape);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(portrait);
        idle();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.toolbar_container).getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.bottom_recycler_view_container).getVisibility());
    }

    @Test
    public void multiViewPlaysAnotherCameraInTheChosenWindow() {
        CameraInfo hall = openHall();
        CameraInfo yard = camera("Двор");
        camera.findViewById(R.id.multi_view_btn).performClick();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.video_players_multiview_container).getVisibility());
        // Entering multi-view moves the hall stream into the first window; the wait covers the
        // asynchronous player setup before the exact assert.
        await(() -> live(hall).equals(source(R.id.custom_video_player_01)));
        assertEquals(live(hall), source(R.id.custom_video_player_01));

        ((CustomPlayerView) camera.findViewById(R.id.custom_video_player_02)).getSurface().performClick();
        idle();
        // The picker is found by type among the attached fragments; if none were shown, sheet
        // stays null and requireView below throws a NullPointerException.
        MultiViewCamerasListSheet sheet = null;
        for (Fragment f : camera.getSupportFragmentManager().getFragments()) {
            if (f instanceof MultiViewCamerasListSheet) sheet = (MultiViewCamerasListSheet) f;
        }
        RecyclerView cameras = sheet.requireView().findViewById(R.id.multi_view_cameras_rv);
        // The list fills asynchronously, so each poll advances the clock by 20 before looking for
        // the Двор row again.
        await(() -> {
            advance(20);
            return findByText(cameras, null, "Двор") != null;
        });
        // findByText may return a view nested inside the row, so the loop climbs until it reaches
        // the direct child of the RecyclerView, whose click picks the camera.
        View row = findByText(cameras, null, "Двор");
        while (row.getParent() != cameras) row = (View) row.getParent();
        row.performClick();
        // Choosing a camera changes only window 02; window 01 keeps the hall stream, which the
        // next two asserts check.
        await(() -> live(yard).equals(source(R.id.custom_video_player_02)));
        assertEquals(live(yard), source(R.id.custom_video_player_02));
        assertEquals(live(hall), source(R.id.custom_video_player_01));

        // a list the system rebuilds (restored screen) without its listener closes
        ((CustomPlayerView) camera.findViewById(R.id.custom_video_player_02)).getSurface().performClick();
        idle();
        // recreate rebuilds the activity while a picker is open for window 02; afterwards the new
        // activity's fragment manager must hold no MultiViewCamerasListSheet.
        controller.recreate();
        idle();
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            assertTrue(!(f instanceof MultiViewCamerasListSheet));
        }
    }

    @Test
    public void optionsMenuOpensTheCameraSettings() {
        CameraInfo hall = openHall();
        // idle lets the toolbar menu be inflated before the settings action is triggered by its
        // id.
        idle();
        ((androidx.appcompat.widget.Toolbar) camera.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        // The started intent is read from the application shadow and must target
        // CameraSettingsActivity with the same camera under the camera_info extra.
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CameraSettingsActivity.class.getName(), settings.getComponent().getClassName());
        CameraInfo passed = settings.getParcelableExtra("camera_info");
        assertEquals(hall.getDevcode(), passed.getDevcode());
        // Opening settings leaves the main player with no source.
        assertTrue(mainSource() == null);
    }

    @Test
    public void screenshotIsWrittenToDocuments() throws Exception {
        CameraInfo hall = openHall();
        // Shots are looked up in the public Documents directory by the camera-name prefix, so one
        // click must leave exactly one matching file.
        java.io.File documents = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOCUMENTS);
        camera.findViewById(R.id.camera_screenshot).performClick();
        // PixelCopy reports on its own thread; the shot is written to Documents, then handed to
        // the gallery (MediaStore decodes it with ImageDecoder, which this host's graphics lack)
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        java.io.File[] shots = documents.listFiles((dir, name) -> name.startsWith(hall.getName() + "_screenshot_saved_"));
        assertEquals(1, shots.length);
        byte[] jpeg = java.nio.file.Files.readAllBytes(shots[0].toPath());
        // The first two bytes 0xFF 0xD8 are the JPEG start-of-image marker, so this checks the
        // file is a JPEG without decoding it.
        assertTrue(jpeg.length > 2 && (jpeg[0] & 0xff) == 0xFF && (jpeg[1] & 0xff) == 0xD8);
    }
}
