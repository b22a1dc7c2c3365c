/*
 * Reuses WebActivity's browser and swaps in its own layout through contentLayout(), adding the
 * camera name, a fixed trial status line and a button back to the camera. The camera arrives as a
 * CameraInfo extra and is the only state; the button, the toolbar arrow and Back at the start of
 * the web history all lead to openCamera.
 */
package ru.sytator.mobile.sytator.ui.web;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.ui.camera.CameraActivity;

/**
 * Shown by CameraActivity right after a trial has been connected for the camera of the
 * "camera_info" extra. The server only switches the camera's tariff later, so this screen tells the
 * user the trial is on for that camera and shows the camera's tariff page ("LINK_KEY") under the
 * "TITLE_KEY" title. Leaving it reopens the camera screen from the start, so the player starts
 * with the trial in force instead of the trial sheet.
 */
public class FakeCameraTariffActivity extends WebActivity {

    private CameraInfo cameraInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate; the views below exist only because super.onCreate inflated
        // the layout that contentLayout() returns.
        cameraInfo = getIntent().getParcelableExtra("camera_info");
        super.onCreate(savedInstanceState);

        TextView cameraName = findViewById(R.id.fake_tariff_camera_name);
        // A missing camera or a camera without a name shows an empty label, not a crash.
        cameraName.setText(cameraInfo != null && cameraInfo.getName() != null ? cameraInfo.getName() : "");

        TextView tariffStatus = findViewById(R.id.fake_tariff_status);
        tariffStatus.setText(R.string.fake_tariff_trial_connected);

        Button toCameraBtn = findViewById(R.id.fake_tariff_to_camera_btn);
        toCameraBtn.setOnClickListener(v -> openCamera());
    }

    @Override
    protected int contentLayout() {
        // This layout must still hold the toolbar, toolbar_title, toolbar_layout,
        // toolbar_back_arrow and web_view ids that WebActivity looks up.
        return R.layout.activity_fake_camera_tariff;
    }

    /**
     * CLEAR_TOP finishes the camera screen left under this one (it stopped at the trial sheet) and
     * starts it again for the same camera. Without a camera there is nothing to reopen.
     */
    private void openCamera() {
        if (cameraInfo != null) {
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra("camera_info", cameraInfo);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // Finishes even without a camera, so the user is never left stuck on this screen.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Like the base class, Back first walks the WebView history; at its start it reopens the
        // camera instead of only closing.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            openCamera();
        }
    }
}
