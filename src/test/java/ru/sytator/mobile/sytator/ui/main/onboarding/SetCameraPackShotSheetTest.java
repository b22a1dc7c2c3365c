/*
 * Opens MainActivity in demo mode with the welcome onboarding off, then checks the camera picture
 * sheet. It shows the first camera's title, refuses the from-camera button with a demo-mode toast
 * while staying open, closes with its close button, and is gone after the activity is recreated.
 * The sheet is looked up in the fragment manager under the tag TAG, and its presence or absence is
 * what each check reads.
 */
package ru.sytator.mobile.sytator.ui.main.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.sytator.mobile.sytator.AppTest;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/** The camera picture chooser of the cameras tab, in demo mode (the code's own way to the tabs). */
@RunWith(RobolectricTestRunner.class)
public class SetCameraPackShotSheetTest extends AppTest {

    @Test
    public void demoCameraPictureSheetRefusesChangesAndCloses() {
        // Setting this token and clearing the onboarding flag lets the main screen open on the
        // tabs without signing in.
        MobileRetrofitService.getInstance().setAuthToken("DEMO_AUTH_TOKEN_PLACEHOLDER");
        PreferencesController.getInstance().setReadyToShowWelcomeOnboarding(false);
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The pack_shot view appears once the camera list has loaded, so the wait comes before
        // reading the first camera's title.
        await(() -> main.findViewById(R.id.pack_shot) != null);
        String firstCamera = ((TextView) main.findViewById(R.id.camera_one_item_title)).getText().toString();

        main.findViewById(R.id.pack_shot).performClick();
        idle();
        // The sheet's view is read after idle, which lets the pending fragment transaction commit
        // so findFragmentByTag can see it.
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TAG");
        assertNotNull(sheet);
        View view = sheet.requireView();
        assertEquals(firstCamera, ((TextView) view.findViewById(R.id.packshot_camera_name)).getText().toString());

        view.findViewById(R.id.packshot_from_camera_btn).performClick();
        idle();
        assertEquals("Недоступно в демо-режиме", ShadowToast.getTextOfLatestToast());
        // The refusal leaves the sheet attached, so only the close button below removes it.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("TAG"));

        view.findViewById(R.id.packshot_close_btn).performClick();
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("TAG"));

        // a sheet the system rebuilds (rotation) without its camera closes
        main.findViewById(R.id.pack_shot).performClick();
        idle();
        // recreate rebuilds the activity while the sheet is open; the new activity's manager must
        // hold no fragment tagged TAG.
        controller.recreate();
        idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("TAG"));
    }
}
