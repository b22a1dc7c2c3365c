/*
 * Shows the list of per-camera settings entries and routes each tap. Most entries replace the
 * settings container with a detail fragment on the back stack. The tariff entry opens a web page,
 * help opens its own activity, and delete asks for confirmation before calling the server.
 * onCreateView reads the camera from its arguments, wires every click, then schedules onboarding
 * hints; this order matters because viewInit builds the shared arguments bundle and assigns the
 * items the hints anchor to. Every tap sends an analytics event before acting, and hints wait for
 * the first layout pass before showing.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.camera.help.HelpActivity;
import ru.sytator.mobile.sytator.ui.main.CamerasRepository;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.ui.main.onboarding.WalkThroughDialog;
import ru.sytator.mobile.sytator.ui.main.profile.settings.SettingsTvTranslationFragment;
import ru.sytator.mobile.sytator.ui.web.WebActivity;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.db.Db;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class CameraSettingsItemsFragment extends Fragment {

    /**
     * Camera passed under the "camera_info" key. It stays null when the fragment has no arguments,
     * and it is handed unchanged to every detail fragment.
     */
    private CameraInfo cameraInfo;

    private final PreferencesController prefController = PreferencesController.getInstance();

    /**
     * These two items are kept as fields, unlike the others, because onboarding hints anchor to
     * them and the layout listener compares views against them.
     */
    private TextView notificationSchedulerItem;
    private TextView motionDetectorItem;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_camera_settings_items, container, false);

        if (getArguments() != null) {
            cameraInfo = getArguments().getParcelable("camera_info");
        }

        // viewInit must run before showOnboardingIfNeed, which reads the item fields assigned
        // here; if a field were still null, showOnboarding would just return.
        viewInit(rootView);
        showOnboardingIfNeed();
        return rootView;
    }

    private void viewInit(View rootView) {

        // This one bundle is shared by every detail-fragment transaction below. It captures the
        // cameraInfo reference held at this point, so a later reassignment of the field would not
        // reach it.
        Bundle arguments = new Bundle();
        arguments.putParcelable("camera_info", this.cameraInfo);

        TextView configureCloudArchiveItem = rootView.findViewById(R.id.configure_cloud_archive_item);
        configureCloudArchiveItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Cam.Settings.Tariffs");
                Intent webIntent = new Intent(getActivity(), WebActivity.class);
                // safeString falls back to the application context, so the title resolves even if
                // the fragment has been detached by the time of the tap.
                webIntent.putExtra("TITLE_KEY", safeString(R.string.connected_tariff_text));

                // The camera's devcode is filled into the page address as a query parameter. The
                // web screen receives the title and the link through the TITLE_KEY and LINK_KEY
                // extras.
                webIntent.putExtra("LINK_KEY", String.format(
                        Locale.getDefault(),
                        "https://video.tariffs.example/page_payment?devcode=%s",
                        cameraInfo.getDevcode()));

                startActivity(webIntent);
            }
        });

        notificationSchedulerItem = rootView.findViewById(R.id.notifications_scheduler_item);
        notificationSchedulerItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Cam.Settings.NotificationsSchedule");
                // Replacing the container and adding to the back stack lets Back return to this
                // list. The same pattern repeats for each detail entry below; only the fragment
                // class and the event name change.
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.camera_settings_fragment_container_view, SettingsNotificationScheduleFragment.class, arguments)
                        .addToBackStack(null)
                        .commit();
            }
        });

        motionDetectorItem = rootView.findViewById(R.id.motion_detector_item);
        motionDetectorItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Cam.Settings.MotionDetector");
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.camera_settings_fragment_container_view, SettingsMotionDetectorFragment.class, arguments)
                        .addToBackStack(null)
                        .commit();
            }
        });

        TextView soundDetectorItem = rootView.findViewById(R.id.sound_detector_item);
        soundDetectorItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Cam.Settings.SoundDetect");
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.camera_settings_fragment_container_view, SettingsSoundDetectorFragment.class, arguments)
                        .addToBackStack(null)
                        .commit();
            }
        });

        TextView videoSettingsItem = rootView.findViewById(R.id.video_settings_item);
        videoSettingsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Cam.Settings.VideoSettings");
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.camera_settings_fragment_container_view, SettingsVideoSettingsFragment.class, arguments)
                        .addToBackStack(null)
                        .commit();
            }
        });

        TextView wifiSettingsItem = rootView.findViewById(R.id.wifi_settings_item);
        wifiSettingsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Cam.Settings.Wi-Fi");
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.camera_settings_fragment_container_view, SettingsCameraWifiFragment.class, arguments)
                        .addToBackStack(null)
                        .commit();
            }
        });

        TextView tvTranslationItem = rootView.findViewById(R.id.tv_translation_item);
        tvTranslationItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Cam.Settings.TvTranslation");
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.camera_settings_fragment_container_view, SettingsTvTranslationFragment.class, arguments)
                        .addToBackStack(null)
                        .commit();
            }
        });

        TextView sdCardMemoryItem = rootView.findViewById(R.id.sd_memory_card_item);
        sdCardMemoryItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Cam.Settings.MemoryCard");
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.camera_settings_fragment_container_view, SettingsSdMemoryCardFragment.class, arguments)
                        .addToBackStack(null)
                        .commit();
            }
        });

        TextView helpItem = rootView.findViewById(R.id.help_item);
        helpItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Cam.Settings.Help");
                // Help is a separate activity and receives no camera arguments.
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                startActivity(intent);
            }
        });

        TextView aboutCameraItem = rootView.findViewById(R.id.about_camera_item);
        aboutCameraItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Cam.Settings.AboutCamera");
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.camera_settings_fragment_container_view, SettingsAboutCameraFragment.class, arguments)
                        .addToBackStack(null)
                        .commit();
            }
        });

        TextView deleteCameraItem = rootView.findViewById(R.id.delete_camera_item);
        deleteCameraItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Cam.Settings.Delete");
                deleteCamera();
            }
        });
    }

    private void deleteCamera(){
        // Demo sessions get a toast instead of the dialog, so no delete request is ever sent for
        // them.
        if(MobileRetrofitService.getInstance().isDemo()){
            Toast.makeText(getContext(), R.string.error_demo_user_access, Toast.LENGTH_SHORT).show();
        }else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
            // Both buttons sit inside the custom title layout, so their listeners are set on that
            // view rather than through the builder's button methods.
            View customTitleView = View.inflate(requireActivity(), R.layout.before_delete_camera_alert_dialog, null);
            dialogBuilder.setCustomTitle(customTitleView);
            AlertDialog alertDialog = dialogBuilder.create();

            TextView deleteButton = customTitleView.findViewById(R.id.delete_cam_delete_btn);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request is asynchronous, and the callback's state chooses between local
                    // cleanup and an error toast.
                    MobileRetrofitService.getInstance().deleteDevice(cameraInfo.getDevcode(), (state, errorMessage)->{
                        switch(state){
                            case SUCCESS:{
                                // On success the repository's cache time is reset. Every stored
                                // alert for this devcode is then removed in one transaction before
                                // the app returns to MainActivity.
                                CamerasRepository.getInstance().resetCashTime();
                                Db.getAlertsDB()
                                        .beginTransaction()
                                        .removeAllAlertsByDevcode(cameraInfo.getDevcode())
                                        .commit();
                                // The callback may arrive after the fragment is detached, so
                                // navigation is skipped when there is no activity.
                                if (getActivity() != null)
                                    getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
                                break;
                            }
                            case ERROR:{
                                // The application context is used for the same reason: by now the
                                // fragment may have no context of its own.
                                Toast.makeText(SYTATORApplication.getAppContext(), R.string.delete_camera_error_text, Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                    });
                    // The dialog closes as soon as the request is sent, not when the result
                    // arrives.
                    alertDialog.dismiss();
                }
            });

            TextView cancelButton = customTitleView.findViewById(R.id.delete_cam_cancel_btn);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Each item is checked against its own preference flag, so both hints can be scheduled in a
     * single pass.
     */
    private void showOnboardingIfNeed(){
        if(prefController.isOnboardingNotificationSchedulerReady())
            showOnboarding(notificationSchedulerItem);
        if(prefController.isOnboardingDetectionZonesReady())
            showOnboarding(motionDetectorItem);
    }

    private void showOnboarding(View view) {
        // Registers a layout listener instead of showing the hint now, because the anchor view has
        // no size or position until it has been laid out.
        if(view == null) return;
        ViewTreeObserver vto = view.getViewTreeObserver();

        ViewTreeObserver.OnGlobalLayoutListener gl = getOnLayoutListener(view);
        vto.addOnGlobalLayoutListener(gl);
    }

    private ViewTreeObserver.OnGlobalLayoutListener getOnLayoutListener(View unHookView) {
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes it fire only once; without this, every later
                // layout pass would reopen the hint.
                unHookView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The flag for this item is read again at layout time, not at registration time.
                if(unHookView == notificationSchedulerItem && prefController.isOnboardingNotificationSchedulerReady())
                    showOnboardingNotificationSchedule();
                if(unHookView == motionDetectorItem && prefController.isOnboardingDetectionZonesReady())
                    showOnboardingDetectionZones();
            }
        };
    }

    public void showOnboardingNotificationSchedule() {
        // With no activity attached no dialog can appear, so the shared showing-now flag is
        // cleared before returning.
        if(getActivity() == null) {
            prefController.setSomeOnboardingShowingNow(false);
            return;
        }
        WalkThroughDialog walkThroughDialog = new WalkThroughDialog(getActivity(), notificationSchedulerItem, 6871, 1, safeString(R.string.onboarding_notification_schedule_step_2), false);
        // Cancelling clears the showing-now flag and records that the user chose to see the
        // schedule hint later.
        walkThroughDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                prefController.setSomeOnboardingShowingNow(false);
                prefController.setUserClickedShowLaterNotificationScheduleOnboarding(true);
            }
        });
        walkThroughDialog.show();
    }

    public void showOnboardingDetectionZones() {
        if(getActivity() == null) {
            prefController.setSomeOnboardingShowingNow(false);
            return;
        }
        WalkThroughDialog walkThroughDialog = new WalkThroughDialog(getActivity(), motionDetectorItem, 6872, 1, safeString(R.string.onboarding_detection_zones_step_2), false);
        // Same as the schedule hint, but the cancel handler records the show-later choice for the
        // detection-zones hint.
        walkThroughDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                prefController.setSomeOnboardingShowingNow(false);
                prefController.setUserClickedShowLaterDetectionZonesOnboarding(true);
            }
        });
        walkThroughDialog.show();
    }

    /**
     * Uses the fragment's resources while it is added and otherwise the application context. This
     * keeps it working from callbacks that can outlive the fragment's attachment.
     */
    private String safeString(int id){
        if(this.isAdded()){
            return this.getString(id);
        }else{
            return SYTATORApplication.getAppContext().getString(id);
        }
    }
}
