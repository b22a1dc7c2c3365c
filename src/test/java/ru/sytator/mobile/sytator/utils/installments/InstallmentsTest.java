/*
 * Base class for the instalment sheet tests. It creates a new account and camera on the test
 * server, signs in, fetches that camera from dev_and_groups and opens CameraActivity with it. It
 * also provides helpers to find a showing sheet, click inside it, read dialog text and run the
 * bank page round trip. addCameraAndSignIn must run before openCamera, which needs devcode.
 * openCamera must run before sheet, click or bankPageAndBack, which use camera and controller.
 */
package ru.sytator.mobile.sytator.utils.installments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.sytator.mobile.sytator.AppTest;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.api.pojo.DevAndGroupsResponse;
import ru.sytator.mobile.sytator.ui.camera.CameraActivity;

/**
 * The camera screen of a signed-in user as MainCamerasFragment opens it (camera_info from
 * dev_and_groups), and the bank page that card_add hands out.
 */
abstract class InstallmentsTest extends AppTest {
    /**
     * Set by addCameraAndSignIn; openCamera uses it to pick this camera out of dev_and_groups.
     */
    String devcode;
    /**
     * Kept so tests can pause, stop, restart and resume the camera screen, as the system does
     * around another activity.
     */
    ActivityController<CameraActivity> controller;
    CameraActivity camera;

    /** A new account with one camera; signs in through the mobile API. */
    String addCameraAndSignIn(String tariffId, boolean tariffActive) {
        // nanoTime converted to microseconds, keeping the last seven digits: 123456789012345 ns
        // gives 123456789012 µs, and mod 10 000 000 that is 6789012, giving the phone
        // "+79006789012" and the serial "SN6789012".
        long unique = System.nanoTime() / 1000 % 10_000_000;
        // %07d pads small values, so 42 gives "+79000000042".
        String phone = String.format(java.util.Locale.ROOT, "+7900%07d", unique);
        server.addAccount(phone, "secret12");
        devcode = server.addCamera(phone, "SN" + unique, "SCI-1", "Дом", tariffId, tariffActive);
        signIn(phone, "secret12");
        return phone;
    }

    /** Opens CameraActivity with the camera as dev_and_groups lists it now. */
    CameraActivity openCamera() {
        // A one-element array, so the anonymous callback can hand back its result.
        CameraInfo[] info = new CameraInfo[1];
        MobileRetrofitService.getInstance().getDevAndGroups(new MobileRetrofitService.OnMobileRestHandler.OnDevAndGroupsCallback() {
            @Override
            public void onSuccess(RestState state, DevAndGroupsResponse response) {
                // If several cameras match, the last one wins; onError leaves info[0] null, and
                // the assertNotNull below reports it.
                for (CameraInfo c : response.cameras) if (devcode.equals(c.getDevcode())) info[0] = c;
            }

            @Override
            public void onError(String error) {
            }
        });
        await(() -> info[0] != null);
        assertNotNull("camera in dev_and_groups", info[0]);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("camera_info", info[0]);
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        camera = controller.get();
        // Runs after setup, so work the screen posts while opening is done before tests look for
        // sheets.
        idle();
        return camera;
    }

    @SuppressWarnings("unchecked")
    <T extends Fragment> T sheet(FragmentActivity activity, Class<T> type) {
        T found = null;
        // Only fragments that are added and whose dialog is showing count; with several matches
        // the last in the manager's list is returned, and null if none match. The cast requires T
        // to be a DialogFragment; any other Fragment type throws ClassCastException.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded() && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) found = (T) f;
        }
        return found;
    }

    static void click(Fragment sheet, int id) {
        sheet.requireView().findViewById(id).performClick();
        // idle after the click, so its posted effects are visible to the next assert.
        idle();
    }

    /** The text of the dialog on top (error/success dialogs use a custom title view). */
    static String lastDialogText(int textId) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown, the latest dialog is closed, or it lacks the
        // view; tests wait for a non-null value.
        if (d == null || !d.isShowing()) return null;
        TextView text = d.findViewById(textId);
        return text == null ? null : text.getText().toString();
    }

    /**
     * The bank page as AddCardSberInterfaceActivity shows it: checks the page it loads, follows the
     * page's own "back to the app" link and hands the result to the camera screen.
     */
    void bankPageAndBack(String cameFrom) throws Exception {
        Intent started = shadowOf(camera).getNextStartedActivity();
        assertNotNull("bank page opened", started);
        assertEquals(AddCardSberInterfaceActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(cameFrom, started.getStringExtra("sber_interface_came_from"));
        // The bank activity covers the camera screen, so the camera screen is paused and stopped
        // first.
        controller.pause().stop();
        Activity bank = Robolectric.buildActivity(AddCardSberInterfaceActivity.class, started).setup().get();
        WebView web = bank.findViewById(R.id.wv_sber_interface);
        String page = shadowOf(web).getLastLoadedUrl();
        // The bank activity must load exactly the URL it was handed.
        assertEquals(started.getStringExtra("sber_interface_url"), page);

        String html;
        // Robolectric's WebView does not fetch pages, so the page is read over HTTP to find its
        // link.
        try (InputStream in = new URL(page).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Takes the first href in the page as the back link; a page without one fails the assert
        // below.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        assertEquals(true, link.find());
        Uri back = Uri.parse(link.group(1));
        // Hands the link to the activity's WebViewClient as a main-frame GET with a gesture, as a
        // tap would; the client must then finish with RESULT_OK.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return back; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        });
        assertEquals(true, bank.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(bank).getResultCode());
        // Android restarts the camera screen, delivers the result, then resumes it.
        controller.restart();
        shadowOf(camera).receiveResult(started, shadowOf(bank).getResultCode(), shadowOf(bank).getResultIntent());
        controller.resume();
        idle();
    }
}
