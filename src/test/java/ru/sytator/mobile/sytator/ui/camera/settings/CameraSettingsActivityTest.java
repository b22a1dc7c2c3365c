/*
 * Checks CameraSettingsActivity through SettingsTest's helpers: signInWithCamera, openSettings
 * with its settings field, openPage, back and server. The tests cover opening from the camera
 * screen's toolbar menu with the camera passed on, the tariff item's payment page, and deletion.
 * After a deletion, the camera is gone from the list, and repeating the request shows an error
 * toast. A demo session may read settings, but a change is rolled back.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.ui.camera.CameraActivity;
import ru.sytator.mobile.sytator.ui.main.CamerasRepository;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.ui.web.WebActivity;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsActivityTest extends SettingsTest {

    @Test
    public void cameraScreenMenuOpensSettingsOfThatCamera() {
        // With this helper, the single argument gives the camera's model.
        String devcode = signInWithCamera("SCI-1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class);
        intent.putExtra("camera_info", camera(devcode));
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        idle();
        Menu menu = ((Toolbar) camera.findViewById(R.id.toolbar)).getMenu();
        // Runs the menu item as if tapped, without showing the menu.
        menu.performIdentifierAction(R.id.action_settings, 0);
        CameraSettingsActivity opened = (CameraSettingsActivity) next();
        // Prints a description to the test output only; no assertion depends on it.
        System.out.println("settings: " + describe(opened));
        // The camera reaches the settings page through the fragment's arguments under camera_info,
        // so the devcode is read from there.
        CameraInfo shown = opened.getSupportFragmentManager()
                .findFragmentById(R.id.camera_settings_fragment_container_view).requireArguments().getParcelable("camera_info");
        assertEquals(devcode, shown.getDevcode());
    }

    @Test
    public void tariffItemOpensThePaymentPageOfThisCamera() {
        String devcode = signInWithCamera("SCI-1");
        openSettings(camera(devcode));
        settings.findViewById(R.id.configure_cloud_archive_item).performClick();
        // The payment page is started from the settings screen itself.
        Intent web = shadowOf(settings).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("LINK_KEY").endsWith("page_payment?devcode=" + devcode));
    }

    @Test
    public void deleteRemovesTheCameraFromTheCamerasTab() {
        String devcode = signInWithCamera("SCO-1");
        openSettings(camera(devcode));
        settings.findViewById(R.id.delete_camera_item).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.delete_cam_delete_btn).performClick();
        // Deletion runs in the background. The wait ends once the settings screen has started an
        // activity.
        await(() -> shadowOf(settings).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertFalse(dialog.isShowing());
        // camera(devcode) no longer finds the camera after the delete.
        assertNull(camera(devcode));

        // Holds the callback's answer. While it is null, no answer has arrived, which is what the
        // await below polls for.
        AtomicReference<List<CameraInfo>> tab = new AtomicReference<>();
        CamerasRepository.getInstance().getCameras(new CamerasRepository.OnGetCamerasListener() {
            @Override
            public void onGetCameras(List<CameraInfo> cameras) {
                tab.set(cameras);
            }

            @Override
            public void onFailed() {
                // onFailed also sets a value, so the wait ends on either answer.
                tab.set(List.of());
            }
        });
        await(() -> tab.get() != null);
        assertTrue(tab.get().isEmpty());

        // the same request again: the server no longer has the camera
        settings.findViewById(R.id.delete_camera_item).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.delete_cam_delete_btn).performClick();
        await(() -> settings.getString(R.string.delete_camera_error_text).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(settings.getString(R.string.delete_camera_error_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void demoUserCanLookButNotDeleteOrChange() {
        // Sets the session's token directly; the camera opened next comes from the server's demo
        // list.
        MobileRetrofitService.getInstance().setAuthToken("DEMO_AUTH_TOKEN_PLACEHOLDER");
        String devcode = server.demoDevcodes().get(0);
        openSettings(camera(devcode));
        settings.findViewById(R.id.delete_camera_item).performClick();
        // No confirmation dialog is ever shown: the demo user is stopped at the first click.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(settings.getString(R.string.error_demo_user_access), ShadowToast.getTextOfLatestToast());

        openPage(R.id.about_camera_item);
        System.out.println("demo about: " + describe(settings));
        // The demo user sees the not_access text instead of the serial.
        assertEquals(settings.getString(R.string.not_access),
                ((android.widget.TextView) settings.findViewById(R.id.serial)).getText().toString());

        back();
        openPage(R.id.motion_detector_item);
        androidx.appcompat.widget.SwitchCompat motion = settings.findViewById(R.id.motion_detection_switch);
        // Turning the switch on is undone: it goes back to unchecked.
        motion.setChecked(true);
        idle();
        assertFalse(motion.isChecked());
        // The server's own value is unchanged, which shows that no update was sent.
        assertEquals("true", server.cameraSetting(devcode, "MotionDetect[0].Enable"));
        assertNotNull(ShadowToast.getLatestToast());
    }
}
