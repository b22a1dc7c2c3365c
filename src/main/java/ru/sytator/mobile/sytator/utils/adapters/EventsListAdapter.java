/*
 * Feeds a RecyclerView with alert rows: one placeholder row or one row per Alert. Users can open a
 * per-row action strip, select rows in bulk, bookmark, download or delete alerts, and go through a
 * two-step walkthrough. The host supplies the list through setAlerts and receives taps through
 * OnClickEventListener. Row long-presses go through the private moreAlertActionsListener, which
 * stores the single open row in detailedIndex and rebinds everything. Selection lives in two
 * parallel lists, alerts and their positions, which setCheckBoxEnable reads back on every bind.
 * Row 0's views are remembered as anchors for the walkthrough dialogs.
 */
package ru.sytator.mobile.sytator.utils.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.Alert;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.main.onboarding.WalkThroughDialog;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.db.Db;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class EventsListAdapter extends RecyclerView.Adapter<EventsListAdapter.ViewHolder> {
    private final PreferencesController prefController = PreferencesController.getInstance();
    private final OnClickEventListener onClickEventListener;
    private final Activity activity;
    /**
     * EMPTY and COMPLETE are the view types returned by getItemViewType and switched on in
     * onCreateViewHolder.
     */
    private final static int EMPTY = -1;
    private final static int COMPLETE = 1;
    private boolean isInMultiAction;
    /**
     * Held as given and changed in place by deleteSelectedAlerts; null until setAlerts is called.
     */
    private List<Alert> alerts;
    /**
     * Selected alerts and their adapter positions, filled together by selectItem and
     * selectAllAlerts; checkbox state on rebind is taken from the positions, so both are cleared
     * together whenever positions can shift.
     */
    private final List<Alert> selectedAlerts = new ArrayList<>();
    private final List<Integer> selectedIndexes = new ArrayList<>();
    /**
     * Position of the one row whose bottom action strip is open, or -1 for none; opening another
     * row overwrites it, so at most one strip is open.
     */
    private int detailedIndex = -1;
    /**
     * True while the walkthrough is running; it makes opening row 0's strip trigger step 2.
     */
    private boolean showingOnboarding = false;
    /**
     * Anchors for the walkthrough dialogs, captured while binding row 0; both stay null until such
     * a bind has happened.
     */
    private View onboardingView1;
    private View onboardingView2;

    public EventsListAdapter(Activity activity, OnClickEventListener listener) {
        this.activity = activity;
        this.onClickEventListener = listener;
    }

    /**
     * Rebinding every row makes each one show or hide its checkbox and swap its tap behaviour.
     */
    public void setMultiAction(boolean isInMultiAction) {
        this.isInMultiAction = isInMultiAction;
        notifyDataSetChanged();
    }

    /**
     * Stores the list without copying and rebinds all rows; existing selections are not reset
     * here.
     */
    public void setAlerts(List<Alert> alerts) {
        this.alerts = alerts;
        notifyDataSetChanged();
    }

    /**
     * Returns null for out-of-range positions such as -1 or size(); the list must already be set.
     */
    public Alert getAlert(int position) {
        Alert alert = null;
        if (position > -1 && position < alerts.size())
            alert = alerts.get(position);

        return alert;
    }

    public List<Alert> getSelectedAlerts() {
        return selectedAlerts;
    }

    public void clearSelected() {
        selectedAlerts.clear();
        selectedIndexes.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes each selected alert by equality (first match), then clears both selection lists
     * because stored positions no longer match after removal.
     */
    public void deleteSelectedAlerts() {
        for (Alert a : selectedAlerts) {
            alerts.remove(a);
        }
        selectedAlerts.clear();
        selectedIndexes.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces earlier selections with every alert and index, so each entry is held once.
     */
    public void selectAllAlerts() {
        if (alerts == null)
            return;

        selectedAlerts.clear();
        selectedIndexes.clear();
        for (int i = 0; i < alerts.size(); i++) {
            selectedAlerts.add(alerts.get(i));
            selectedIndexes.add(i);
        }
        notifyDataSetChanged();
    }

    /**
     * A null list or an unknown type falls back to the empty layout; only COMPLETE inflates the
     * full alert row.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        switch (viewType) {
            case EMPTY:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_alerts_item, parent, false);
                Log.d("onCreateViewHolder", "empty");
                break;
            case COMPLETE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.one_alert_item, parent, false);
                break;
            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_alerts_item, parent, false);
                Log.d("onCreateViewHolder", "default");
                break;
        }
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Runs before the null check, so the placeholder row also reaches it; the helper skips
        // holders without a checkbox.
        setCheckBoxEnable(holder);

        if (alerts == null || alerts.get(position) == null)
            return;

        holder.bind(alerts.get(position), onClickEventListener, moreAlertActionsListener, isInMultiAction);

        // Keeps the most recent holder bound at position 0 as the anchor for walkthrough step 1.
        if (position == 0) {
            onboardingView1 = holder.itemView;
        }
    }

    /**
     * A null or empty list gives EMPTY, anything else COMPLETE.
     */
    @Override
    public int getItemViewType(int position) {
        if (alerts == null) {
            return EMPTY;
        }
        if (alerts.isEmpty()) {
            return EMPTY;
        }
        return COMPLETE;

    }

    @Override
    public int getItemCount() {
        // A null list still yields one row so the placeholder appears; otherwise the count is the
        // list size, e.g. 0 for an empty list.
        int size = 1;
        if (alerts != null)
            size = alerts.size();
        return size;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout alertOneItemMainContainer;
        CheckBox alertCheckBox;
        RoundedImageView thumb;
        View readStatusView;
        TextView titleWho;
        TextView alertDuration;
        TextView cameraName;
        LinearLayout alertDetailsContainerBottom;
        TextView cameraNameBottom;
        TextView alertDurationBottom;
        LinearLayout bookmarkAlertBtn;
        LinearLayout deleteAlertBtn;
        LinearLayout saveAlertBtn;

        /**
         * Views missing from the inflated layout come back null; readStatusView and thumb are
         * null-checked in bind, and alertCheckBox in setCheckBoxEnable.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            alertOneItemMainContainer = itemView.findViewById(R.id.alert_one_item_main_container);
            alertCheckBox = itemView.findViewById(R.id.alert_checkbox);
            thumb = itemView.findViewById(R.id.alert_thumb);
            readStatusView = itemView.findViewById(R.id.alert_read_status);
            titleWho = itemView.findViewById(R.id.alert_title_who);
            alertDuration = itemView.findViewById(R.id.alert_duration);
            cameraName = itemView.findViewById(R.id.alert_camera_name);
            //второй контейнер с данными
            alertDetailsContainerBottom = itemView.findViewById(R.id.alert_details_container_bottom);
            cameraNameBottom = itemView.findViewById(R.id.alert_camera_name_bottom_view);
            alertDurationBottom = itemView.findViewById(R.id.alert_duration_bottom_view);

            deleteAlertBtn = itemView.findViewById(R.id.delete_container);
            bookmarkAlertBtn = itemView.findViewById(R.id.bookmark_container);
            saveAlertBtn = itemView.findViewById(R.id.download_container);
        }

        public void bind(Alert alert,
                         OnClickEventListener clickEventListener,
                         MoreAlertActionsListener moreActionsListener,
                         boolean isInMultiAction) {
            // Binding any non-fake alert records in preferences that the user has an active alert.
            if (!alert.isFakeMode()) {
                prefController.setUserHaveActiveAlert(true);
            }

            // In multi-action mode a tap toggles selection; otherwise a tap goes to the host with
            // the current position and a long-press opens or closes the action strip.
            if (isInMultiAction) {
                alertCheckBox.setVisibility(View.VISIBLE);
                itemView.setOnClickListener(v -> selectItem());
            } else {
                alertCheckBox.setVisibility(View.GONE);

                itemView.setOnClickListener(v -> {
                    clickEventListener.onClick(getBindingAdapterPosition());
                });

                itemView.setOnLongClickListener(v -> {
                    // Fake alerts return false so the long-press is not consumed; for real ones
                    // the strip's current visibility is inverted and reported, and the listener
                    // records the open row and rebinds.
                    if (alert.isFakeMode()) {
                        return false;
                    }
                    boolean isVisible = alertDetailsContainerBottom.getVisibility() == View.VISIBLE;
                    moreActionsListener.onOpenMoreActions(getBindingAdapterPosition(), !isVisible);
                    return true;
                });
            }

            if (readStatusView != null) {
                readStatusView.setVisibility(alert.isRead() ? View.GONE : View.VISIBLE);
            }

            if (alert.getWho() != null)
                titleWho.setText(alert.getWho());

            if (thumb != null) {
                // Fake alerts load their own thumbnail URL blurred; real ones load getThumbUrl;
                // both show the placeholder while loading.
                if (alert.isFakeMode()) {
                    Picasso.get()
                            .load(alert.getThumbUrlForFakeAlert())
                            .transform(new BlurTransformation(thumb.getContext(), 75, 1))
                            .placeholder(R.drawable.placeholder)
                            .into(thumb);
                } else {
                    Picasso.get()
                            .load(alert.getThumbUrl())
                            .placeholder(R.drawable.placeholder)
                            .into(thumb);
                }
            }

            Date d_from = new Date(alert.getDetectTime());
            Date d_to = new Date(alert.getEndTime());
            SimpleDateFormat df1 = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            SimpleDateFormat df2 = new SimpleDateFormat("d.MM.yyyy", Locale.getDefault());
            // Times and date are formatted in the service time zone rather than the device's, so
            // rows show the same clock times on any device.
            df1.setTimeZone(ClientBuildConfig.SERVICE_TIMEZONE);
            df2.setTimeZone(ClientBuildConfig.SERVICE_TIMEZONE);
            String date = df2.format(alert.getDetectTime());
            // Whole seconds: over 60 becomes mm:ss, otherwise plain seconds. Example: detect 10
            // 000 ms, end 135 000 ms gives 125 s and "02:05"; exactly 60 s gives "60".
            final long duration = (alert.getEndTime() - alert.getDetectTime()) / 1000;
            String duration_format;
            if (duration > 60)
                duration_format = String.format(Locale.getDefault(), "%02d:%02d", (int) (duration / 60), (int) (duration % 60));
            else
                duration_format = String.format(Locale.getDefault(), "%02d", (int)duration);

            // The long text adds the date and goes in the main area; the short one goes in the
            // bottom strip.
            String alertMessageLong = String.format(Locale.getDefault(),
                    "С %s до %s / %s с, %s",
                    df1.format(d_from),
                    df1.format(d_to),
                    duration_format,
                    date);

            String alertMessageShort = String.format(Locale.getDefault(),
                    "С %s до %s / %s с",
                    df1.format(d_from),
                    df1.format(d_to),
                    duration_format);

            alertDuration.setText(alertMessageLong);
            alertDurationBottom.setText(alertMessageShort);
            cameraName.setText(alert.getCameraName());
            cameraNameBottom.setText(alert.getCameraName());

            // Only the row at detailedIndex shows its strip; if that is row 0, its save button
            // becomes the anchor for walkthrough step 2.
            if (detailedIndex == getBindingAdapterPosition()) {
                alertDetailsContainerBottom.setVisibility(View.VISIBLE);
                if (getBindingAdapterPosition() == 0) {
                    onboardingView2 = saveAlertBtn;
                }
            } else {
                alertDetailsContainerBottom.setVisibility(View.GONE);
            }

            // Multi-action mode hides the strip even on the detailed row, overriding the check
            // above.
            if (isInMultiAction) {
                alertDetailsContainerBottom.setVisibility(View.GONE);
            }

            // Bookmark and save are hidden for fake alerts, while delete stays visible.
            bookmarkAlertBtn.setVisibility(alert.isFakeMode() ? View.GONE : View.VISIBLE);
            // Each strip button hides the strip at once, performs its action, then reports the row
            // as closed, which resets detailedIndex and rebinds every row.
            bookmarkAlertBtn.setOnClickListener(v -> {
                alertDetailsContainerBottom.setVisibility(View.GONE);
                addToBookmark(alert);
                moreActionsListener.onOpenMoreActions(getBindingAdapterPosition(), false);
            });

            saveAlertBtn.setVisibility(alert.isFakeMode() ? View.GONE : View.VISIBLE);
            saveAlertBtn.setOnClickListener(v -> {
                alertDetailsContainerBottom.setVisibility(View.GONE);
                clickEventListener.onDownloadClick(alert);
                moreActionsListener.onOpenMoreActions(getBindingAdapterPosition(), false);
            });

            deleteAlertBtn.setOnClickListener(v -> {
                alertDetailsContainerBottom.setVisibility(View.GONE);
                // The alert is read at the current position and added to selectedAlerts without
                // recording its position, then handed to the host.
                Alert del = alerts.get(getBindingAdapterPosition());
                selectedAlerts.add(del);
                clickEventListener.onDeleteClick(del);
                moreActionsListener.onOpenMoreActions(getBindingAdapterPosition(), false);
            });
        }

        /**
         * Toggles selection from the checkbox's shown state, keeping alerts and positions in step;
         * the Integer cast makes remove drop that value instead of the element at that index.
         */
        private void selectItem() {
            Alert alert = alerts.get(getBindingAdapterPosition());

            if (alertCheckBox.isChecked()) {
                selectedAlerts.remove(alert);
                selectedIndexes.remove((Integer)getBindingAdapterPosition());
                alertCheckBox.setChecked(false);
            } else {
                selectedAlerts.add(alert);
                selectedIndexes.add(getBindingAdapterPosition());
                alertCheckBox.setChecked(true);
            }
        }

        private void addToBookmark(Alert alert) {

            // Demo accounts only get a toast and nothing is sent.
            if (MobileRetrofitService.getInstance().isDemo()) {
                Toast.makeText(SYTATORApplication.getAppContext(), SYTATORApplication.getAppContext().getString(R.string.error_demo_user_access), Toast.LENGTH_SHORT).show();
                return;
            }
            MetricaManager.getInstance().sendEvent("Events.Event.Bookmark");
            // Start and duration go out in seconds, from start time rather than detect time.
            // Example: start 1 700 000 000 000 ms and end 1 700 000 030 000 ms give "1700000000"
            // and "30".
            long startTime = alert.getStartTime() / 1000;
            long duration = (alert.getEndTime() - alert.getStartTime()) / 1000;
            String devCode = alert.getDevcode();
            String timestamp = Long.toString(startTime);
            String durationAlert = Long.toString(duration);
            Calendar c = Calendar.getInstance();

            c.setTimeInMillis(alert.getStartTime());
            Date d = c.getTime();
            // The bookmark name is the camera name plus the start time, in the device's default
            // zone and locale, e.g. "Cam_5-March_14-30" in English.
            SimpleDateFormat df = new SimpleDateFormat("d-MMMM_HH-mm", Locale.getDefault());
            String bookMark_name = alert.getCameraName() + "_" + df.format(d);

            MobileRetrofitService.getInstance().addAlertToBookmark(devCode, timestamp, durationAlert, bookMark_name, new MobileRetrofitService.OnMobileRestHandler.OnAddToBookmarkCallback() {
                @Override
                public void onSuccess(RestState state, String content) {
                    Toast.makeText(SYTATORApplication.getAppContext(), "Закладка сохранена", Toast.LENGTH_SHORT).show();
                    // On success the alert is also stored in the local alerts database through a
                    // committed transaction.
                    Db.getAlertsDB().beginTransaction().addAlert(alert, true).commit();
                }

                @Override
                public void onError(String error) {
                    Toast.makeText(SYTATORApplication.getAppContext(), "Не удалось сохранить закладку", Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    public void showOnboarding(int step) {
        // Defers the dialog by 500 ms on the main thread; the anchor for the step is checked only
        // when it runs.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                launchWalkTroughDialog(step);
            }
        }, 500);
    }

    private void launchWalkTroughDialog(int step) {
        // A missing anchor or any step other than 1 or 2 shows nothing. Cancelling either dialog
        // ends the walkthrough and records in preferences that the user postponed it.
        if (step == 1) {
            if (onboardingView1 == null) return;
            showingOnboarding = true;
            WalkThroughDialog wtd = new WalkThroughDialog(activity, onboardingView1,
                    6873, 1, SYTATORApplication.getAppContext().getString(R.string.onboarding_save_camera_events_step_2),
                    true);
            wtd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingOnboarding = false;
                    prefController.setSomeOnboardingShowingNow(false);
                    prefController.setUserClickedShowLaterSaveEventVideoOnboarding(true);
                }
            });
            wtd.show();
        } else if (step == 2) {
            if (onboardingView2 == null) return;
            WalkThroughDialog wtd = new WalkThroughDialog(activity, onboardingView2,
                    6873, 1, SYTATORApplication.getAppContext().getString(R.string.onboarding_save_camera_events_step_3),
                    false);
            // Advancing past step 2 only clears the running flag; unlike cancelling, it leaves
            // preferences untouched.
            wtd.setListener(new WalkThroughDialog.BubbleShowCaseListener() {
                @Override
                public void onClickNextStep() {
                    showingOnboarding = false;
                }
            });
            wtd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingOnboarding = false;
                    prefController.setSomeOnboardingShowingNow(false);
                    prefController.setUserClickedShowLaterSaveEventVideoOnboarding(true);
                }
            });
            wtd.show();
        }
    }

    interface MoreAlertActionsListener {
        void onOpenMoreActions(int position, boolean isOpened);
    }

    private void setCheckBoxEnable(ViewHolder holder) {
        if (holder.alertCheckBox == null) return;

        // Checkbox state is reset from selectedIndexes on every bind, since a recycled holder
        // otherwise keeps the previous row's checked state.
        if (selectedIndexes.contains(holder.getBindingAdapterPosition())) {
            holder.alertCheckBox.setChecked(true);
        } else {
            holder.alertCheckBox.setChecked(false);
        }
    }

    private final MoreAlertActionsListener moreAlertActionsListener = (position, isOpened) -> {
        // Closing clears detailedIndex; opening stores the position, so any other open row closes
        // on rebind. While the walkthrough runs, opening row 0 schedules step 2, whose anchor is
        // set when row 0 is rebound with its strip open.
        if (!isOpened) {
            detailedIndex = -1;
            notifyDataSetChanged();
        } else {
            detailedIndex = position;
            notifyDataSetChanged();
            if (showingOnboarding && position == 0) {
                showOnboarding(2);
            }
        }
    };
}
