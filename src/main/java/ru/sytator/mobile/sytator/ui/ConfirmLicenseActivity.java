/*
 * Shows a license page in a WebView with a confirm button. Pressing it calls
 * MobileRetrofitService.requestConfirm; on SUCCESS the response string is stored through
 * PreferencesController.setLicense and the screen closes. The boolean extra read in onCreate
 * decides how it closes: with RESULT_OK for a caller waiting on a result, or through the back
 * handling. Any other state is only logged, and the screen stays open so the user can press
 * confirm again.
 */
package ru.sytator.mobile.sytator.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class ConfirmLicenseActivity extends AppCompatActivity {

    public static final int REQUEST_SUCCESS_CONFIRM_LICENSE = 5434;
    /**
     * Set once in onCreate from the launching intent, and false when the extra is absent;
     * confirm() reads it to choose how to close.
     */
    private boolean firstRefreshLicense = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_webview);

        firstRefreshLicense = getIntent().getBooleanExtra("firstRefreshLicense", false);

        viewInit();
    }

    private void viewInit() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");

        AppBarLayout appBarLayout = findViewById(R.id.toolbar_container);
        // Pads the app bar's top by the status bar height so the toolbar sits below it; returning
        // CONSUMED keeps child views from applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, insets) -> {
            Insets statusBarInsets= insets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(0, statusBarInsets.top,0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        TextView title = findViewById(R.id.toolbar_title);
        // A TextView only runs marquee scrolling while selected, so this matters when the layout
        // gives the title marquee ellipsizing.
        title.setSelected(true);
        title.setText(R.string.license_text);

        ImageView back = findViewById(R.id.toolbar_back_arrow);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow takes the same path as the system back key.
                onBackPressed();
            }
        });

        setSupportActionBar(toolbar);

        WebView webView = findViewById(R.id.webview);
        webView.loadUrl("https://video.vendor.example/lib/license.php");

        Button confirm = findViewById(R.id.confirm);
        confirm.setOnClickListener(view -> confirm());
    }

    private void confirm() {
        MobileRetrofitService.getInstance().requestConfirm(new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
            @Override
            public void onCallback(RestState state, String response) {
                // Both branches store the server response as the license; they differ only in how
                // the activity ends.
                if (state == RestState.SUCCESS) {
                    if(firstRefreshLicense){
                        PreferencesController.getInstance().setLicense(response);
                        Intent intent = new Intent();
                        // The empty intent carries no data; the caller only checks for RESULT_OK.
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }else{
                        PreferencesController.getInstance().setLicense(response);
                        onBackPressed();
                    }
                } else {
                    // Nothing is stored on a non-SUCCESS state and the activity is not closed.
                    Log.e("License", "ERROR ConfirmLicenseActivity onCallback");
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

}
