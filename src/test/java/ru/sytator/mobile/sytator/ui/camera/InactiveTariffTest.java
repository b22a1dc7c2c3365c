/*
 * Checks the camera screen for a camera without an active tariff. The test signs in with an unpaid
 * camera, adds one event from yesterday, opens the screen and expects a live RTMP source. It then
 * checks that the event list and the archive block are shown, and that the calendar button opens
 * the blurred poster while playback stays live. Last, the poster's button must start WebActivity
 * for this devcode and finish the camera screen.
 */
package ru.sytator.mobile.sytator.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.ui.web.WebActivity;
import ru.sytator.mobile.sytator.utils.adapters.CameraAlertListAdapter;

/**
 * A camera without an active tariff (the stand-in's billing answers unpaid): live only, a list of
 * blurred sample events, and any archive action shows the blurred poster with the payment offer.
 */
@RunWith(RobolectricTestRunner.class)
public class InactiveTariffTest extends CameraTest {

    @Test
    public void archiveActionsOfferTheTariffPaymentPage() {
        // Passing false gives the camera this test needs, one without a paid tariff; the tests of
        // paid cameras pass true.
        String devcode = signInWithCamera("9123451331", false);
        server.addAlert(devcode, yesterdayAt(10, 0), 30, "motion");
        open(camera(devcode));
        assertTrue(awaitMainSource(s -> s.startsWith("rtmp:")).endsWith("/live/" + devcode));

        RecyclerView list = camera.findViewById(R.id.alerts_view_rv);
        await(() -> list.getAdapter() instanceof CameraAlertListAdapter);
        // The list has five rows even though the server holds only one event, because it shows the
        // sample events and not the real one.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.archive_block_container).getVisibility());

        // the calendar and the sample events open the blurred poster instead of the archive
        camera.findViewById(R.id.calendar_btn_container).performClick();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.cloud_archive_block_overlay).getVisibility());
        View poster = camera.findViewById(R.id.custom_video_player_main).findViewById(R.id.cloud_archive_block_video_image_blur);
        assertEquals(View.VISIBLE, poster.getVisibility());
        // Showing the poster does not switch the player to the archive: the main source still
        // starts with rtmp:.
        assertTrue(mainSource().startsWith("rtmp:"));

        camera.findViewById(R.id.cloud_archive_block_float_btn).performClick();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("LINK_KEY").endsWith("devcode=" + devcode));
        // Starting the payment page also closes the camera screen.
        assertTrue(camera.isFinishing());
    }
}
