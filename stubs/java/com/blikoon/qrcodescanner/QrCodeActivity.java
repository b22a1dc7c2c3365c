// Stand-in for the blikoon QR code scanner (com.blikoon.qrcodescanner, a camera scanner screen,
// not served). The camera is a device: this plain stand-in shows no camera preview; the code the
// "camera" sees is set by a test, and the scan result goes back to the caller as the library
// returns it: RESULT_OK with the text in extra "com.blikoon.qrcodescanner.got_qr_scan_result".
package com.blikoon.qrcodescanner;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

/**
 * Test hook: {@link #showCode(String)} puts a QR code in front of the camera. A scanner that has
 * run {@link #initView()} reads it (on the main thread) and finishes with it; a scanner started
 * later reads it as soon as its initView runs. null takes the code away.
 */
public class QrCodeActivity extends AppCompatActivity {
    private static final String GOT_RESULT = "com.blikoon.qrcodescanner.got_qr_scan_result";

    @Nullable
    private static volatile String codeInView;
    private static WeakReference<QrCodeActivity> scanning = new WeakReference<>(null);

    private boolean delivered;

    public static void showCode(@Nullable String code) {
        codeInView = code;
        new Handler(Looper.getMainLooper()).post(() -> {
            QrCodeActivity activity = scanning.get();
            if (activity != null) activity.scan();
        });
    }

    /**
     * Starts the scanner on the content view the activity has set. With no camera there is no
     * preview to attach; scanning starts at once.
     */
    protected void initView() {
        scanning = new WeakReference<>(this);
        new Handler(Looper.getMainLooper()).post(this::scan);
    }

    /**
     * The code comes only from the static hook and is never decoded from camera frames as the
     * library does. It is returned at most once, and then the screen finishes.
     */
    private void scan() {
        String code = codeInView;
        if (code == null || delivered || isFinishing() || isDestroyed()) return;
        delivered = true;
        Intent data = new Intent();
        data.putExtra(GOT_RESULT, code);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (scanning.get() == this) scanning = new WeakReference<>(null);
        super.onDestroy();
    }
}
