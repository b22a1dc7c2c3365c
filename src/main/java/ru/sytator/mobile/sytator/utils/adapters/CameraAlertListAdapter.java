/*
 * Drives a RecyclerView of camera alerts, showing the given list in reverse order with a
 * thumbnail, camera name, time range and duration per row. The adapter keeps two shared fields,
 * the highlighted row and the row whose action panel is open, and any change to either triggers a
 * full notifyDataSetChanged so every visible holder rebinds against the new values. Holders report
 * taps, with the position mapped back to the unreversed order, and long presses back through
 * listeners. Read state lives in the local alerts database and is set when a row is bound as
 * selected. Bookmarks go to the REST service and are stored locally only after it reports success.
 */
package ru.sytator.mobile.sytator.utils.adapters;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.Alert;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.db.AlertsDB;
import ru.sytator.mobile.sytator.utils.db.Db;

public class CameraAlertListAdapter extends RecyclerView.Adapter<CameraAlertListAdapter.AlertsHolder> {
    /**
     * View type used only when the list reference is null; it selects the placeholder layout.
     */
    private final static int EMPTY = -1;
    private final static int MOVEMENT = 1;
    /**
     * Service time zone used for every displayed time and for the bookmark caption, so rows read
     * the same on any device zone.
     */
    private final TimeZone timezone = ClientBuildConfig.SERVICE_TIMEZONE;

    private List<Alert> alerts = new ArrayList<>();
    /**
     * Adapter (displayed) position of the highlighted row, -1 when none; setAlerts clears it
     * because positions change after a refill.
     */
    private int selectedItem = -1;
    /**
     * Displayed position whose bottom action panel is open, -1 when none; holding a single index
     * means at most one panel is open.
     */
    private int detailedIndex = -1;
    /**
     * Shared by every holder: opening stores the position and closing clears it, and the full
     * refresh collapses any panel that was open on another row.
     */
    private final MoreAlertActionsListener moreAlertActionsListener = new MoreAlertActionsListener() {
        @Override
        public void onOpenMoreActions(int indexAlert, boolean opened) {
            if (opened) {
                detailedIndex = indexAlert;
                notifyDataSetChanged();
            } else {
                detailedIndex = -1;
                notifyDataSetChanged();
            }
        }
    };

    private final OnClickEventListener onClickEventListener;

    public CameraAlertListAdapter(OnClickEventListener onClickEventListener) {
        this.onClickEventListener = onClickEventListener;
    }

    /**
     * Copies the caller's items into the adapter's own list rather than keeping the caller's list.
     */
    public void setAlerts(List<Alert> alerts) {
        selectedItem = -1;
        this.alerts.clear();
        this.alerts.addAll(alerts);
        // Reversal shows the last given alert first, e.g. [a, b, c] is displayed as [c, b, a]; the
        // row click handler undoes this when it reports an index.
        Collections.reverse(this.alerts);
        notifyDataSetChanged();
    }

    /**
     * Takes a displayed position, and closes any open action panel so that only the selection
     * changes.
     */
    public void selectedItem(int position) {
        selectedItem = position;
        detailedIndex = -1;
        notifyDataSetChanged();
    }

    /**
     * Every alert whose start time equals the given alert's is removed, whatever its camera; the
     * iterator's remove lets items be deleted during the loop without a
     * ConcurrentModificationException.
     */
    public void removeItem(Alert alert) {
        for (Iterator<Alert> iterator = this.alerts.iterator(); iterator.hasNext(); ) {
            Alert item = iterator.next();
            if (item.getStartTime() == alert.getStartTime()) {
                iterator.remove();
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // An empty but non-null list yields zero rows, not the placeholder, because every row then
        // uses the alert layout.
        if (alerts == null) return EMPTY;
        else return MOVEMENT;
    }

    @Override
    public CameraAlertListAdapter.AlertsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case EMPTY:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_alerts_item, parent, false);
                break;
            case MOVEMENT:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.one_alert_item, parent, false);
                break;
            // Unknown view types fall back to the placeholder layout.
            default:
                Log.d("onCreateViewHolder", "default");
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_alerts_item, parent, false);
        }
        return new AlertsHolder(view);
    }

    @Override
    public void onBindViewHolder(CameraAlertListAdapter.AlertsHolder holder, int position) {
        // Null entries are skipped rather than bound.
        if (alerts != null && alerts.get(position) != null) {
            Alert alert = this.alerts.get(position);
            // Selection is matched against the displayed position, the same coordinate
            // selectedItem receives.
            boolean isItemSelected = selectedItem == position;
            holder.bind(onClickEventListener, moreAlertActionsListener, alert, isItemSelected);
        }
    }


    @Override
    public int getItemCount() {
        // Reports one row so the placeholder shows when there is no list reference.
        if (alerts == null) return 1;
        else return alerts.size();
    }

    /**
     * Lets a holder ask the adapter to open or close its action panel, keeping detailedIndex in
     * the adapter as the single source.
     */
    interface MoreAlertActionsListener {
        void onOpenMoreActions(int indexAlert, boolean opened);
    }

    public class AlertsHolder extends RecyclerView.ViewHolder {
        RoundedImageView thumb;
        View readStatusView;
        TextView titleWho;
        TextView cameraName;
        TextView cameraNameBottom;
        TextView alertDuration;
        TextView alertDurationBottom;
        RelativeLayout alertOneItemContainer;
        LinearLayout bookmarkAlertBtn;
        LinearLayout saveAlertBtn;
        LinearLayout deleteAlertBtn;
        LinearLayout alertDetailsContainerBottom;
        /**
         * Row background when the row is not selected; selectedColor replaces it for the
         * highlighted row.
         */
        int normalColor = Color.parseColor("#F8FBFC");
        int selectedColor = Color.parseColor("#FFB137");

        public AlertsHolder(View itemView) {
            super(itemView);
            alertOneItemContainer = itemView.findViewById(R.id.alert_one_item_container);
            thumb = (RoundedImageView) itemView.findViewById(R.id.alert_thumb);
            readStatusView = itemView.findViewById(R.id.alert_read_status);
            titleWho = itemView.findViewById(R.id.alert_title_who);
            alertDuration = itemView.findViewById(R.id.alert_duration);
            cameraName = itemView.findViewById(R.id.alert_camera_name);
            alertDetailsContainerBottom = itemView.findViewById(R.id.alert_details_container_bottom);
            cameraNameBottom = itemView.findViewById(R.id.alert_camera_name_bottom_view);
            alertDurationBottom = itemView.findViewById(R.id.alert_duration_bottom_view);
            bookmarkAlertBtn = itemView.findViewById(R.id.bookmark_container);
            deleteAlertBtn = itemView.findViewById(R.id.delete_container);
            saveAlertBtn = itemView.findViewById(R.id.download_container);
        }

        public void bind(
                final OnClickEventListener onClickEventListener,
                final MoreAlertActionsListener moreAlertActionsListener,
                final Alert alert,
                boolean selected
        ) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The list is shown reversed, so map the position back to the original order
                    int index = getItemCount() - getBindingAdapterPosition() - 1;
                    // getItemCount here is the adapter's. With 5 rows, displayed position 0 gives
                    // index 4, the alert's place before reversal; if the holder has no position,
                    // getBindingAdapterPosition returns -1, the index equals the count, and the
                    // range check drops the tap.
                    if (index >= 0 && index < getItemCount()) {
                        onClickEventListener.onClick(index);
                    }
                }
            });
            // Alerts absent from the database count as unread, so their dot is shown.
            boolean isRead = isAlertRead(alert);
            if (readStatusView != null) {
                readStatusView.setVisibility(isRead ? View.GONE : View.VISIBLE);
            }
            // Binding a row as selected marks its alert read in the database and hides the dot at
            // once, without waiting for another rebind.
            if (selected) {
                setAlertRead(alert);
                readStatusView.setVisibility(View.GONE);
                alertOneItemContainer.setBackgroundColor(selectedColor);
            } else {
                alertOneItemContainer.setBackgroundColor(normalColor);
            }
            // The panel's visibility follows the adapter's detailedIndex on each bind, so a
            // recycled view never keeps another row's open panel.
            if (detailedIndex == getBindingAdapterPosition()) {
                alertDetailsContainerBottom.setVisibility(View.VISIBLE);
            } else {
                alertDetailsContainerBottom.setVisibility(View.GONE);
            }
            alertOneItemContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Fake-mode alerts get no action panel, and returning false leaves the long
                    // press unconsumed.
                    if (alert.isFakeMode()) {
                        return false;
                    }
                    // Toggles by the panel's current visibility: an open panel asks to close, a
                    // closed one to open.
                    boolean isOpened = alertDetailsContainerBottom.getVisibility() == View.VISIBLE;
                    moreAlertActionsListener.onOpenMoreActions(getBindingAdapterPosition(), !isOpened);
                    return true;
                }
            });
            Date detectTimeDate = new Date(alert.getDetectTime());
            Date endTimeDate = new Date(alert.getEndTime());
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            SimpleDateFormat dateFormat = new SimpleDateFormat("d.MM.yyyy", Locale.getDefault());
            // Times and date are formatted in the service zone, not the device default.
            timeFormat.setTimeZone(timezone);
            dateFormat.setTimeZone(timezone);
            String dateStr = dateFormat.format(alert.getDetectTime());
            // Integer division truncates to whole seconds, e.g. 125,900 ms between detect and end
            // gives 125.
            long timeDiffInSeconds = (alert.getEndTime() - alert.getDetectTime()) / 1000;
            // Only durations over 60 seconds get minutes: 125 s gives "02:05", while exactly 60 s
            // gives "60" and 45 s gives "45".
            String diff = (timeDiffInSeconds > 60) ? String.format(Locale.getDefault(), "%02d:%02d", (int) (timeDiffInSeconds / 60), (int) (timeDiffInSeconds % 60)) : String.format(Locale.getDefault(), "%02d", (int) (timeDiffInSeconds));
            String durationStr = String.format(Locale.getDefault(),"С %s до %s / %s с, %s", timeFormat.format(detectTimeDate), timeFormat.format(endTimeDate), diff, dateStr);
            // Same text as the top line without the date, for the bottom panel.
            String bottomDurationStr = String.format(Locale.getDefault(),"С %s до %s / %s с", timeFormat.format(detectTimeDate), timeFormat.format(endTimeDate), diff);
            alertDuration.setText(durationStr);
            alertDurationBottom.setText(bottomDurationStr);
            Picasso picasso = Picasso.get();
            // Fake-mode alerts load a separate thumbnail URL and blur it; the placeholder shows
            // until Picasso delivers the image.
            if (alert.isFakeMode()) {
                picasso.load(alert.getThumbUrlForFakeAlert())
                        .transform(new BlurTransformation(SYTATORApplication.getAppContext(), 75, 1))
                        .placeholder(R.drawable.placeholder)
                        .into(thumb);
            } else {
                picasso.load(alert.getThumbUrl())
                        .placeholder(R.drawable.placeholder)
                        .into(thumb);
            }
            cameraName.setText(alert.getCameraName());
            cameraNameBottom.setText(alert.getCameraName());
            // Each action first hides this row's panel on the view, then carries out the action.
            bookmarkAlertBtn.setOnClickListener((view) -> {
                alertDetailsContainerBottom.setVisibility(View.GONE);
                addToBookmark(alert);
            });
            saveAlertBtn.setOnClickListener((view) -> {
                alertDetailsContainerBottom.setVisibility(View.GONE);
                // Download and delete are handed to the adapter's owner along with the alert
                // itself, not its position.
                onClickEventListener.onDownloadClick(alert);
            });
            deleteAlertBtn.setOnClickListener((view) -> {
                alertDetailsContainerBottom.setVisibility(View.GONE);
                onClickEventListener.onDeleteClick(alert);
            });
            // Selected rows use white text and other rows medium gray, set on each bind so
            // recycled views pick up the right colour.
            int selectedCam = ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white);
            int unselectedCam = ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.medium_gray);
            // The title is updated only when the alert names who triggered it.
            if(alert.getWho() !=null) {
                titleWho.setText(alert.getWho());
            }
            titleWho.setTextColor(selected ? selectedCam : unselectedCam);
            cameraName.setTextColor(selected ? selectedCam : unselectedCam);
            alertDuration.setTextColor(selected ? selectedCam : unselectedCam);
        }

        /**
         * Looks the alert up by device code and start time, the same key setAlertRead uses.
         */
        private boolean isAlertRead(Alert alert) {
            AlertsDB alertsDB = Db.getAlertsDB();
            final Alert dbAlert = alertsDB.findAlert(alert.getDevcode(), alert.getStartTime());
            if (dbAlert != null) {
                return dbAlert.isRead();
            }
            return false;
        }

        /**
         * Re-reads the stored alert by device code and start time, then writes the read flag in
         * its own transaction.
         */
        private void setAlertRead(Alert alert) {
            AlertsDB alertsDB = Db.getAlertsDB();
            final Alert dbAlert = alertsDB.findAlert(alert.getDevcode(), alert.getStartTime());
            alertsDB
                    .beginTransaction()
                    .updateReadAlertStatus(dbAlert, true)
                    .commit();
        }

        private void addToBookmark(Alert alert) {
            // Demo users get a toast and no request is sent.
            if (MobileRetrofitService.getInstance().isDemo()) {
                Toast
                        .makeText(SYTATORApplication.getAppContext(), SYTATORApplication.getAppContext().getString(R.string.error_demo_user_access), Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            MetricaManager.getInstance().sendEvent("Player.Event.Bookmark");
            // The service takes whole seconds as strings: a start of 90,500 ms and an end of
            // 150,000 ms give start "90" and duration "59". Start time is used here, while rows
            // display the detect time.
            long startTime = alert.getStartTime() / 1000;
            long durationTime = (alert.getEndTime() - alert.getStartTime()) / 1000;
            String devcode = alert.getDevcode();
            String startTimeString = Long.toString(startTime);
            String durationTimeString = Long.toString(durationTime);
            Calendar calendar = Calendar.getInstance(timezone);
            calendar.setTimeInMillis(alert.getStartTime());
            Date date = calendar.getTime();
            // Caption is the camera name, an underscore, then day, full month name, hour and
            // minute in the service zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("d-MMMM_HH-mm", Locale.getDefault());
            String caption = alert.getCameraName() + "_" + dateFormat.format(date);
            MobileRetrofitService
                    .getInstance()
                    .addAlertToBookmark(
                            devcode,
                            startTimeString,
                            durationTimeString,
                            caption,
                            new MobileRetrofitService.OnMobileRestHandler.OnAddToBookmarkCallback() {
                                @Override
                                public void onSuccess(RestState restState, String message) {
                                    Toast
                                            .makeText(SYTATORApplication.getAppContext(), "Закладка сохранена", Toast.LENGTH_SHORT)
                                            .show();
                                    // The alert is stored locally only after the service confirms
                                    // the bookmark.
                                    AlertsDB alertsDB = Db.getAlertsDB();
                                    alertsDB
                                            .beginTransaction()
                                            .addAlert(alert, true)
                                            .commit();
                                }

                                @Override
                                public void onError(String message) {
                                    // A failed request only shows a toast; nothing is written to
                                    // the database.
                                    Toast
                                            .makeText(SYTATORApplication.getAppContext(), "Не удалось сохранить закладку", Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                    );
        }
    }
}
