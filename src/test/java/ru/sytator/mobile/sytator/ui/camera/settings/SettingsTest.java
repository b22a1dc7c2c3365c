/*
 * Gives camera-settings tests the steps a signed-in user takes to reach them. signInWithCamera
 * makes a new account with one camera on the server, camera fetches that camera's record, and
 * openSettings starts the settings activity with it. The activity and its controller are kept in
 * fields, so openPage, page, back and returnToSettings all act on the screen last opened.
 * openSettings must come before any of them. Every step idles afterwards so the posted work it
 * starts has run before the test looks at views.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.sytator.mobile.sytator.AppTest;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.api.pojo.DevAndGroupsResponse;

/**
 * Camera settings as a signed-in user reaches them: the tokens come from get_auth_token, the
 * camera from dev_and_groups, and CameraSettingsActivity opens with the intent the cameras tab
 * builds (extra "camera_info").
 */
public abstract class SettingsTest extends AppTest {
    /**
     * Shared counter that makes each account's phone number unique within a test run.
     */
    private static final AtomicInteger ACCOUNTS = new AtomicInteger();

    /**
     * The screen last opened by openSettings; tests read views from it directly.
     */
    protected CameraSettingsActivity settings;
    /**
     * Kept so returnToSettings can drive the same activity's lifecycle.
     */
    private ActivityController<CameraSettingsActivity> controller;

    /** A signed-in user (a new one each time) with one camera; returns its devcode. */
    protected String signInWithCamera(String model) {
        // The first call gives "91234" + 50001, that is "9123450001"; later calls count up from
        // there.
        String phone = "91234" + (50000 + ACCOUNTS.incrementAndGet());
        server.addAccount(phone, "secret123");
        // The camera is registered to the new phone with a serial built from it, the given model
        // and the room name "Прихожая"; its devcode is what the tests use from then on.
        String devcode = server.addCamera(phone, "SN" + phone, model, "Прихожая", "2", true);
        signIn(phone, "secret123");
        return devcode;
    }

    /** The camera as dev_and_groups lists it now, or null when it is not there. */
    protected static CameraInfo camera(String devcode) {
        AtomicReference<DevAndGroupsResponse> answer = new AtomicReference<>();
        // Only onSuccess fills the reference. An error leaves it null, so the wait below and the
        // not-null assert guard that case.
        MobileRetrofitService.getInstance().getDevAndGroups(new MobileRetrofitService.OnMobileRestHandler.OnDevAndGroupsCallback() {
            @Override
            public void onSuccess(RestState state, DevAndGroupsResponse response) {
                answer.set(response);
            }

            @Override
            public void onError(String error) {
            }
        });
        await(() -> answer.get() != null);
        assertNotNull("dev_and_groups", answer.get());
        // A devcode that is not listed makes this return null.
        for (CameraInfo c : answer.get().cameras) {
            if (c.getDevcode().equals(devcode)) return c;
        }
        return null;
    }

    protected CameraSettingsActivity openSettings(CameraInfo camera) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraSettingsActivity.class);
        intent.putExtra("camera_info", camera);
        // setup() creates, starts and resumes the activity with the "camera_info" extra, as the
        // cameras tab would.
        controller = Robolectric.buildActivity(CameraSettingsActivity.class, intent).setup();
        settings = controller.get();
        idle();
        return settings;
    }

    /** The user comes back to the settings screen from a screen it opened. */
    protected void returnToSettings() {
        // Pause then resume runs the same code as returning from a child screen, which is where
        // pages re-read the camera.
        controller.pause().resume();
        idle();
    }

    /** Taps a settings menu item and returns the page it shows. */
    protected Fragment openPage(int item) {
        // The menu item's click swaps the page into the fragment container; idle lets that
        // transaction run before the page is looked up.
        settings.findViewById(item).performClick();
        idle();
        return page();
    }

    protected Fragment page() {
        return settings.getSupportFragmentManager().findFragmentById(R.id.camera_settings_fragment_container_view);
    }

    protected void back() {
        // Pops one entry from the settings fragment back stack, returning to the menu.
        settings.getSupportFragmentManager().popBackStack();
        idle();
    }
}
