/*
 * Decides when to show onboarding dialogs and an app-feedback prompt, and shows them. The
 * decisions rest on flags and counters kept by PreferencesController. A single shared instance
 * holds the Context used to build dialogs and the listeners that open the full onboarding screens.
 * The "some onboarding showing now" flag is shared by every dialog here: it is set when a flow
 * starts, cleared when the flow is finished or postponed, and checked before a new flow begins.
 * Start dialogs hand control to a listener, and the matching finish methods mark that flow done
 * and show a closing dialog.
 */
package ru.sytator.mobile.sytator.ui.main.onboarding;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;
import java.util.List;

import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.Alert;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.main.EventsManager;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.utils.db.AlertsDB;
import ru.sytator.mobile.sytator.utils.db.Db;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class OnboardingManager {

    /**
     * Created by the first getInstance call. The constructor is public, so a separately
     * constructed object does not share this instance's context or listeners.
     */
    private static OnboardingManager instance;

    private final AlertsDB alertsDB = Db.getAlertsDB();
    /**
     * Used by every dialog builder here that is not given its own Context, so setContext must be
     * called before those dialogs are shown.
     */
    private Context context;
    private final PreferencesController prefController = PreferencesController.getInstance();
    /**
     * Receives the user's choice to continue from one of the three start dialogs. If it is null,
     * the accepting buttons only close the dialog.
     */
    private OnStartOnboardingListener onStartOnboardingListener;
    private PackShotOnboardingListener packShotOnboardingListener;

    /**
     * One callback for each onboarding flow. Each is called after the running-flag is set and
     * before its start dialog is dismissed.
     */
    public interface OnStartOnboardingListener {
        void openOnboardingSaveEvents();
        void openOnboardingNotificationScheduler();
        void openOnboardingMotionDetection();
    }

    public interface PackShotOnboardingListener {
        void openPackShotOnboarding();
    }

    /**
     * Always called exactly once per checkReadyToShowWelcomeOnboarding call: either when the sheet
     * closes, or at once when no sheet is needed.
     */
    public interface OnCloseWelcomeSheetListener {
        void onClose();
    }

    public static OnboardingManager getInstance() {
        if (instance == null) {
            instance = new OnboardingManager();
        }
        return instance;
    }

    public OnboardingManager() {
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setOnStartOnboardingListener(OnStartOnboardingListener onStartOnboardingListener) {
        this.onStartOnboardingListener = onStartOnboardingListener;
    }

    /**
     * Lets the caller continue the same way whether or not the welcome sheet appears. When the
     * preference allows it, the sheet is shown as non-cancelable, so it can only close through its
     * own close path, which forwards to the listener.
     */
    public void checkReadyToShowWelcomeOnboarding(FragmentManager fragmentManager, OnCloseWelcomeSheetListener listener) {
        if (prefController.readyToShowWelcomeOnboarding()) {
            WelcomeOnboardingBottomSheet sheet = new WelcomeOnboardingBottomSheet(0, () -> listener.onClose());
            sheet.setCancelable(false);
            sheet.show(fragmentManager, "TAG");
            // Set after show so that checkReadyToShowOnboarding and the feedback prompt stand down
            // while the sheet is on screen.
            prefController.setSomeOnboardingShowingNow(true);
        } else {
            listener.onClose();
        }
    }

    /**
     * The guards run in order: demo sessions, then any flow already running, then a split between
     * recording a baseline on first entry and comparing against that baseline on later entries.
     */
    public void checkReadyToShowOnboarding() {
        if (MobileRetrofitService.getInstance().isDemo()) {
            return;
        }
        if (prefController.isSomeOnboardingShowingNow()) {
                return;
        }
        // On the first entry no onboarding is offered; this call only stores the unread-alert
        // baseline for later comparisons.
        if (prefController.isUserFirstEntry()) {
            checkUnreadUserAlertsOnFirstEntry();
        } else {
            checkUnreadUserAlerts();
        }
    }

    /**
     * Returns quietly when the alerts database is unavailable, or when the week has no unread
     * alerts. Otherwise it passes the count of unread alerts on to the threshold check.
     */
    private void checkUnreadUserAlerts() {
        if (alertsDB == null) return;
        List<Alert> list = alertsDB.findAllUnreadAlertsInWeekRange();
        if (list != null && list.size() > 0) {
            startOnboardingIfNeed(list.size());
        }
    }

    /**
     * Compares the current unread count with the baseline stored on first entry, and only then
     * looks at the save-event-video flags and the camera and alert preferences.
     */
    private void startOnboardingIfNeed(int unreadAlerts) {
        boolean isSaveEventVidOnboardDone = prefController.isSaveEventVideoOnboardingDone();
        prefController.isNotificationScheduleOnboardingDone();
        prefController.isDetectionZonesOnboardingDone();

        boolean userClickedShowLaterSaveEventOnboard = prefController.getUserClickedShowLaterSaveEventVideoOnboarding();
        prefController.getUserClickedShowLaterNotificationScheduleOnboarding();
        prefController.getUserClickedShowLaterDetectionZoneOnboarding();

        // Zero until checkUnreadUserAlertsOnFirstEntry stores a value, so before that the
        // threshold below is just 5.
        int unreadAlertsOnStart = prefController.getUnreadAlertsOnStart(); // Кол-во непросмотренных ивентов при первом вхождении внутрь приложения

        //Показываем онбординг только на 5 событий позже
        if (unreadAlerts >= (unreadAlertsOnStart + 5)) {
            // Example: with a baseline of 3, 8 unread alerts pass the threshold and 7 do not.
            // After that, the save-event flow must be neither done nor postponed by the user.
            if (!isSaveEventVidOnboardDone && !userClickedShowLaterSaveEventOnboard) {
                if (prefController.userHaveActiveTariffCamera()) {
                    prefController.userHaveActiveAlert();
                }
            }
        }
    }

    /**
     * Builds a non-cancelable dialog with a transparent window background, so only the inflated
     * layout's own shape is visible. The only way out is through one of its two buttons.
     */
    private void startSaveEventVideoOnboarding() {
        final AlertDialog startSaveEventAlertDialog = new AlertDialog.Builder(context, R.style.BaseDialogStyle).create();
        final View view = View.inflate(context, R.layout.onboarding_start_save_camera_events, null);
        startSaveEventAlertDialog.setView(view);
        startSaveEventAlertDialog.setCancelable(false);
        startSaveEventAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        view.findViewById(R.id.btn_learn_more).setOnClickListener(v -> {
            if (onStartOnboardingListener != null) {
                // The running-flag is set only when a listener exists, so without one the dialog
                // closes without marking any flow as running.
                prefController.setSomeOnboardingShowingNow(true);
                onStartOnboardingListener.openOnboardingSaveEvents();
            }
            startSaveEventAlertDialog.dismiss();
        });

        view.findViewById(R.id.btn_remind_later).setOnClickListener(v -> {
            // The postponement flag written here is what startOnboardingIfNeed checks. It stays
            // set until setOnboardingDefaultPrefs clears it.
            prefController.setSomeOnboardingShowingNow(false);
            prefController.setUserClickedShowLaterSaveEventVideoOnboarding(true);
            startSaveEventAlertDialog.dismiss();
        });

        startSaveEventAlertDialog.show();
    }

    /**
     * Same two-button pattern as the save-event dialog, for the notification-schedule flow and its
     * own postponement flag.
     */
    private void startNotificationScheduleOnboarding() {
        final AlertDialog startNotificationScheduleAlertDialog = new AlertDialog.Builder(context, R.style.BaseDialogStyle).create();
        final View view = View.inflate(context, R.layout.onboarding_start_notification_schedule, null);
        startNotificationScheduleAlertDialog.setView(view);
        startNotificationScheduleAlertDialog.setCancelable(false);
        startNotificationScheduleAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        view.findViewById(R.id.btn_setup_notification_schedule).setOnClickListener(v -> {
            if (onStartOnboardingListener != null) {
                prefController.setSomeOnboardingShowingNow(true);
                onStartOnboardingListener.openOnboardingNotificationScheduler();
            }
            startNotificationScheduleAlertDialog.dismiss();
        });

        view.findViewById(R.id.btn_remind_later).setOnClickListener(v -> {
            prefController.setSomeOnboardingShowingNow(false);
            prefController.setUserClickedShowLaterNotificationScheduleOnboarding(true);
            startNotificationScheduleAlertDialog.dismiss();
        });

        startNotificationScheduleAlertDialog.show();
    }

    /**
     * Same two-button pattern again, for the detection-zones flow.
     */
    private void startDetectionZonesOnboarding() {
        final AlertDialog startDetectionZonesAlertDialog = new AlertDialog.Builder(context, R.style.BaseDialogStyle).create();
        final View view = View.inflate(context, R.layout.onboarding_start_detection_zones, null);
        startDetectionZonesAlertDialog.setView(view);
        startDetectionZonesAlertDialog.setCancelable(false);
        startDetectionZonesAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        view.findViewById(R.id.btn_setup_detection_zones).setOnClickListener(v -> {
            if (onStartOnboardingListener != null) {
                prefController.setSomeOnboardingShowingNow(true);
                onStartOnboardingListener.openOnboardingMotionDetection();
            }
            startDetectionZonesAlertDialog.dismiss();
        });

        view.findViewById(R.id.btn_remind_later).setOnClickListener(v -> {
            prefController.setSomeOnboardingShowingNow(false);
            prefController.setUserClickedShowLaterDetectionZonesOnboarding(true);
            startDetectionZonesAlertDialog.dismiss();
        });

        startDetectionZonesAlertDialog.show();
    }

    /**
     * Called when the save-event flow completes. It clears the running-flag, marks the flow done
     * so the threshold check no longer offers it, and resets the active-alert preference. Unlike
     * the other two finish methods, it builds its dialog from the stored context.
     */
    public void finishSaveEventVideoOnboarding() {
        prefController.setSomeOnboardingShowingNow(false);
        prefController.setSaveEventVideoOnboardingDone(true);
        prefController.setUserHaveActiveAlert(false);
        final AlertDialog finishSaveEventAlertDialog = new AlertDialog.Builder(context, R.style.BaseDialogStyle).create();
        final View view = View.inflate(context, R.layout.onboarding_finish_save_camera_events, null);
        finishSaveEventAlertDialog.setView(view);
        finishSaveEventAlertDialog.setCancelable(false);
        finishSaveEventAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        view.findViewById(R.id.btn_got_it).setOnClickListener(v -> finishSaveEventAlertDialog.dismiss());

        finishSaveEventAlertDialog.show();
    }

    /**
     * Uses the caller's Context for both the dialog and the restart of MainActivity, so it works
     * from a screen other than the one passed to setContext.
     */
    public void finishNotificationScheduleOnboarding(@NonNull Context context) {
        prefController.setSomeOnboardingShowingNow(false);
        prefController.setNotificationScheduleOnboardingDone(true);
        // Also drops the ready-to-show flag, so the schedule flow is not offered again after it
        // has been completed.
        prefController.setNotificationScheduleOnboardingReadyToShow(false);
        final AlertDialog finishNotificationScheduleAlertDialog = new AlertDialog.Builder(context, R.style.BaseDialogStyle).create();
        final View view = View.inflate(context, R.layout.onboarding_finish_notification_shedule, null);
        finishNotificationScheduleAlertDialog.setView(view);
        finishNotificationScheduleAlertDialog.setCancelable(false);
        finishNotificationScheduleAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        view.findViewById(R.id.btn_got_it).setOnClickListener(v -> {
            // MainActivity is started before the dialog is dismissed, which returns the user to
            // the main screen once they acknowledge completion.
            context.startActivity(new Intent(context, MainActivity.class));
            finishNotificationScheduleAlertDialog.dismiss();
        });

        finishNotificationScheduleAlertDialog.show();
    }

    /**
     * Clears the running-flag and marks detection zones done. Its button returns to MainActivity
     * the same way as the schedule finish method.
     */
    public void finishDetectionZonesOnboarding(@NonNull Context context) {
        prefController.setSomeOnboardingShowingNow(false);
        prefController.setDetectionZonesOnboardingDone(true);
        final AlertDialog finishDetectionZonesAlertDialog = new AlertDialog.Builder(context, R.style.BaseDialogStyle).create();
        final View view = View.inflate(context, R.layout.onboarding_finish_detection_zones, null);
        finishDetectionZonesAlertDialog.setView(view);
        finishDetectionZonesAlertDialog.setCancelable(false);
        finishDetectionZonesAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        view.findViewById(R.id.btn_got_it).setOnClickListener(v -> {
            context.startActivity(new Intent(context, MainActivity.class));
            finishDetectionZonesAlertDialog.dismiss();
        });

        finishDetectionZonesAlertDialog.show();
    }

    public void checkReadyToShowAppFeedback() {
    }

    /**
     * Demo sessions are skipped first. Otherwise the elapsed time since the last stored timestamp
     * is compared with the interval; getTimeInMillis is epoch milliseconds, so the service
     * timezone does not shift the comparison.
     */
    private void showAppFeedback() {
        if (MobileRetrofitService.getInstance().isDemo()) {
            return;
        }

        long currentTime = Calendar.getInstance(ClientBuildConfig.SERVICE_TIMEZONE).getTimeInMillis();
        // 14 days between feedback prompts
        long timeForShowFeedback = prefController.getLastTimeShowFeedBack() + 1209600000L;
        if (currentTime < timeForShowFeedback) {
            return;
        }

        // The timestamp is written as soon as the interval has passed and before the remaining
        // flags are checked. A prompt held back by a running onboarding therefore still waits a
        // full interval.
        prefController.setLastTimeShowFeedBack(currentTime);

        // The prompt needs three things: no flow running, no earlier "not yet" answer, and no
        // completed rating or feedback.
        if (!prefController.isSomeOnboardingShowingNow()) {
            if (!prefController.getUserClickedShowLaterAppFeedback()) {
                if (!prefController.isAppFeedbackAlreadyShown()) {
                    // Marks a flow as running before the dialog is built. The follow-up dialogs'
                    // buttons clear the flag.
                    prefController.setSomeOnboardingShowingNow(true);
                    final AlertDialog appFeedBackAlertDialog = new AlertDialog.Builder(context, R.style.BaseDialogStyle).create();
                    final View view = View.inflate(context, R.layout.feedback_app_hand_view, null);
                    appFeedBackAlertDialog.setView(view);
                    appFeedBackAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    // A like leads to the rating dialog and a dislike leads to the
                    // written-feedback dialog. Either way, this dialog is dismissed after the next
                    // one is shown.
                    view.findViewById(R.id.feedback_like_btn).setOnClickListener(v -> {
                        showAppFeedbackStars();
                        appFeedBackAlertDialog.dismiss();
                    });

                    view.findViewById(R.id.feedback_dislike_btn).setOnClickListener(v -> {
                        showAppFeedbackDislikeEmail();
                        appFeedBackAlertDialog.dismiss();
                    });

                    appFeedBackAlertDialog.show();
                }
            }
        }
    }

    //Отображение для выбора приложение для перехода в PlayMarket
    private void showAppFeedbackStars() {
        // Offers to rate the app. Accepting opens the store page through an ACTION_VIEW intent and
        // marks feedback as shown for good. "Not yet" only records the postponement, which blocks
        // later prompts until setOnboardingDefaultPrefs clears it.
        final AlertDialog appFeedBackAlertDialog = new AlertDialog.Builder(context, R.style.BaseDialogStyle).create();
        final View view = View.inflate(context, R.layout.feedback_app_stars_view, null);
        appFeedBackAlertDialog.setView(view);
        appFeedBackAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        view.findViewById(R.id.feedback_estimate_btn).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.cameraapp"));
            context.startActivity(intent);
            prefController.setAppFeedbackReadyToShow(false);
            prefController.setSomeOnboardingShowingNow(false);
            prefController.setAppFeedbackAlreadyShown(true);
            appFeedBackAlertDialog.dismiss();
        });

        view.findViewById(R.id.feedback_not_yet_btn).setOnClickListener(v -> {
            prefController.setUserClickedShowLaterAppFeedback(true);
            prefController.setSomeOnboardingShowingNow(false);
            appFeedBackAlertDialog.dismiss();
        });

        appFeedBackAlertDialog.show();
    }

    //Отображение для ввода и отправки фидбэка
    private void showAppFeedbackDislikeEmail() {
        // The send button starts disabled and follows the text field. An empty message can never
        // be submitted.
        final AlertDialog appFeedBackAlertDialog = new AlertDialog.Builder(context, R.style.BaseDialogStyle).create();
        final View view = View.inflate(context, R.layout.feedback_app_dislike_email_view, null);
        appFeedBackAlertDialog.setView(view);
        appFeedBackAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button sendDislikeEmailBtn = (Button) view.findViewById(R.id.feedback_send_email_btn);
        sendDislikeEmailBtn.setEnabled(false);

        EditText editText = (EditText) view.findViewById(R.id.dislike_message_edit_text);

        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable text) {
                // Example: typing "a" enables the button with the filled style, and deleting back
                // to "" restores the gray style and disables it. Whitespace alone counts as
                // non-empty because the text is not trimmed.
                boolean isEnabled = !editText.getText().toString().isEmpty();
                if (isEnabled) {
                    // Drawables and colors come from the application context, which is independent
                    // of the dialog's host.
                    sendDislikeEmailBtn.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ripple_effect_big_button));
                    sendDislikeEmailBtn.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white));
                }
                else {
                    sendDislikeEmailBtn.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.button_gray_round_stroke));
                    sendDislikeEmailBtn.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.light_gray));
                }
                sendDislikeEmailBtn.setEnabled(isEnabled);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        sendDislikeEmailBtn.setOnClickListener(v -> {
            // The request is asynchronous and only success shows a toast. The preference updates
            // and the dismiss below run at once, whatever the result, so feedback counts as given
            // even if sending fails.
            MobileRetrofitService.getInstance().sendAppFeedback(editText.getText().toString(), (restState, result) -> {
                if (restState == RestState.SUCCESS) {
                    Toast.makeText(SYTATORApplication.getAppContext(), "Письмо успешно отправлено!", Toast.LENGTH_SHORT).show();
                }
            });
            prefController.setAppFeedbackReadyToShow(false);
            prefController.setSomeOnboardingShowingNow(false);
            prefController.setAppFeedbackAlreadyShown(true);
            appFeedBackAlertDialog.dismiss();
        });

        // Same postponement handling as the rating dialog's "not yet" button.
        view.findViewById(R.id.feedback_not_yet_btn).setOnClickListener(v -> {
            prefController.setUserClickedShowLaterAppFeedback(true);
            prefController.setSomeOnboardingShowingNow(false);
            appFeedBackAlertDialog.dismiss();
        });

        appFeedBackAlertDialog.show();
    }

    public void setPackShotOnboardingListener(PackShotOnboardingListener listener) {
        this.packShotOnboardingListener = listener;
    }

    /**
     * Demo sessions return before any preference is read.
     */
    public void checkReadyToShowPackShotOnboarding() {
        if (MobileRetrofitService.getInstance().isDemo()) {
            return;
        }
        prefController.isSomeOnboardingShowingNow();
    }

    /**
     * Runs only on the first entry, to record a baseline for the threshold in
     * startOnboardingIfNeed. It asks EventsManager for today's alerts across all cameras, and only
     * the unread-count callback is acted on.
     */
    private void checkUnreadUserAlertsOnFirstEntry() {
        EventsManager.getInstance().getAlertsForDayByAllCameras(System.currentTimeMillis(),
                true,
                new EventsManager.OnGetEventsListener() {
                    @Override
                    public void onStopProcess() {
                        // No baseline is stored on this path, so the first-entry flag stays set
                        // and the next checkReadyToShowOnboarding call tries again.
                        Log.e("OnboardingManager", "checkUnreadUserAlertsOnFirstEntry() onStopProcess()");
                    }
                    @Override
                    public void onGetEvents(List<Alert> events) {

                    }

                    @Override
                    public void onGetCameras(List<CameraInfo> cameras) {

                    }

                    @Override
                    public void onGetUnreadAlerts(int unreadAlerts) {
                        // Rechecked inside the asynchronous callback. If the count arrives more
                        // than once, only the first value becomes the baseline, because the flag
                        // is cleared right after it is stored.
                        if (prefController.isUserFirstEntry()) {
                            prefController.setUnreadAlertsOnStart(unreadAlerts);
                            prefController.setUserFirstEntry(false);
                        }
                    }
                });
    }

    /**
     * Clears the running-flag and every "show later" flag so that postponed prompts can appear
     * again. Done flags, the feedback timestamp and the unread baseline are left unchanged.
     */
    public void setOnboardingDefaultPrefs() {
        prefController.setSomeOnboardingShowingNow(false);
        prefController.setUserClickedShowLaterSaveEventVideoOnboarding(false);
        prefController.setUserClickedShowLaterNotificationScheduleOnboarding(false);
        prefController.setUserClickedShowLaterDetectionZonesOnboarding(false);
        prefController.setUserClickedShowLaterAppFeedback(false);
    }
}
