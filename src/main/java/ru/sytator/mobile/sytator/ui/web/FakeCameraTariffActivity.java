package ru.sytator.mobile.sytator.ui.web;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;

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
public class FakeCameraTariffActivity extends AppCompatActivity {

    private CameraInfo cameraInfo;
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake_camera_tariff);

        cameraInfo = getIntent().getParcelableExtra("camera_info");

        toolbarInit(getIntent().getStringExtra(WebActivity.TITLE_KEY));
        viewInit();

        String link = getIntent().getStringExtra(WebActivity.LINK_KEY);
        if (link != null && !link.isEmpty()) {
            webView.loadUrl(link);
        } else {
            webView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    private void toolbarInit(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");

        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setSelected(true);
        toolbarTitle.setText(title != null ? title : "");

        AppBarLayout appBarLayout = findViewById(R.id.toolbar_layout);
        ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (view, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            view.setPadding(0, systemInsets.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        ImageView back = findViewById(R.id.toolbar_back_arrow);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setSupportActionBar(toolbar);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void viewInit() {
        TextView cameraName = findViewById(R.id.fake_tariff_camera_name);
        cameraName.setText(cameraInfo != null && cameraInfo.getName() != null ? cameraInfo.getName() : "");

        TextView tariffStatus = findViewById(R.id.fake_tariff_status);
        tariffStatus.setText(R.string.fake_tariff_trial_connected);

        Button toCameraBtn = findViewById(R.id.fake_tariff_to_camera_btn);
        toCameraBtn.setOnClickListener(v -> openCamera());

        progressBar = findViewById(R.id.web_progress_bar);
        webView = findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });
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
        finish();
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            openCamera();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }
}
