/*
 * Drives the serial-number path of adding a camera, from the QR scanner through the entry screen
 * and on into the wizard or a refusal dialog. Each test first sets up the server fixture and the
 * static INetSDK and WifiUtils state, because the entry screen checks the serial as soon as
 * button_next is pressed. typeSerial then signs in, opens the scanner, switches to serial entry
 * and submits the serial. It returns the entry activity, so the caller can tell a started wizard
 * (the entry is finishing) from a refusal (the entry stays open).
 */
package ru.sytator.mobile.sytator.ui.addcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.company.NetSDK.DEVICE_NET_INFO_EX;
import com.company.NetSDK.INetSDK;
import com.thanosfisherman.wifiutils.WifiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.sytator.mobile.sytator.AppTest;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.ui.addcamera.viewholder.StepFinishViewHolder;

/** Adding a camera by its serial number, typed on the screen the QR scanner's "serial" button opens. */
@RunWith(RobolectricTestRunner.class)
public class SerialAddTest extends AppTest {
    /**
     * The application whose started-activity queue is read through shadowOf to see what the entry
     * screen launched.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void cabledCameraIsSetUpAndAdded() {
        String phone = "9161234570", serial = "SC0ABCD126";
        // The static device and network lists are cleared first, so a camera or network left by an
        // earlier test can't be found on the LAN.
        INetSDK.clearDevices();
        WifiUtils.clearNetworks();
        WifiUtils.setConnectedSsid("HomeNet");
        // The server fixture must know the serial before it is typed; an unknown serial is
        // refused, as serialTheServiceDoesNotKnowIsRefused shows.
        server.addDevice(serial, "SCO-B42");
        DEVICE_NET_INFO_EX onLan = new DEVICE_NET_INFO_EX();
        onLan.szSerialNo = serial;
        onLan.szIP = "192.168.1.109";
        onLan.szMac = "3c:ef:8c:00:00:02";
        // The returned state records what the wizard does to this LAN device; reboots and wifiSsid
        // are read from it after the finish step.
        INetSDK.DeviceState camera = INetSDK.addDevice(onLan);

        Activity entry = typeSerial(phone, serial);
        // The next activity starts only after the server has answered the serial check, so the
        // test waits for it before asserting that the entry screen finished.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(entry.isFinishing());
        AddCameraActivity add = (AddCameraActivity) next();
        add.findViewById(R.id.ethernet_connect_button).performClick();   // street camera: by cable
        idle();
        add.findViewById(R.id.step_next_button).performClick();          // power
        idle();
        add.findViewById(R.id.green_lamp_yes_button).performClick();
        idle();
        add.findViewById(R.id.step_next_button).performClick();          // cable plugged in
        idle();
        add.findViewById(R.id.step_next_button).performClick();          // phone on the same router
        idle();

        // The connect step is woken through AddCameraTest before the wizard can reach its finish
        // step.
        await(AddCameraTest::wakeConnectStep);
        await(() -> AddCameraTest.current(add) instanceof StepFinishViewHolder);
        // A cabled camera gets exactly one reboot and no Wi-Fi network written to it, so wifiSsid
        // stays null.
        assertEquals(1, camera.reboots);
        assertNull(camera.wifiSsid);
        // The devcode held in the finish step's arguments must now be on this phone's account on
        // the server.
        assertTrue(server.hasCamera(phone, AddCameraTest.current(add).requireArguments().getString("devcode")));
        add.findViewById(R.id.finish_button).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
    }

    @Test
    public void serialAlreadyOnTheAccountIsRefused() {
        String phone = "9161234568", serial = "7J0ABCD124";
        AddCameraTest.signIn(phone);
        server.addCamera(phone, serial, "IPC-C22", "Прихожая", "1", true);
        // Null skips signing in here, because the phone was signed in just above and its camera
        // already put on the account.
        Activity entry = typeSerial(null, serial);
        assertRefused(entry, "Камера уже добавлена в ваш аккаунт");
        // After the refusal, the account still has only the one camera it started with.
        assertEquals(1, server.cameraDevcodes(phone).size());
    }

    @Test
    public void serialTheServiceDoesNotKnowIsRefused() {
        // A serial that was never given to the server fixture.
        Activity entry = typeSerial("9161234572", "ZZ00UNKNOWN9");
        assertRefused(entry, "Не удалось проверить серийный номер камеры. Проверьте номер и попробуйте ещё раз");
    }

    /** The refusal dialog shows the text, OK closes it, and no wizard opens. */
    private void assertRefused(Activity entry, String text) {
        // The dialog appears only after the server answers, hence the wait.
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals(text, ((TextView) refused.findViewById(R.id.already_added_title)).getText().toString());
        refused.findViewById(R.id.ok_btn).performClick();
        assertFalse(refused.isShowing());
        // An entry screen that is not finishing and an empty started-activity queue together show
        // that no wizard was opened.
        assertFalse(entry.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Signs the phone in (when given), opens the scanner as the cameras tab does, goes to serial entry and sends the serial. */
    private Activity typeSerial(String phone, String serial) {
        if (phone != null) AddCameraTest.signIn(phone);
        // Built with an explicit intent, the way the cameras tab starts the scanner.
        Activity scanner = Robolectric.buildActivity(CameraAddActivityQR.class, new Intent(app, CameraAddActivityQR.class)).setup().get();
        scanner.findViewById(R.id.serial_button).performClick();
        Activity entry = next();
        assertTrue(entry instanceof ActivitySerialAdd);
        ((EditText) entry.findViewById(R.id.serial_field)).setText(serial);
        ((EditText) entry.findViewById(R.id.sc_field)).setText("Sc123456");
        // The sc_field code is the same in every test, so only the serial decides the outcome.
        entry.findViewById(R.id.button_next).performClick();
        return entry;
    }
}
