/*
 * Camera QR scanner screen built on QrCodeActivity, using its own layout and a toolbar padded
 * below the status bar. A button leaves scanning for manual serial entry in ActivitySerialAdd and
 * logs an analytics event. Back, from the nav icon or the system, asks for confirmation before
 * finishing with RESULT_CANCELED.
 */
package ru.sytator.mobile.sytator.ui.addcamera;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.blikoon.qrcodescanner.QrCodeActivity;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;

public class CameraAddActivityQR extends QrCodeActivity {

    public static final int REQUEST_CODE_QR_SCAN = 101;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_qr_code);

        ImageView back = findViewById(R.id.add_qr_nav_back);
        // The null check keeps a layout without this view from crashing.
        if (back != null) {
            back.setOnClickListener(v -> onBackPressed());
        }

        Toolbar toolbar = findViewById(R.id.qr_toolbar);
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            view.setPadding(0, systemInsets.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        // Uses the framework action bar only if one exists; the toolbar here is not set as an
        // action bar.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        initView();

        Button serialButton = findViewById(R.id.serial_button);
        serialButton.setOnClickListener(v -> {
            MetricaManager.getInstance().sendEvent("AddCam.ScanQR.Manual");
            Intent serialAddIntent = new Intent(CameraAddActivityQR.this, ActivitySerialAdd.class);
            // With NO_HISTORY, ActivitySerialAdd leaves the back stack once the user moves on from
            // it, so later screens do not return to it.
            serialAddIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(serialAddIntent);
        });
    }

    /**
     * Replaces the default back behaviour entirely: super is not called, so the scanner stays open
     * unless "Yes" is pressed.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(CameraAddActivityQR.this, R.style.BaseDialogStyle);
        View view = View.inflate(CameraAddActivityQR.this, R.layout.interrupt_add_camera_alert_dialog, null);
        builder.setCustomTitle(view);
        final AlertDialog dialog = builder.create();

        TextView yesBtn = view.findViewById(R.id.yes_btn);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before finish so the caller sees a cancelled scan.
                setResult(RESULT_CANCELED);
                finish();
                dialog.dismiss();
            }
        });
        TextView noBtn = view.findViewById(R.id.no_btn);
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
