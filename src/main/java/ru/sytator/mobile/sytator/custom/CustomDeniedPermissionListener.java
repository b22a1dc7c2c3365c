package ru.sytator.mobile.sytator.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;

import ru.sytator.mobile.sytator.R;

/**
 * Dexter listener for a permission the system no longer asks for (denied for good): it shows the
 * given message in the app's OK dialog, and OK opens the app's page in the system settings, where
 * the user can enable it. Used next to the screen's own listener in a CompositePermissionListener.
 */
public class CustomDeniedPermissionListener extends BasePermissionListener {

    private final Context context;
    private final String message;

    private CustomDeniedPermissionListener(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public void onPermissionDenied(PermissionDeniedResponse response) {
        super.onPermissionDenied(response);
        // A plain refusal can be asked again next time; only a permanent one needs the settings.
        if (response != null && response.isPermanentlyDenied()) {
            showGoToSettingsDialog();
        }
    }

    private void showGoToSettingsDialog() {
        // The dialog needs a live activity: a fragment's context is null once it is detached.
        if (!(context instanceof Activity)) return;
        Activity activity = (Activity) context;
        if (activity.isFinishing() || activity.isDestroyed()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.BaseDialogStyle);
        View view = View.inflate(activity, R.layout.ok_alert_dialog_view, null);
        builder.setCustomTitle(view);

        TextView messageText = view.findViewById(R.id.main_text);
        messageText.setText(message);

        AlertDialog dialog = builder.create();

        TextView okBtn = view.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(v -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
            dialog.dismiss();
        });
        dialog.show();
    }

    public static class Builder {

        private final Context context;
        private String message = "";

        private Builder(Context context) {
            this.context = context;
        }

        public static Builder withContext(Context context) {
            return new Builder(context);
        }

        public Builder withMessage(String message) {
            this.message = message;
            return this;
        }

        public CustomDeniedPermissionListener build() {
            return new CustomDeniedPermissionListener(context, message);
        }
    }
}
