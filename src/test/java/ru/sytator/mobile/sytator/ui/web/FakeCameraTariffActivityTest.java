/*
 * Checks that FakeCameraTariffActivity, started with a title, a payment link and a camera in its
 * intent, shows the title and the camera name and loads the link in its WebView. It also checks
 * that the activity's to-camera button starts CameraActivity again for the same camera and then
 * finishes the tariff screen.
 */
package ru.sytator.mobile.sytator.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.sytator.mobile.sytator.AppTest;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.ui.camera.CameraActivity;

@RunWith(RobolectricTestRunner.class)
public class FakeCameraTariffActivityTest extends AppTest {

    @Test
    public void tellsTheTrialIsOnAndReopensTheCamera() {
        CameraInfo camera = demoCamera();
        // as CameraActivity opens it once the trial is connected
        String link = "https://payments.example/page_payment?devcode=" + camera.getDevcode();
        // The keys are literal strings, so if the activity reads its extras under other names, the
        // title, link or camera are missing and the asserts below fail.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FakeCameraTariffActivity.class)
                .putExtra("TITLE_KEY", RuntimeEnvironment.getApplication().getString(R.string.connected_tariff_text))
                .putExtra("LINK_KEY", link)
                .putExtra("camera_info", camera);
        FakeCameraTariffActivity tariff = Robolectric.buildActivity(FakeCameraTariffActivity.class, intent).setup().get();
        assertEquals("Подключение тарифа", ((TextView) tariff.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(camera.getName(), ((TextView) tariff.findViewById(R.id.fake_tariff_camera_name)).getText().toString());
        // The shadow records the last URL passed to loadUrl, so this proves the link is loaded
        // unchanged.
        assertEquals(link, shadowOf((WebView) tariff.findViewById(R.id.web_view)).getLastLoadedUrl());

        tariff.findViewById(R.id.fake_tariff_to_camera_btn).performClick();
        Intent reopened = shadowOf(tariff).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), reopened.getComponent().getClassName());
        // Only the CLEAR_TOP bit is tested, so other flags may be set as well.
        assertTrue((reopened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(camera.getDevcode(), reopened.<CameraInfo>getParcelableExtra("camera_info").getDevcode());
        // isFinishing turns true once finish() is called, so one tap both reopens the camera and
        // closes this screen.
        assertTrue(tariff.isFinishing());
    }
}
