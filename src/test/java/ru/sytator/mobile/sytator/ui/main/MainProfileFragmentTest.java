/*
 * Robolectric tests of the profile tab in demo mode; each one opens a single profile row through
 * openProfileRow and checks the screen it leads to. Actions that would change the account, such as
 * setting the id or saving user data, are refused with the demo toast and leave the screen in
 * place. The TV broadcast switches are read from the test server, and a toggle leaves their server
 * fields unchanged. Rows that start activities are checked through the intents Robolectric
 * records. The update check fails for lack of a store service and falls back to a store link.
 */
package ru.sytator.mobile.sytator.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.ui.camera.help.HelpActivity;
import ru.sytator.mobile.sytator.ui.main.profile.MainProfileFragment;
import ru.sytator.mobile.sytator.ui.main.profile.settings.SettingsAppVersionFragment;
import ru.sytator.mobile.sytator.ui.main.profile.settings.SettingsTricolorIdFragment;
import ru.sytator.mobile.sytator.ui.main.profile.settings.SettingsTvTranslationFragment;
import ru.sytator.mobile.sytator.ui.main.profile.settings.SettingsUserDataFragment;
import ru.sytator.mobile.sytator.ui.web.WebActivity;

@RunWith(RobolectricTestRunner.class)
public class MainProfileFragmentTest extends DemoMainTest {

    /**
     * Starts the demo, moves to the profile tab, confirms the profile fragment is shown, then taps
     * the given row and lets queued work run, so the next screen is in place before the caller
     * inspects it.
     */
    private void openProfileRow(int row) {
        openDemo();
        tab(MainActivity.BOTTOM_NAV_PROFILE_INDEX);
        assertTrue(shown() instanceof MainProfileFragment);
        main.findViewById(row).performClick();
        idle();
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void idScreenIsBarredInDemoAndBackReturnsToProfile() {
        openProfileRow(R.id.user_profile_tricolor_id);
        assertTrue(shown() instanceof SettingsTricolorIdFragment);
        ((EditText) main.findViewById(R.id.tricolor_id_edit_text)).setText("12345678");
        main.findViewById(R.id.confirm_btn).performClick();
        idle();
        assertEquals("Недоступно в демо-режиме", ShadowToast.getTextOfLatestToast());
        // The progress bar is GONE after the refusal, so nothing is left shown as pending.
        assertEquals(View.GONE, main.findViewById(R.id.tricolor_id_progress_bar).getVisibility());

        // Back goes through the dispatcher, as a system Back would, and must pop the settings
        // screen rather than leave the main screen.
        main.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(shown() instanceof MainProfileFragment);
    }

    @Test
    public void userDataSaveIsBarredInDemo() {
        openProfileRow(R.id.user_profile_user_data);
        assertTrue(shown() instanceof SettingsUserDataFragment);
        ((EditText) main.findViewById(R.id.user_data_name_edit_text)).setText("Иван");
        main.findViewById(R.id.user_data_save_btn).performClick();
        idle();
        assertEquals("Недоступно в демо-режиме", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appVersionAndUpdateCheck() {
        openProfileRow(R.id.user_profile_application_data);
        assertTrue(shown() instanceof SettingsAppVersionFragment);
        assertEquals("1.2.47", ((TextView) main.findViewById(R.id.user_profile_app_version)).getText().toString());
        main.findViewById(R.id.user_profile_app_version_update).performClick();
        // The update check answers asynchronously, so the test waits for an AlertDialog before
        // reading it.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // no Play Store on this device: the update service fails, and the dialog offers the store
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertTrue(text(dialog, R.id.tv_error_message).startsWith("Ошибка обновления приложения: "));
        dialog.findViewById(R.id.ok_btn).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // OK opens an ACTION_VIEW intent for the Play Store details page; only the prefix is
        // checked, so the package id is not fixed here.
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details?id="));
    }

    @Test
    public void tvBroadcastSwitchesFromServerAndEditBarredInDemo() {
        openProfileRow(R.id.user_profile_tv_translation);
        assertTrue(shown() instanceof SettingsTvTranslationFragment);
        RecyclerView list = main.findViewById(R.id.recycler_tv_translation_radio_buttons);
        // The switch list is filled from the server, so the test waits until the adapter exists
        // and holds three rows.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        String hall = server.demoDevcodes().get(0);
        String yard = server.demoDevcodes().get(1);
        View hallRow = null;
        View yardRow = null;
        // Rows are matched by title rather than by position, so the order the server returns does
        // not matter.
        for (int i = 0; i < 3; i++) {
            View r = row(list, i);
            if (text(r, R.id.tv_translation_settings_title).equals("Прихожая")) hallRow = r;
            if (text(r, R.id.tv_translation_settings_title).equals("Двор")) yardRow = r;
        }
        // The row titled for camera 0 starts switched on and the one for camera 1 off, matching
        // their tv_visible fields on the server.
        assertTrue(((SwitchCompat) hallRow.findViewById(R.id.tv_translation_settings_switch)).isChecked());
        SwitchCompat yardSwitch = yardRow.findViewById(R.id.tv_translation_settings_switch);
        assertFalse(yardSwitch.isChecked());

        yardSwitch.performClick();
        // The toggle answers with a toast, so the test waits for any toast first; the server
        // fields are still 0 and 1 afterwards, so nothing was written.
        await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Не удалось выполнить операцию", ShadowToast.getTextOfLatestToast());
        assertEquals("0", server.cameraField(yard, "tv_visible"));
        assertEquals("1", server.cameraField(hall, "tv_visible"));
    }

    @Test
    public void tariffsPageAndHelp() {
        // The tariffs row starts WebActivity with the payment page under LINK_KEY instead of
        // opening a profile fragment.
        openProfileRow(R.id.user_profile_tariffs);
        Intent tariffs = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), tariffs.getComponent().getClassName());
        assertEquals("https://video.provider.example/page_payment", tariffs.getStringExtra("LINK_KEY"));

        // The profile is still the screen in front after that start, so the help row can be tapped
        // right away.
        main.findViewById(R.id.user_profile_help).performClick();
        Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
    }
}
