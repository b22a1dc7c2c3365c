/*
 * Exercises the camera settings pages for renaming and firmware updates against the server:
 * renaming through the about page, and the firmware offer dialog that appears when the motion page
 * is opened. Dialogs are tracked through ShadowAlertDialog's latest dialog, so each step waits
 * until that reference changes before reading the next dialog's text. Failures are produced by
 * switching server states (camera offline, firmware service down, replies held) before the
 * positive button is clicked. Each of these states is reset before the next step.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

@RunWith(RobolectricTestRunner.class)
public class SettingsAboutCameraFragmentTest extends SettingsTest {

    /**
     * Reads a TextView on the settings activity by id as a plain string.
     */
    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /** Opens the motion page: the firmware offer comes after the given dialog. */
    private AlertDialog offerAfter(AlertDialog previous) {
        // Passing the previously latest dialog lets the wait tell a newly shown offer apart from
        // the old one, which would otherwise satisfy the check at once.
        openPage(R.id.motion_detector_item);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void renameSavesNameAndUserTimeZone() {
        String devcode = signInWithCamera("SCI-1");
        // The user time zone is set before settings open, so the rename can be checked to store it
        // on the camera along with the name.
        PreferencesController.getInstance().setUserTimeZoneId("Asia/Yekaterinburg");
        openSettings(camera(devcode));
        openPage(R.id.about_camera_item);
        // The firmware field is filled from the camera asynchronously, and a 2.820 version is what
        // it reports before any update.
        await(() -> text(R.id.firmware).startsWith("2.820"));
        assertEquals("SCI-1", text(R.id.model));

        ((EditText) settings.findViewById(R.id.camera_name_edit)).setText("Кухня");
        // Leaving the page with back is what submits the name; the server's stored name is polled
        // because the save is asynchronous.
        back();
        await(() -> "Кухня".equals(server.cameraName(devcode)));
        assertEquals("Кухня", camera(devcode).getName());
        assertEquals("Asia/Yekaterinburg", camera(devcode).getTimezone());
        openPage(R.id.about_camera_item);
        assertEquals("Кухня", text(R.id.camera_name_edit));

        // an empty name is refused by the server and stays unsaved
        ((EditText) settings.findViewById(R.id.camera_name_edit)).setText(" ");
        // A single space is submitted as the new name after Кухня was saved.
        back();
        // The toast is matched by its exact text, because an earlier toast could still be the
        // latest one.
        await(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().equals(settings.getString(R.string.rename_camera_failed)));
        assertEquals(settings.getString(R.string.rename_camera_failed), ShadowToast.getTextOfLatestToast());
        // The cached camera keeps the previous name after the refusal.
        assertEquals("Кухня", camera(devcode).getName());
    }

    @Test
    public void newerFirmwareIsOfferedAndFlashed() {
        String devcode = signInWithCamera("SCI-1");
        openSettings(camera(devcode));
        openPage(R.id.motion_detector_item);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the offer flashes the camera; the dialog that follows is the success dialog,
        // whose text names the camera.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
        String success = ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.alert_dialog_update_firmware_success_text_view)).getText().toString();
        assertTrue(success, success.contains("Прихожая"));

        back();
        openPage(R.id.about_camera_item);
        // After flashing, the reopened about page reports the newer firmware once it reloads.
        await(() -> text(R.id.firmware).startsWith("2.840"));
        assertEquals("2.840.0000000.16.R,build:2024-3-20", text(R.id.firmware));
    }

    @Test
    public void failedFlashTellsWhy() {
        String devcode = signInWithCamera("SCI-1");
        openSettings(camera(devcode));
        openPage(R.id.motion_detector_item);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The camera goes offline after the offer is shown but before it is accepted, so the flash
        // request itself fails and the error dialog names the reason.
        server.setCameraOffline(devcode, true);
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
        String error = ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.alert_dialog_update_firmware_error_text_view)).getText().toString();
        assertTrue(error, error.contains("не в сети"));

        // the firmware service itself answers an error status, with no body
        server.setCameraOffline(devcode, false);
        back();
        // Leaving and reopening the motion page brings a fresh offer, told apart from the error
        // dialog that is still the latest.
        AlertDialog again = offerAfter(ShadowAlertDialog.getLatestAlertDialog());
        server.setFirmwareServiceDown(true);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != again);
        // The service is restored right after the error dialog appears, so the next step runs
        // against a working service.
        server.setFirmwareServiceDown(false);
        String down = ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.alert_dialog_update_firmware_error_text_view)).getText().toString();
        assertTrue(down, down.contains("Service Unavailable"));

        // the page is left while the camera is being flashed
        back();
        AlertDialog third = offerAfter(ShadowAlertDialog.getLatestAlertDialog());
        // Holding replies keeps the flash unanswered while back leaves the page; once they are
        // released, no new dialog replaces the accepted offer.
        server.holdReplies();
        third.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        back();
        releaseReplies();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == third);
    }
}
