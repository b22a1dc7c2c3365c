/*
 * Shows the camera alerts (events) for one day, chosen on a horizontal calendar, with
 * pull-to-refresh, a shimmer skeleton while loading and an empty-state text. onCreateView sets up
 * the refresh layout, list adapter and calendar. onResume refreshes and registers the download
 * receiver. Both a refresh and a calendar tap go through getAlertForDay, which asks EventsManager
 * for alerts and also stores the cameras list. Download and navigation later search that list by
 * devcode. The eventsLoading flag blocks overlapping loads and is cleared only in
 * stopRefreshLayout. Multi-selection mode is toggled from the menu, and the host activity drives
 * select-all, delete and mark-read through the MultiActionFragmentCallback methods.
 */
package ru.sytator.mobile.sytator.ui.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.CompositePermissionListener;
import com.karumi.dexter.listener.single.PermissionListener;

import devs.mulham.horizontalcalendar.HorizontalCalendar;
import devs.mulham.horizontalcalendar.model.CalendarItemStyle;
import devs.mulham.horizontalcalendar.utils.HorizontalCalendarPredicate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.Alert;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.custom.CustomDeniedPermissionListener;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.custom.RefreshView;
import ru.sytator.mobile.sytator.ui.camera.CameraActivity;
import ru.sytator.mobile.sytator.ui.main.onboarding.OnboardingManager;
import ru.sytator.mobile.sytator.utils.AndroidUtils;
import ru.sytator.mobile.sytator.utils.Utils;
import ru.sytator.mobile.sytator.utils.adapters.EventsListAdapter;
import ru.sytator.mobile.sytator.utils.adapters.OnClickEventListener;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.db.AlertsDB;
import ru.sytator.mobile.sytator.utils.db.Db;
import ru.sytator.mobile.sytator.utils.events.EventsFilterDialog;
import ru.sytator.mobile.sytator.utils.events.MultiActionFragmentCallback;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class MainEventsFragment extends Fragment implements MultiActionFragmentCallback {

    /**
     * Number of dates the calendar shows at once; it is also the target that
     * getEmptyDaysTimestamps pads up to with disabled days when the account has fewer active days.
     */
    public static final int DAYS_ON_SCREEN = 7;
    /**
     * Replaced by onGetCameras during each load; until the first load delivers cameras it is
     * empty, and then saveAlertVideo and navigateToAlert find no matching camera.
     */
    private List<CameraInfo> cameras = new ArrayList<>();
    private RecyclerRefreshLayout refreshLayout;
    private RecyclerView eventsRecyclerView;
    private HorizontalCalendar horizontalCalendar;
    private SkeletonScreen skeletonScreen;
    private TextView emptyTextView;
    /**
     * Cleared after the adapter onboarding is shown, so it is shown at most once per fragment
     * instance even if the layout listener is added again.
     */
    boolean oneClickFlag = true;
    /**
     * Id of the most recent enqueued download; the receiver reacts only to this id, so an earlier
     * download that finishes after a newer one was queued gets no toast.
     */
    private long downloadID;
    /**
     * Set by showOnboardingIfNeed from the fragment arguments and cleared once the adapter
     * onboarding has been shown after a layout pass.
     */
    private boolean goToEventAdapterOnboarding = false;
    private final PreferencesController prefController = PreferencesController.getInstance();

    private final AlertsDB alertsDB = Db.getAlertsDB();
    private EventsListAdapter eventsAdapter;
    /**
     * True from the start of getAlertForDay until stopRefreshLayout; while true, further
     * getAlertForDay calls return without doing anything.
     */
    private boolean eventsLoading = false;

    /**
     * Flips on every onSelectAllAction, so a select-all press after a select-all clears the
     * selection.
     */
    private boolean isAllSelected = false;

    public boolean isInMultiAction() {
        return isInMultiAction;
    }

    /**
     * While true, refreshEventsList only stops the refresh indicator, so a pull or resume does not
     * replace the list during a selection.
     */
    private boolean isInMultiAction;

    /**
     * From Android Q on, a DownloadManager save into the public Downloads folder needs no
     * WRITE_EXTERNAL_STORAGE grant, so the save starts at once. Below Q, Dexter requests the
     * permission, and the save runs only from onPermissionGranted. The denied and rationale
     * callbacks of this listener do nothing.
     */
    private void showPermissionDialogIfNeed(Alert alert) {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
            saveAlertVideo(alert);
            return;
        }

        PermissionListener dialogPermissionListener =
                new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        saveAlertVideo(alert);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {

                    }
                };
        // Despite its name, this listener is attached to the storage permission request below and
        // is built with the long external-storage message. CompositePermissionListener forwards
        // each Dexter callback to both listeners.
        CustomDeniedPermissionListener internetPermissionListener = CustomDeniedPermissionListener.Builder.withContext(getContext())
                .withMessage(safeString(R.string.enable_external_storage_text_long))
                .build();
        // check() starts the request; the result arrives later through the composite listener, not
        // as a return value.
        Dexter.withContext(SYTATORApplication.getAppContext())
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new CompositePermissionListener(
                        dialogPermissionListener,
                        internetPermissionListener
                ))
                .check();
    }

    /**
     * Uses the same Android Q cut-off as showPermissionDialogIfNeed. Below Q it asks the
     * PackageManager whether this package holds WRITE_EXTERNAL_STORAGE.
     */
    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true;
        return requireActivity().getPackageManager().checkPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                requireActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns silently if the fragment is detached or no loaded camera has the alert's devcode.
     * Otherwise it builds the archive MP4 URL from the camera's storage domain, its devcode, the
     * start in seconds and the duration in seconds. Example: start 120000 ms and end 150500 ms
     * give start 120 and duration 30, because integer division drops the remaining 500 ms.
     */
    private void saveAlertVideo(Alert alert) {
        if (getActivity() == null)
            return;
        String devcode = alert.getDevcode();
        CameraInfo cameraInfo = null;
        for (CameraInfo item : cameras) {
            if (item.getDevcode().equals(devcode)) {
                cameraInfo = item;
                break;
            }
        }
        if (cameraInfo == null)
            return;

        long duration = (alert.getEndTime() - alert.getStartTime()) / 1000;
        // Locale.ENGLISH keeps the %d numbers in ASCII digits whatever the device locale is.
        String url = String.format(Locale.ENGLISH, "https://%s/api/v1/stream/%s/nvr/mp4/%d/%d/archive-%d-%d.mp4",
                cameraInfo.getStorageDomain(),
                cameraInfo.getDevcode(),
                alert.getStartTime() / 1000,
                duration,
                alert.getStartTime() / 1000,
                duration);

        // The file name uses the detect time, not the start time used in the URL, formatted in the
        // device locale, so the full month name is in the device language.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(alert.getDetectTime());
        Date date = cal.getTime();

        String myFormat = "d-MMMM_HH-mm";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.getDefault());
        String date2 = sdf.format(date);

        // The file becomes camera name + "_detect_" + the formatted time + ".mp4" in the public
        // Downloads folder. The notification stays visible after completion, and Wi-Fi, mobile,
        // metered and roaming networks are all allowed.
        String fileName = cameraInfo.getName() + "_detect_" + date2;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle(safeString(R.string.downloading_archive_recording))
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName + ".mp4")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true);
        DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns at once with an id; the actual transfer and the completion broadcast
        // happen later, outside this fragment.
        downloadID = downloadManager.enqueue(request);
        Toast.makeText(SYTATORApplication.getAppContext(), R.string.file_download_started, Toast.LENGTH_SHORT).show();
    }


    public static MainEventsFragment newInstance() {
        return new MainEventsFragment();
    }

    /**
     * EXTRA_DOWNLOAD_ID falls back to -1 when missing. The receiver is registered only between
     * onResume and onPause, so a completion that arrives while the fragment is paused shows
     * nothing. The onboarding finish step runs only if some onboarding is showing at that moment.
     */
    private final BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long receivedID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadID == receivedID) {
                Toast.makeText(SYTATORApplication.getAppContext(), R.string.download_file_complete, Toast.LENGTH_SHORT).show();
                if (prefController.isSomeOnboardingShowingNow()) OnboardingManager.getInstance().finishSaveEventVideoOnboarding();
            }
        }
    };

    /**
     * Builds the screen in this order: a pinned refresh style with a 25 dp square custom
     * indicator, then the onboarding argument, then the adapter with its skeleton, then the
     * calendar. The calendar listener calls getAlertForDay, which uses skeletonScreen and
     * emptyTextView, so those must exist first.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_events_list, container, false);
        emptyTextView = rootView.findViewById(R.id.empty_alerts_text);
        refreshLayout = rootView.findViewById(R.id.events_refresh_layout);
        refreshLayout.setOnRefreshListener(new RecyclerRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshEventsList();
            }
        });
        RefreshView refreshView = new RefreshView(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                AndroidUtils.dpToPx(requireContext(), 25),
                AndroidUtils.dpToPx(requireContext(), 25));
        refreshLayout.setRefreshView(refreshView, layoutParams);
        refreshLayout.setRefreshStyle(RecyclerRefreshLayout.RefreshStyle.PINNED);

        // The readiness check runs before the arguments are read by showOnboardingIfNeed.
        OnboardingManager.getInstance().checkReadyToShowOnboarding();
        showOnboardingIfNeed(getArguments());
        initEventsAdapter(rootView);
        setHasOptionsMenu(true);
        initHorizontalCalendar(rootView);
        MetricaManager.getInstance().sendEvent("Tab.Events");
        return rootView;
    }

    /**
     * Called on pull-to-refresh and on every onResume. It returns if the view is not created yet.
     * With a network it always loads today and moves the calendar to today, whatever date was
     * selected before. Without a network it stops the indicator and shows the no-internet dialog.
     */
    private void refreshEventsList() {
        if (refreshLayout == null)
            return;
        if (isInMultiAction) {
            stopRefreshLayout();
            return;
        }
        if (Utils.isNetworkConnected(requireActivity())) {
            refreshLayout.setRefreshing(true);
            // The second argument marks this request as being for the current day.
            getAlertForDay(System.currentTimeMillis(), true);
            if (horizontalCalendar != null)
                horizontalCalendar.goToday();
        } else {
            refreshLayout.setRefreshing(false);
            showNoInternetError();
        }
    }

    /**
     * The only place that clears eventsLoading, so every load path must end here. Both onGetEvents
     * and onStopProcess do. Skipping it would block all later loads.
     */
    private void stopRefreshLayout() {
        eventsLoading = false;
        if (skeletonScreen != null)
            skeletonScreen.hide();
        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);
    }

    /**
     * The whole dialog content is the custom title layout, and its ok button is the only dismiss
     * action set here.
     */
    private void showNoInternetError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
        View customTitle = View.inflate(requireActivity(), R.layout.no_internet_connect_alert_dialog, null);
        builder.setCustomTitle(customTitle);
        AlertDialog dialog = builder.create();
        TextView ok = customTitle.findViewById(R.id.ok_btn);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Reads the int "onboardingType" with a default of 0; only the value 6873 turns on the adapter
     * onboarding. Null arguments leave it off.
     */
    private void showOnboardingIfNeed(Bundle args) {
        if (args != null) {
            int onboardingType = args.getInt("onboardingType", 0);
            if (onboardingType == 6873) {
                goToEventAdapterOnboarding = true;
            }
        }
    }

    /**
     * On Android 13 and above, registerReceiver needs an explicit export flag. RECEIVER_EXPORTED
     * lets the download-complete broadcast, which comes from outside the app process, reach this
     * receiver. Older versions use the two-argument overload.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public void onResume() {
        super.onResume();
        refreshEventsList();
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
            requireActivity().registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
        } else {
            requireActivity().registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    /**
     * Pairs with the registration in onResume; unregistering without that earlier registration
     * would throw.
     */
    @Override
    public void onPause() {
        super.onPause();
        requireActivity().unregisterReceiver(onDownloadComplete);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventsManager.getInstance().killAll();
    }

    /**
     * Runs after each delivered event list; the listener is added only while the onboarding flag
     * is still set.
     */
    private void prepareShowOnboarding() {
        if (goToEventAdapterOnboarding) {
            eventsRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(getOnLayoutListener(eventsRecyclerView));
        }
    }

    /**
     * The listener removes itself on the first global layout, so each registration fires once. By
     * then the adapter has rows, and showOnboarding(1) can be called on them.
     */
    private ViewTreeObserver.OnGlobalLayoutListener getOnLayoutListener(final View unHookView) {
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                unHookView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (oneClickFlag) {
                    eventsAdapter.showOnboarding(1);
                    goToEventAdapterOnboarding = false;
                    oneClickFlag = false;
                }
            }
        };
    }

    /**
     * Routes row taps, download taps and delete taps from EventsListAdapter to this fragment's
     * methods.
     */
    private final OnClickEventListener onClickEventListener = new OnClickEventListener() {
        @Override
        public void onClick(int position) {
            navigateToAlert(position);
        }

        @Override
        public void onDownloadClick(Alert alert) {
            // With the permission already held, or on Q and above, the save starts directly;
            // otherwise it waits for the Dexter grant.
            if (hasStoragePermission()) saveAlertVideo(alert);
            else showPermissionDialogIfNeed(alert);
        }

        @Override
        public void onDeleteClick(Alert alert) {
            // Fake-mode alerts are removed only from the local database, with no server call or
            // dialog. A real alert is wrapped in a one-entry devcode map and a one-element uuid
            // list so that it reuses the batch deleteAlerts path.
            if (alert.isFakeMode()) {
                deleteFakeAlert(alert);
            } else {
                HashMap<String, ArrayList<Alert>> alertsMap = new HashMap<>();
                ArrayList<Alert> alertsList = new ArrayList<>();
                List<String> alertsUUIDList = new ArrayList<>();
                alertsList.add(alert);
                alertsUUIDList.add(alert.getUuid());
                alertsMap.put(alert.getDevcode(), alertsList);
                deleteAlerts(alertsMap, alertsUUIDList);
            }
        }
    };

    /**
     * Sets up a vertical list with dividers. The skeleton is bound to the same recycler and
     * adapter, shows a shimmering placeholder layout at a 20 degree angle, and stays until
     * stopRefreshLayout hides it; getAlertForDay shows it again.
     */
    private void initEventsAdapter(View rootView) {
        eventsRecyclerView = rootView.findViewById(R.id.events_list_rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireActivity());
        eventsRecyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(requireActivity(),
                linearLayoutManager.getOrientation());
        eventsRecyclerView.addItemDecoration(dividerItemDecoration);
        eventsAdapter = new EventsListAdapter(getActivity(), onClickEventListener);
        eventsRecyclerView.setAdapter(eventsAdapter);
        skeletonScreen = Skeleton.bind(eventsRecyclerView)
                .adapter(eventsAdapter)
                .shimmer(true)
                .angle(20)
                .load(R.layout.loading_dummy_alerts)
                .show();
    }

    /**
     * Both bounds start at now in the events timezone. A known earliest active day, any value
     * above 1, moves the left bound there. Padding days then shift it further left so the strip
     * fills DAYS_ON_SCREEN. Example: earliest active day 2 days ago gives 2+1=3 active days and 4
     * padding days, so 7 dates show, and the first 4 are greyed and disabled.
     */
    private void initHorizontalCalendar(View rootView) {
        Calendar minCalendar = Calendar.getInstance(Utils.getTimezoneForAllEvents());
        final Calendar maxCalendar = Calendar.getInstance(Utils.getTimezoneForAllEvents());

        long earliestActiveDay = ActiveDaysManager.Companion.getInstance().getEarliestActiveDayTimestamp();
        if (earliestActiveDay > 1) {
            minCalendar.setTimeInMillis(earliestActiveDay);
        }

        final List<Long> noActiveDaysTimestamps = getEmptyDaysTimestamps(minCalendar, maxCalendar);

        if (!noActiveDaysTimestamps.isEmpty()) // Есть неактивные дни для календаря, сдвигаем левую границу на их количество
            minCalendar.add(Calendar.DAY_OF_YEAR, -noActiveDaysTimestamps.size());

        horizontalCalendar = new HorizontalCalendar.Builder(rootView, R.id.top_horizontal_calendar)
                .range(minCalendar, maxCalendar)
                .datesNumberOnScreen(DAYS_ON_SCREEN)
                .disableDates(new HorizontalCalendarPredicate() { //Красим неактивные дни в серый
                    @Override
                    public boolean test(Calendar calendar) {
                        return isDisabledDay(calendar, noActiveDaysTimestamps);
                    }

                    @Override
                    public CalendarItemStyle style() {
                        int activeColor = ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.ultra_light_gray);
                        return new CalendarItemStyle(activeColor, null);
                    }
                })
                .build();

        // Counted after the left bound was moved by the padding, so the padding days count toward
        // the 100-day smooth-scroll limit.
        int activeDaysForCalendar = getActiveDaysForHorizontalCalendar(minCalendar, maxCalendar);

        // Плавная прокрутка только если активных дней меньше 100
        boolean needsToAnimatedScrolling = activeDaysForCalendar < 100;
        horizontalCalendar.setSmoothScroll(needsToAnimatedScrolling);

        // isToday compares both values after division by 1,000,000 ms, so it is true only when
        // they fall in the same 1,000,000 ms block. Example: start of today 86,400,000 and
        // selection 86,500,000 both give 86, so it is true. The load is dropped if another one is
        // still running.
        horizontalCalendar.setCalendarListener(new HorizontalCalendar.HorizontalCalendarListener() {
            @Override
            public void onDateSelected(Calendar date, int position) {
                horizontalCalendar.setPosition(position); // make center the date that is selected
                long timestamp = date.getTimeInMillis();
                boolean isToday = Utils.getStartOfDayTimestamp(System.currentTimeMillis(), Utils.getTimezoneForAllEvents()) / 1000000 ==
                        timestamp / 1000000;
                getAlertForDay(timestamp, isToday);
            }
        });
    }

    /**
     * Works on a clone so the calendar passed in by the library keeps its time. Both sides are cut
     * to midnight before the exact comparison. The list holds at most DAYS_ON_SCREEN - 1 entries,
     * because there is always at least one active day.
     */
    private static boolean isDisabledDay(Calendar currentDate, List<Long> noActiveDaysTimestamps) {
        currentDate = (Calendar) currentDate.clone();
        currentDate.set(Calendar.HOUR_OF_DAY, 0);
        currentDate.set(Calendar.MINUTE, 0);
        currentDate.set(Calendar.SECOND, 0);
        currentDate.set(Calendar.MILLISECOND, 0); // Приводим все даты к началу суток чтобы иметь 100%-ые совпадения
        for (Long timestamp : noActiveDaysTimestamps) {
            Calendar activeDay = Calendar.getInstance(Utils.getTimezoneForAllEvents());
            activeDay.setTimeInMillis(timestamp);
            activeDay.set(Calendar.HOUR_OF_DAY, 0);
            activeDay.set(Calendar.MINUTE, 0);
            activeDay.set(Calendar.SECOND, 0);
            activeDay.set(Calendar.MILLISECOND, 0);
            if (currentDate.getTimeInMillis() == activeDay.getTimeInMillis())
                return true;
        }
        return false;
    }

    /**
     * Counts whole days from min to max, adds one for today when max is later, and treats zero as
     * one. It then returns one timestamp per padding day, starting padding days before min.
     * Example: 4 padding days give min-4, min-3, min-2 and min-1.
     */
    private List<Long> getEmptyDaysTimestamps(Calendar min, Calendar max) {
        List<Long> timestamps = new ArrayList<>();
        int activeDays = getActiveDaysForHorizontalCalendar(min, max);
        if (max.getTimeInMillis() > min.getTimeInMillis())
            activeDays = activeDays + 1; // Учитываем текущий день
        if (activeDays == 0) // Если дней с момента регистрации нет, значит сегодня - первый день активный
            activeDays = 1;

        int daysToFillEmptyPlaces;

        // Exactly DAYS_ON_SCREEN active days also leaves no padding, because the else branch then
        // gives 0.
        if (activeDays > DAYS_ON_SCREEN)
            daysToFillEmptyPlaces = 0;
        else
            daysToFillEmptyPlaces = DAYS_ON_SCREEN - activeDays;  // Количество дней для того, чтобы заполнить пустое место на экране календаря, если он не полностью заполнен

        if (daysToFillEmptyPlaces > 0) {
            Calendar timestamp = (Calendar) min.clone();
            timestamp.add(Calendar.DAY_OF_YEAR, -daysToFillEmptyPlaces);
            for (int i = 0; i < daysToFillEmptyPlaces; i++) {
                timestamps.add(timestamp.getTimeInMillis());
                timestamp.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
        return timestamps;
    }

    /**
     * Возвращает количество дней с момента min (левой границы календаря) до max (правой границы календаря)
     */
    private int getActiveDaysForHorizontalCalendar(@NonNull Calendar min, @NonNull Calendar max) {
        // Clones both arguments so the callers' calendars keep their time of day. After cutting to
        // midnight, toDays rounds down. Example: min 3 days ago at 18:00 and max today at 09:00
        // give 3.
        min = (Calendar) min.clone();
        min.set(Calendar.HOUR_OF_DAY, 0);
        min.set(Calendar.MINUTE, 0);
        min.set(Calendar.SECOND, 0);
        min.set(Calendar.MILLISECOND, 0); // Приводим все даты к началу суток чтобы иметь 100%-ые совпадения
        max = (Calendar) max.clone();
        max.set(Calendar.HOUR_OF_DAY, 0);
        max.set(Calendar.MINUTE, 0);
        max.set(Calendar.SECOND, 0);
        max.set(Calendar.MILLISECOND, 0);
        long diff = max.getTimeInMillis() - min.getTimeInMillis();
        return (int) TimeUnit.MILLISECONDS.toDays(diff);
    }

    /**
     * Drops the call if a load is running. Otherwise it sets the flag, shows the skeleton and
     * hides the empty text, and every callback path ends in stopRefreshLayout. The new list
     * reaches the adapter only when the recycler is idle and not computing layout; if not, the old
     * rows stay while loading still ends.
     */
    private void getAlertForDay(long timestamp, boolean isToday) {
        if (eventsLoading)
            return;
        eventsLoading = true;
        skeletonScreen.show();
        emptyTextView.setVisibility(View.GONE);
        EventsManager.getInstance().getAlertsForDayByAllCameras(timestamp, isToday, new EventsManager.OnGetEventsListener() {
            @Override
            public void onGetEvents(List<Alert> alerts) {
                if (alerts.isEmpty())
                    emptyTextView.setVisibility(View.VISIBLE);
                else
                    emptyTextView.setVisibility(View.GONE);
                if (!eventsRecyclerView.isComputingLayout() && eventsRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE)
                    eventsAdapter.setAlerts(alerts);
                prepareShowOnboarding();
                stopRefreshLayout();
            }

            @Override
            public void onGetCameras(List<CameraInfo> cameras) {
                // The stored cameras are the lookup table for saveAlertVideo and navigateToAlert.
                MainEventsFragment.this.cameras = cameras;
            }

            @Override
            public void onGetUnreadAlerts(int size) {

            }

            @Override
            public void onStopProcess() {
                // Ends the loading state without touching the list or the empty-state text.
                stopRefreshLayout();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.events_menu, menu);
    }

    /**
     * Returns true for every item, including ids handled by neither case.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.events_menu_filter:
                showFilterDialog();
                break;

            case R.id.events_menu_edit:
                switchMultiAction();
                break;
        }
        return true;
    }

    /**
     * The field is flipped here before the adapter call, so it changes even when
     * setMultiActionOnAdapter skips the adapter because the list is busy.
     */
    public void switchMultiAction() {
        isInMultiAction = !isInMultiAction;
        if (isInMultiAction) {
            showMultiAction();
        } else {
            hideMultiAction();
        }
    }

    private void showMultiAction() {
        setMultiActionOnAdapter(true);
        // The activity's multi-action bar is shown only when the host is MainActivity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showMultiActionView();
        }
    }

    private void hideMultiAction() {
        setMultiActionOnAdapter(false);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hideMultiActionView();
        }
    }

    /**
     * Does nothing before the views exist, or while the recycler is computing layout or scrolling,
     * because changing the adapter then is not allowed.
     */
    private void setMultiActionOnAdapter(boolean isInMultiAction) {
        if (eventsAdapter == null || eventsRecyclerView == null) {
            return;
        }

        if (!eventsRecyclerView.isComputingLayout() && eventsRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            eventsAdapter.setMultiAction(isInMultiAction);
            this.isInMultiAction = isInMultiAction;
        }
    }

    @Override
    public void onSelectAllAction() {
        if (isAllSelected) {
            eventsAdapter.clearSelected();
            isAllSelected = false;
        } else {
            eventsAdapter.selectAllAlerts();
            isAllSelected = true;
        }
    }

    /**
     * Splits the selection into fake alerts, removed only locally, and real ones grouped by
     * devcode for the server. Example: selected A(cam1), B(cam1) and a fake C give the map
     * {cam1:[A,B]}, the uuids [A,B] and the fake list [C]. Either part is skipped when it is
     * empty.
     */
    @Override
    public void onDeleteAction() {
        List<Alert> alertsToDeleteList = eventsAdapter.getSelectedAlerts();
        if (!alertsToDeleteList.isEmpty()) {
            List<String> alertsUUIDList = new ArrayList<>();
            List<String> fakeAlertsUUIDList = new ArrayList<>();
            HashMap<String, ArrayList<Alert>> alertsMap = new HashMap<>();

            for (Alert alert : alertsToDeleteList) {
                if (alert.isFakeMode()) {
                    fakeAlertsUUIDList.add(alert.getUuid());
                } else {
                    alertsUUIDList.add(alert.getUuid());
                    if (alertsMap.get(alert.getDevcode()) == null) {
                        ArrayList<Alert> alertsList = new ArrayList<>();
                        alertsList.add(alert);
                        alertsMap.put(alert.getDevcode(), alertsList);
                    } else {
                        ArrayList<Alert> alertsList = alertsMap.get(alert.getDevcode());
                        alertsList.add(alert);
                        alertsMap.put(alert.getDevcode(), alertsList);
                    }
                }
            }
            if (!alertsMap.isEmpty())
                deleteAlerts(alertsMap, alertsUUIDList);
            if (!fakeAlertsUUIDList.isEmpty())
                deleteFakeAlertsIfNeed(fakeAlertsUUIDList);
        }
    }

    /**
     * Demo users get a toast and a cleared selection, and no request is sent. Otherwise the dialog
     * stays open until the server callback dismisses it. On success, the adapter's selected rows
     * and the local rows with these uuids are removed. On error, the selection is cleared and the
     * rows stay. Toasts use the plural text for more than one uuid.
     */
    private void deleteAlerts(HashMap<String, ArrayList<Alert>> alertsMap, List<String> alertsUUIDList) {
        if (MobileRetrofitService.getInstance().isDemo()) {
            Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_demo_user_access, Toast.LENGTH_SHORT).show();
            eventsAdapter.clearSelected();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
            View customLayout = View.inflate(requireActivity(), R.layout.delete_event_alert_view, null);
            builder.setCustomTitle(customLayout);
            final AlertDialog dialog = builder.create();
            dialog.show();
            MobileRetrofitService.OnMobileRestHandler.OnStringCallback deleteEventListener = (restState, results) -> {
                dialog.dismiss();
                switch (restState) {
                    case SUCCESS:
                        eventsAdapter.deleteSelectedAlerts();
                        alertsDB.beginTransaction()
                                .removeAlertsByUUID(alertsUUIDList)
                                .commit();
                        if (alertsUUIDList.size() > 1)
                            Toast.makeText(SYTATORApplication.getAppContext(), R.string.events_removed, Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(SYTATORApplication.getAppContext(), R.string.event_removed, Toast.LENGTH_SHORT).show();

                        break;
                    case ERROR:
                        if (alertsUUIDList.size() > 1)
                            Toast.makeText(SYTATORApplication.getAppContext(), R.string.failed_to_delete_events, Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(SYTATORApplication.getAppContext(), R.string.failed_to_delete_event, Toast.LENGTH_SHORT).show();
                        eventsAdapter.clearSelected();
                        break;
                }
            };

            // Builds {"attention_list": {devcode: [[detectTime, endTime], ...]}} from the grouped
            // alerts. Each interval starts at the detect time, not the start time.
            JsonObject attentionListJSON = new JsonObject();
            for (Map.Entry<String, ArrayList<Alert>> entry : alertsMap.entrySet()) {
                JsonArray jsonArray = new JsonArray();
                for (Alert alert : entry.getValue()) {
                    JsonArray timeIntervalsJSON = new JsonArray();
                    timeIntervalsJSON.add(alert.getDetectTime());
                    timeIntervalsJSON.add(alert.getEndTime());
                    jsonArray.add(timeIntervalsJSON);
                }
                attentionListJSON.add(entry.getKey(), jsonArray);
            }

            JsonObject paramsJSON = new JsonObject();
            Log.e("EventsDeleteAlerts", paramsJSON.toString());
            paramsJSON.add("attention_list", attentionListJSON);
            MobileRetrofitService.getInstance().deleteEventFromCamera(paramsJSON.toString(), deleteEventListener);
        }
    }

    /**
     * Removes the adapter's selected rows and the matching database rows at once, with no server
     * request or demo check.
     */
    private void deleteFakeAlertsIfNeed(List<String> fakeAlertsUUIDList) {
        eventsAdapter.deleteSelectedAlerts();
        alertsDB.beginTransaction().removeAlertsByUUID(fakeAlertsUUIDList).commit();
    }

    /**
     * Only the database row is removed here; the adapter list is not changed by this method.
     */
    private void deleteFakeAlert(Alert alert) {
        alertsDB.beginTransaction().removeAlertByUUID(alert.getUuid()).commit();
    }

    /**
     * An empty selection does nothing. Otherwise the selected alerts are marked read in the
     * database and the selection is cleared.
     */
    @Override
    public void onReadAction() {
        List<Alert> alertsToReadList = eventsAdapter.getSelectedAlerts();
        if (!alertsToReadList.isEmpty()) {
            alertsDB.beginTransaction().updateReadAlertsStatus(alertsToReadList, true).commit();
            eventsAdapter.clearSelected();
        }
    }

    /**
     * The result listener is registered on the child manager with this fragment as lifecycle owner
     * before the dialog is shown. Registering again for the same key replaces the earlier
     * listener. Only "updated" = true rebuilds the data from now through EventsManager and moves
     * the calendar to today.
     */
    private void showFilterDialog() {
        getChildFragmentManager().setFragmentResultListener(
                "events_filter_result", this, (requestKey, result) -> {
                    boolean isUpdated = result.getBoolean("updated", false);

                    if (isUpdated) {
                        long timestamp = System.currentTimeMillis();
                        EventsManager.getInstance().createDataByTime(timestamp);

                        if (horizontalCalendar != null)
                            horizontalCalendar.goToday();
                    }
                });
        new EventsFilterDialog().show(getChildFragmentManager(), "EventsFilterDialog");
    }

    /**
     * An empty position does nothing. The alert is marked read before the camera screen opens. Its
     * start and its duration go in milliseconds, unlike the seconds in the download URL: start
     * 120000 and end 150500 give a duration of 30500. The camera loop does not break, so the last
     * matching devcode wins. If no camera matches, a preference flag is set and a toast is shown,
     * with no navigation.
     */
    private void navigateToAlert(int position) {
        if (eventsAdapter.getAlert(position) != null) {
            Alert alert = eventsAdapter.getAlert(position); // Открываем камеру на интервале выбранного события
            long alertDate = alert.getStartTime();

            long durationTime = alert.getEndTime() - alertDate;
            alertsDB.beginTransaction().updateReadAlertStatus(alert, true).commit();
            Bundle extra = new Bundle();
            extra.putString("source", "events");
            extra.putLong("startOf", alertDate);
            extra.putLong("duration", durationTime);
            Intent goCamera = new Intent(getContext(), CameraActivity.class);
            goCamera.putExtras(extra);
            String deviceCode = alert.getDevcode();
            boolean cameraIsFind = false;
            for (CameraInfo cameraInfo : cameras) {
                if (cameraInfo.getDevcode().equals(deviceCode)) {
                    goCamera.putExtra("camera_info", cameraInfo);
                    cameraIsFind = true;
                }
            }
            if (cameraIsFind) {
                startActivity(goCamera);
            } else {
                prefController.setPrevUserIsNotLogout(true);
                Toast.makeText(SYTATORApplication.getAppContext(), R.string.unable_to_open_event, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Uses the fragment's getString while attached and the application context otherwise, because
     * getString on a detached fragment would throw.
     */
    private String safeString(int res) {
        return isAdded() ? getString(res) : SYTATORApplication.getAppContext().getString(res);
    }
}
