/*
 * Walks the add-camera wizard from start to end: INetSDK puts a camera on the LAN, WifiUtils
 * provides the camera's Wi-Fi and the home Wi-Fi, the QR code is fed to CameraAddActivityQR, and
 * AddCameraActivity is started with what check_cam returned. scanAndConnect takes the wizard as
 * far as the connect step; backHome plays the user switching the phone back to the home Wi-Fi by
 * stopping and restarting the activity. The device list, networks and shown code are static, so
 * they are cleared before each test and the code again after it. The camera field is the device
 * state the wizard's NetSDK calls change, and the assertions read it back.
 */
package ru.sytator.mobile.sytator.ui.addcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.blikoon.qrcodescanner.QrCodeActivity;
import com.company.NetSDK.DEVICE_NET_INFO_EX;
import com.company.NetSDK.INetSDK;
import com.thanosfisherman.wifiutils.WifiUtils;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Map;

import ru.sytator.mobile.sytator.AppTest;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.ui.addcamera.viewholder.StepCameraConnectViewHolder;
import ru.sytator.mobile.sytator.ui.addcamera.viewholder.StepFinishViewHolder;
import ru.sytator.mobile.sytator.ui.addcamera.viewholder.StepGreenLampViewHolder;

/**
 * Adding a camera by its QR code, from the scanner the cameras tab opens (a signed-in user's tab
 * is behind the transfer sheets after the cut-off, so the test plays the tab's part: check_cam
 * and the wizard's intent).
 */
@RunWith(RobolectricTestRunner.class)
public class AddCameraTest extends AppTest {
    /**
     * The setup code carried in the QR payload, and also the password of the camera's own network.
     */
    private static final String SC = "Sc123456";
    private static final String HOME = "HomeNet";
    private static final String HOME_PASS = "home-pass-1";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<AddCameraActivity> wizard;
    private INetSDK.DeviceState camera;

    @Before
    public void noDevicesAround() {
        INetSDK.clearDevices();
        WifiUtils.clearNetworks();
        QrCodeActivity.showCode(null);
    }

    @After
    public void noCodeInView() {
        QrCodeActivity.showCode(null);
    }

    @Test
    public void scannedCameraIsSetUpOverWifiAndAddedToTheAccount() throws Exception {
        String phone = "9161234567";
        AddCameraActivity add = scanAndConnect(phone, "7J0ABCD123");
        backHome(add, "7J0ABCD123");
        // The camera's stored Wi-Fi settings show the home network was written to it before its
        // single reboot.
        assertEquals(HOME, camera.wifiSsid);
        assertEquals(HOME_PASS, camera.wifiPassword);
        assertEquals(1, camera.reboots);

        // after add_dev_by_sn the step gives the camera time to get ready (a 50 s sleep on its
        // io thread); the test cuts that wait short
        await(AddCameraTest::wakeConnectStep);
        await(() -> current(add) instanceof StepFinishViewHolder);
        // The finish step's arguments carry the devcode the server assigned, which is then looked
        // up under this phone's account.
        String devcode = current(add).requireArguments().getString("devcode");
        assertTrue(server.hasCamera(phone, devcode));
        add.findViewById(R.id.finish_button).performClick();
        idle();
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
    }

    @Test
    public void cameraTheCloudDoesNotSeeLeadsBackToTheResetHint() throws Exception {
        String phone = "9161234569";
        // Marks the serial as not seen by the cloud; the wizard then reports an error whose text
        // contains status!=1.
        server.setDeviceInCloud("7J0ABCD125", false);
        AddCameraActivity add = scanAndConnect(phone, "7J0ABCD125");
        backHome(add, "7J0ABCD125");

        // Both conditions are needed, because the latest dialog may be an earlier one that has no
        // mine_text.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.mine_text) != null);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) error.findViewById(R.id.mine_text)).getText().toString().contains("status!=1"));
        error.findViewById(R.id.ok_btn).performClick();
        idle();
        // OK on the error sends the wizard back to the green-lamp step with the reset hint shown,
        // and the account gets no camera.
        assertTrue(current(add) instanceof StepGreenLampViewHolder);
        assertEquals(View.VISIBLE, add.findViewById(R.id.reset_container).getVisibility());
        assertTrue(server.cameraDevcodes(phone).isEmpty());
    }

    @Test
    public void cameraWifiOutOfReachFallsBackToJoiningByHand() throws Exception {
        // Every attempt to join the camera's network fails as if the network had not turned up in
        // a scan.
        WifiUtils.setConnectionFailure(ConnectionErrorCode.DID_NOT_FIND_NETWORK_BY_SCANNING);
        AddCameraActivity add = scanAndConnect("9161234571", "7J0ABCD127");
        // five tries 5 s apart (the step's progress animation moves the clock on as it plays)
        advance(25_000);
        // Once the tries are used up, the step shows the Wi-Fi settings layout, whose hint names
        // the camera network IPC-<serial>.
        assertEquals(View.VISIBLE, add.findViewById(R.id.wifiPrefsLayout).getVisibility());
        assertTrue(((TextView) add.findViewById(R.id.copyPassToWifiPrefsHintText)).getText().toString().contains("IPC-7J0ABCD127"));
        // The camera's user field is never set on this path.
        assertNull(camera.user);
    }

    /**
     * A new indoor camera on the LAN, the phone on the home Wi-Fi: scans the camera's code, opens
     * the wizard as the cameras tab does after check_cam and walks its steps to the connect step.
     */
    private AddCameraActivity scanAndConnect(String phone, String serial) throws Exception {
        signIn(phone);
        // check_cam below reads this model back from the server.
        server.addDevice(serial, "IPC-C22");
        DEVICE_NET_INFO_EX onLan = new DEVICE_NET_INFO_EX();
        onLan.szSerialNo = serial;
        onLan.szIP = "192.168.1.108";
        onLan.szMac = "3c:ef:8c:00:00:01";
        // The returned device state is kept in the field so the tests can read the Wi-Fi, reboot
        // and user values the wizard sets on it.
        camera = INetSDK.addDevice(onLan);
        WifiUtils.setNetworkInRange("IPC-" + serial, SC);
        WifiUtils.setNetworkInRange(HOME, HOME_PASS);
        // Both WifiUtils and the shadow WifiManager report the home network, so whichever one the
        // wizard reads, it gets HomeNet.
        WifiUtils.setConnectedSsid(HOME);
        WifiInfo phoneWifi = ShadowWifiInfo.newInstance();
        // Android reports SSIDs wrapped in double quotes, hence the quotes around HOME.
        shadowOf(phoneWifi).setSSID("\"" + HOME + "\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(phoneWifi);
        // Location permissions are granted because Android gives out the Wi-Fi SSID only when they
        // are held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        Activity scanner = Robolectric.buildActivity(CameraAddActivityQR.class, new Intent(app, CameraAddActivityQR.class)).setup().get();
        // The code is JSON with the serial under SN and the setup code under SC; idle lets the
        // scanner finish and return it.
        QrCodeActivity.showCode("{\"SN\":\"" + serial + "\",\"SC\":\"" + SC + "\"}");
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The raw scanned text is read from the scanner library's result extra and passed to the
        // wizard unchanged.
        String scanned = shadowOf(scanner).getResultIntent().getStringExtra("com.blikoon.qrcodescanner.got_qr_scan_result");

        String[] checked = new String[1];
        // The one-element array lets the lambda store the response, which is JSON that is parsed
        // next.
        MobileRetrofitService.getInstance().checkCameraSerial(serial, (state, response) -> checked[0] = response);
        await(() -> checked[0] != null);
        JSONObject model = new JSONObject(checked[0]);
        wizard = Robolectric.buildActivity(AddCameraActivity.class, new Intent(app, AddCameraActivity.class)
                .putExtra("data_start_add_new_camera", scanned)
                .putExtra("camera_model_name", model.optString("model"))
                .putExtra("camera_has_ethernet", model.optInt("modelHasEthernetPort") > 0)).setup();
        AddCameraActivity add = wizard.get();

        // The first step's description must name the serial, which shows the scanned code reached
        // the wizard.
        assertTrue(describe(add), describe(add).contains(serial));
        add.findViewById(R.id.next_button).performClick();            // model: goes on by Wi-Fi
        idle();
        add.findViewById(R.id.step_next_button).performClick();       // power
        idle();
        add.findViewById(R.id.green_lamp_yes_button).performClick();  // the lamp blinks green
        idle();
        // The Wi-Fi step fills in the phone's current network by itself; only the password is
        // typed.
        assertEquals(HOME, ((EditText) add.findViewById(R.id.wifi_name_edit_text)).getText().toString());
        ((EditText) add.findViewById(R.id.wifi_pass_edit_text)).setText(HOME_PASS);
        add.findViewById(R.id.wifi_next_button).performClick();
        idle();
        return add;
    }

    /**
     * The phone joins the camera's Wi-Fi, NetSDK reboots the camera onto the home network; the
     * cloud step asks for the phone back on the home network, from the Wi-Fi settings it opens.
     */
    private void backHome(AddCameraActivity add, String serial) {
        // The dialog appears once the phone has joined the camera's network, which the next line
        // checks.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("IPC-" + serial, WifiUtils.getConnectedSsid());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        // OK opens the system Wi-Fi settings for a result; the intent is taken from the queue
        // here, not actually run.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(add).getNextStartedActivityForResult().intent.getAction());
        // The activity is stopped while the phone switches networks and then restarted, so its
        // restart, start and resume run with HomeNet connected.
        wizard.pause().stop();
        WifiUtils.setConnectedSsid(HOME);
        wizard.restart().start().resume();
    }

    static void signIn(String phone) {
        // Every account in this class uses the same password; the two-argument signIn then signs
        // in with it.
        server.addAccount(phone, "secret123");
        signIn(phone, "secret123");
    }

    static Fragment current(AddCameraActivity add) {
        // The wizard shows each step as a fragment in add_camera_container, and the tests tell the
        // steps apart by their class.
        return add.getSupportFragmentManager().findFragmentById(R.id.add_camera_container);
    }

    /** Interrupts the connect step's io thread while it sleeps; false while it is not there yet. */
    static boolean wakeConnectStep() {
        // Searches every live thread's stack for Thread.sleep called from
        // StepCameraConnectViewHolder code; stacks list the innermost call first, so a sleep frame
        // must come before a frame of that class.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            boolean sleeping = false;
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals(Thread.class.getName()) && frame.getMethodName().startsWith("sleep")) {
                    sleeping = true;
                } else if (sleeping && frame.getClassName().startsWith(StepCameraConnectViewHolder.class.getName())) {
                    // The interrupt ends the sleep early; only the first matching thread is woken.
                    thread.getKey().interrupt();
                    return true;
                }
            }
        }
        // False makes await keep polling until the thread has reached its sleep.
        return false;
    }
}
