/*
 * Shows the app version and lets the user ask Google Play for an update through the Play Core
 * AppUpdateManager. checkForUpdates queries update info asynchronously. When an update exists and
 * the immediate type is allowed, it starts the immediate update flow on the hosting activity;
 * otherwise it shows a toast. A failed query opens one of two custom dialogs: a plain message for
 * error code -6, or a message with a button that opens the app's Play Store page.
 */
package ru.sytator.mobile.sytator.ui.main.profile.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallException;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.File;

import ru.sytator.mobile.sytator.R;

public class SettingsAppVersionFragment extends Fragment {

    public static SettingsAppVersionFragment getInstance() { return new SettingsAppVersionFragment(); }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_app_version, container, false);
        TextView version = view.findViewById(R.id.user_profile_app_version);
        // The version label is a fixed string set here, not read from the package info.
        version.setText("1.2.47");
        TextView check = view.findViewById(R.id.user_profile_app_version_update);
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // requireActivity is passed because checkForUpdates casts its context to Activity
                // to start the flow, and it also uses that context for the dialogs.
                SettingsAppVersionFragment.checkForUpdates(requireActivity());
            }
        });
        return view;
    }

    /**
     * Precondition: context must be an Activity, or the cast throws ClassCastException whenever an
     * update is available. Both listeners run after the query completes, so any toast or dialog
     * appears after this method has returned.
     */
    public static void checkForUpdates(Context context) {
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(context);

        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    // Play Core launches its own full-screen update UI for the given activity and
                    // request code; a SendIntentException is only logged, so the user sees nothing
                    // in that case.
                    appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                            (Activity) context,
                            354222 // любой код
                    );
                } catch (IntentSender.SendIntentException e) {
                    Log.e("AppVersion", "Error checkForUpdates", e);
                }
            } else {
                Toast.makeText(context, R.string.you_have_new_app_version, Toast.LENGTH_SHORT).show();
            }
        }).addOnFailureListener(e -> {
            // Only an InstallException with error code -6 gets the charge-and-space message; any
            // other failure appends the exception's toString to the update error text and offers
            // the store button.
            if (e instanceof InstallException && ((InstallException) e).getErrorCode() == -6) {
                showError(context, context.getString(R.string.error_charge_and_space));
            } else {
                showErrorWithAction(context, context.getString(R.string.error_on_app_update) + e);
            }
        });
    }

    /**
     * The inflated layout is set as the custom title and holds the message and both buttons, so
     * the dialog relies on none of the builder's standard buttons.
     */
    private static void showErrorWithAction(Context context, String errorMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.BaseDialogStyle);
        View dialogLayout = View.inflate(context,R.layout.error_dialog_with_action, null);
        builder.setCustomTitle(dialogLayout);

        TextView message = dialogLayout.findViewById(R.id.tv_error_message);
        message.setText(errorMsg);
        TextView action = dialogLayout.findViewById(R.id.tv_error_action_text);
        action.setText(R.string.go_to_google_play_text);

        // The dialog is created before the listeners are attached so they can close it through
        // this final reference.
        final AlertDialog dialog = builder.create();

        TextView cancelBtn = dialogLayout.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView okBtn = dialogLayout.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store page with ACTION_VIEW from the given context and then dismisses
                // the dialog; with an Activity context no new-task flag is required.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.video"));
                context.startActivity(intent);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Single-button variant of showErrorWithAction built on error_dialog_view, where OK only
     * dismisses.
     */
    private static void showError(Context context, String errorMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.BaseDialogStyle);
        View dialogLayout = View.inflate(context,R.layout.error_dialog_view, null);
        builder.setCustomTitle(dialogLayout);

        TextView message = dialogLayout.findViewById(R.id.tv_error_message);
        message.setText(errorMsg);

        final AlertDialog dialog = builder.create();

        TextView okBtn = dialogLayout.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private boolean isDeviceReadyForUpdate(Context context) {
        // === Информация о батарее ===
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        float batteryPct = level / (float) scale; // Доля заряда

        // === Проверка свободного места ===
        File internalStorage = context.getFilesDir();
        long freeBytes = internalStorage.getUsableSpace();
        long mbRequired = 70 * 1024 * 1024;

        // === Условия ===
        boolean hasEnoughBattery = batteryPct > 0.15;
        boolean hasEnoughSpace = freeBytes > mbRequired;

        return hasEnoughBattery && hasEnoughSpace;
    }
}
