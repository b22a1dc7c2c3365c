/*
 * Checks that opening a camera plays its RTMP stream at the expected address and that the quality
 * button cycles the stream between the plain address and its _mobile variant. The choice is kept
 * per camera across a destroyed and reopened screen. live builds the expected address from the
 * server, quality reads the button's label, and awaitMainSource waits for a main-player source
 * matching a predicate and returns it.
 */
package ru.sytator.mobile.sytator.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;

/** Live view: getStreamUrl -> the camera's RTMP source, in the quality kept for that camera. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest extends CameraTest {

    private String live(CameraInfo info) {
        Uri base = Uri.parse(server.baseUrl());
        return "rtmp://" + base.getHost() + ":" + base.getPort() + "/live/" + info.getDevcode();
    }

    private String quality() {
        return ((TextView) camera.findViewById(R.id.change_video_quality)).getText().toString();
    }

    @Test
    public void cameraFromTheCamerasTabPlaysLive() {
        demoSession();
        CameraInfo hall = camera("Прихожая");
        open(hall);
        assertEquals(live(hall), awaitMainSource(s -> s.startsWith("rtmp:")));
        assertEquals("Прихожая", ((TextView) camera.findViewById(R.id.toolbar_title)).getText().toString());
        // A camera opened for the first time here shows HD.
        assertEquals("HD", quality());

        // leaving the screen ends its players
        androidx.media3.exoplayer.ExoPlayer main = (androidx.media3.exoplayer.ExoPlayer) player(R.id.custom_video_player_main);
        androidx.media3.exoplayer.ExoPlayer window = (androidx.media3.exoplayer.ExoPlayer) player(R.id.custom_video_player_01);
        // Both player references are taken before teardown, because the test needs them after
        // destroy to check through isReleased that they were released.
        controller.pause().stop().destroy();
        assertTrue(main.isReleased() && window.isReleased());
    }

    @Test
    public void sdAndFhdAreKeptPerCamera() {
        String devcode = signInWithCamera("9123451301", true);
        CameraInfo kitchen = camera(devcode);
        open(kitchen);
        awaitMainSource(s -> s.equals(live(kitchen)));

        // One click from the initial quality gives SD, whose source is the live address with
        // _mobile appended.
        camera.findViewById(R.id.change_video_quality).performClick();
        assertEquals("SD", quality());
        assertEquals(live(kitchen) + "_mobile", awaitMainSource(s -> s.endsWith("_mobile")));

        // The choice stays with this camera when the screen is opened again.
        controller.pause().stop().destroy();
        // The screen is reopened with no quality passed in, so SD and the _mobile source can only
        // come from what was kept for this camera.
        open(kitchen);
        assertEquals("SD", quality());
        assertEquals(live(kitchen) + "_mobile", awaitMainSource(s -> s.startsWith("rtmp:")));

        // A click from SD goes to FHD and drops the _mobile suffix, back to the plain live
        // address.
        camera.findViewById(R.id.change_video_quality).performClick();
        assertEquals("FHD", quality());
        assertEquals(live(kitchen), awaitMainSource(s -> !s.endsWith("_mobile")));
    }
}
