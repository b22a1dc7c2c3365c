/*
 * Runs a camera viewing screen that plays a live or archived stream of one camera, or up to four
 * cameras in a grid. A time ruler, a calendar dialog and an event list choose the archive
 * position. Each choice ends in playLiveUrl, playArchiveUrl or playSpeedUrl, which get a URL from
 * the stream service and pass it to play(). play() hands the URL to the player picked by the
 * static activePlayer. Shared fields such as currentStartAlertTimestamp, currentAlertDuration,
 * isArchivePlay and cameraInfo tie these paths together. The screen also handles push-to-talk
 * audio to the camera, video downloads, event deletion, and the installment, card-binding and
 * trial popups.
 */
package ru.sytator.mobile.sytator.ui.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.CompositePermissionListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.format.MonthArrayTitleFormatter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONException;
import org.json.JSONObject;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.SytatorRetrofitService;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.Alert;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.api.pojo.CardAddResponse;
import ru.sytator.mobile.sytator.api.pojo.CardListResponse;
import ru.sytator.mobile.sytator.api.pojo.Installment;
import ru.sytator.mobile.sytator.api.pojo.PayCard;
import ru.sytator.mobile.sytator.custom.CalendarDaysDecorator;
import ru.sytator.mobile.sytator.custom.CustomDeniedPermissionListener;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.custom.TimeRuler;
import ru.sytator.mobile.sytator.custom.TimeSeekerListener;
import ru.sytator.mobile.sytator.custom.UpSelectorTimeView;
import ru.sytator.mobile.sytator.custom.datetimepicker.DateTimePickerDialog;
import ru.sytator.mobile.sytator.custom.datetimepicker.WheelsData;
import ru.sytator.mobile.sytator.ui.addcamera.PolicyCardBindingActivity;
import ru.sytator.mobile.sytator.ui.camera.settings.CameraSettingsActivity;
import ru.sytator.mobile.sytator.ui.main.ActiveDaysManager;
import ru.sytator.mobile.sytator.ui.main.EventsManager;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.ui.main.onboarding.MultiViewCamerasListSheet;
import ru.sytator.mobile.sytator.ui.web.FakeCameraTariffActivity;
import ru.sytator.mobile.sytator.ui.web.WebActivity;
import ru.sytator.mobile.sytator.utils.Utils;
import ru.sytator.mobile.sytator.utils.adapters.CameraAlertListAdapter;
import ru.sytator.mobile.sytator.utils.adapters.ChangeTimeRulerScaleAdapter;
import ru.sytator.mobile.sytator.utils.adapters.ChangeVideoSpeedAdapter;
import ru.sytator.mobile.sytator.utils.adapters.OnClickEventListener;
import ru.sytator.mobile.sytator.utils.adapters.SpeedyLinearLayoutManager;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.db.Db;
import ru.sytator.mobile.sytator.utils.events.EventType;
import ru.sytator.mobile.sytator.utils.installments.ActivateTrialSheet;
import ru.sytator.mobile.sytator.utils.installments.AddCardSberInterfaceActivity;
import ru.sytator.mobile.sytator.utils.installments.AutoPayInstallmentSheet;
import ru.sytator.mobile.sytator.utils.installments.CardListInstallmentSheet;
import ru.sytator.mobile.sytator.utils.installments.InstallmentConstants;
import ru.sytator.mobile.sytator.utils.installments.PayDebtInstallmentSheet;
import ru.sytator.mobile.sytator.utils.mic.AudioDataReceivedListener;
import ru.sytator.mobile.sytator.utils.mic.RecordingThread;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;
import ru.sytator.mobile.sytator.utils.sockets.CameraSocketThread;

/**
 * Holds all playback, event-list and payment state in instance fields, except activePlayer and
 * currentActiveDay, which are static. Most handlers read cameraInfo, so it has to be set before
 * the views are wired.
 */
public class CameraActivity extends AppCompatActivity {

    /**
     * Step in milliseconds for the skip buttons, added to or subtracted from
     * currentStartAlertTimestamp. For example, 12:00:00.000 becomes 12:00:10.000 after one forward
     * skip.
     */
    private static final int TEN_SECONDS = 10000;
    /**
     * One hour in milliseconds. It is the default archive window when a time is picked on the
     * ruler, and the offset used by the calendar to start a chosen day at 15:00.
     */
    private static final int ONE_HOUR = 60 * 60 * 1000;
    /**
     * Interval in seconds that throttles the auto-pay popup. It is compared with the difference of
     * two epoch-second values in checkAutoPayPopupLastAppearance and used as the backdating offset
     * in resetAutoPayPopupLastAppearance.
     */
    private static final int SECONDS_IN_ONE_DAY = 84600;
    /**
     * PLAYER_MAIN and PLAYER_01 to PLAYER_04 are the values activePlayer takes. The four grid
     * constants are also list indices into multiViewPlayers and keys of multiViewCamerasMap, while
     * PLAYER_MAIN is 5 and so cannot clash with a grid index.
     */
    private static final int PLAYER_MAIN = 5;
    private static final int PLAYER_01 = 0;
    private static final int PLAYER_02 = 1;
    private static final int PLAYER_03 = 2;
    private static final int PLAYER_04 = 3;
    /**
     * Request code for the trial terms screen. onActivityResult uses it to show the trial sheet
     * again if the trial still needs activating.
     */
    public static final int TRIAL_TERMS_RESULT = 1212333;
    /**
     * Static, so it is shared by every instance of this activity and outlives any one of them. It
     * is -1 until onCreate sets PLAYER_MAIN. The switches in play, saveScreenShot,
     * showVideoProgressBar, resumePlayers and showCloudArchiveOverlayBlock act on it, and a value
     * outside the five constants makes them do nothing.
     */
    private static int activePlayer = -1;
    private static final int ERROR_RETRIES = 5;
    private int mErrorRetryCount = 0;
    /**
     * Both flags are set together when a past active day is picked in the calendar. fromCalendar
     * is consumed in getAvailableDaysAndHoursWithRecord to jump to the day's first active hour.
     * onClickToCalendarDate is consumed in onGetEvents to auto-play that day. Each is reset after
     * its single use.
     */
    boolean onClickToCalendarDate = false;
    boolean fromCalendar = false;
    private final PreferencesController prefController = PreferencesController.getInstance();
    /**
     * System audio service taken from the application context. Muting is done by setting the
     * device-wide STREAM_MUSIC volume, so these volume changes also affect other apps.
     */
    private final AudioManager audioManager = (AudioManager) SYTATORApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    private ConstraintLayout cameraMainConstraintLayout;
    private RelativeLayout headerContainer;
    private View toolBarContainer;
    private TextView toolbarTitle;
    private RelativeLayout controlsContainer;
    private ConstraintSet mainConstraintSet;
    private ImageView saveByRange;
    private ImageView playBtn;
    private TextView speedChangeBtn;
    private TextView liveBtn;
    private Button cloudArchiveBtn;
    private ImageView nextBtn;
    private ImageView prevBtn;
    private ImageView skipForwardBtn;
    private ImageView skipBackBtn;
    private TextView calendarBtnDayWeek;
    private TextView calendarBtnDayNumber;
    private ImageView micBtn;
    private ImageView muteBtn;
    private LinearLayout blockArchiveContainer;
    private RelativeLayout bottomListAlertsContainer;
    private RelativeLayout twoWayMicContainer;
    private TextView alertsListEmpty;
    private RecyclerView alertsViewRv;
    private RecyclerView.SmoothScroller smoothScroller;
    private LinearLayoutManager alertsLayoutManager;
    private CameraAlertListAdapter alertsAdapter;
    private ImageView twoWayMicBtn;
    private TextView twoWayMicLabel;
    private RecordingThread mRecordingThread;
    private boolean isAudioRecorded;
    private TextView changeVideoQualityBtn;
    /**
     * Derived from the stored quality label in setVideoQuality. When false, playLiveUrl appends
     * "_mobile" to the live URL it receives.
     */
    private boolean isFullHD = true;
    private boolean isMicContainerShown = false;
    /**
     * Camera whose controls, ruler and event list are on screen. setCurrentCamera replaces it when
     * a grid window is tapped or a camera is chosen in the sheet, and devcode is always updated
     * with it.
     */
    private CameraInfo cameraInfo;
    private String currentStreamURL;
    private boolean isFullScreen;
    private boolean isMultiViewShow;
    private boolean isAudioEnable = true;
    /**
     * streamVolume is the STREAM_MUSIC level this screen last applied or read. lastStreamVolume is
     * the level restored when unmuting. A value of 0 means muted for the button state.
     */
    private int streamVolume;
    private int lastStreamVolume;
    /**
     * True while an archive or speed stream is playing. playLiveUrl clears it, and the archive
     * callback sets it only after the URL arrives.
     */
    private boolean isArchivePlay = false;
    private TimeRuler timeRuler;
    /**
     * Set by playSpeedUrl. While true, ruler selections restart the speed stream at the new
     * position instead of normal archive playback, and setDefaultPlaybackSpeedUI clears it.
     */
    private boolean isSpeedUrlPlay = false;
    private int playbackSpeed = 1;
    /**
     * Playback position in epoch milliseconds, shared by the ruler, skip buttons, calendar label,
     * archive URL and speed URL. A value of 0 means unset: getCalendarSelectedDay and
     * getEmptyAlertText fall back to the current time.
     */
    private long currentStartAlertTimestamp;
    /**
     * Length in milliseconds of the archive window requested from the server. playArchiveUrl and
     * getSpeedURL truncate it to whole seconds.
     */
    private long currentAlertDuration;
    private String videoQuality;
    private AlertDialog changeVideoSpeedDialog;
    private ChangeVideoSpeedAdapter speedAdapter;
    /**
     * Index into R.array.playback_speeds of the chosen speed. Index 0 means normal speed and is
     * restored by setDefaultPlaybackSpeedUI.
     */
    private int videoSpeedAdapterPosition;
    private AlertDialog changeTimeRulerScaleResolutionDialog;
    private ChangeTimeRulerScaleAdapter timeRulerScaleAdapter;
    private int timeRulerScaleResolutionAdapterPosition;
    private String devcode;
    private boolean isMicEnable = false;
    private boolean hasAlerts = false;
    /**
     * Keeps at most one events request in flight. getAlertsListForSelectedDay clears it before
     * asking and sets it again on a result or stop. A call made while it is false is dropped, not
     * queued.
     */
    private boolean readyToRefreshAlerts = true;
    /**
     * Ruler-order index of the alert being played. setAdapterAlertIndex turns it into a reversed
     * adapter row.
     */
    private int currentAlertPosition;
    private SkeletonScreen skeletonScreen;
    private String mCloudID;
    private String mCloudIP;
    /**
     * The four grid players, in the order PLAYER_01 to PLAYER_04, filled by initPlayers.
     */
    private final List<CustomPlayerView> multiViewPlayers = new ArrayList<>();
    /**
     * Maps a grid window index to the camera shown there. It is used to build the toolbar title
     * and to resume windows other than the active one.
     */
    private final HashMap<Integer, CameraInfo> multiViewCamerasMap = new HashMap<>();
    /**
     * Maps each devcode to the last live URL played for it, so resumeLastAddedPlayersIfNeed can
     * restart inactive grid windows without a new request.
     */
    private final HashMap<String, String> lastLiveUrlsMap = new HashMap<>();
    private ConstraintLayout multiViewPlayersContainer;
    private CustomPlayerView playerView_Main;
    private RelativeLayout cloudArchiveBlockStickAndText_main;
    private RelativeLayout cloudArchiveBlockStickAndText_01;
    private RelativeLayout cloudArchiveBlockStickAndText_02;
    private RelativeLayout cloudArchiveBlockStickAndText_03;
    private RelativeLayout cloudArchiveBlockStickAndText_04;
    private Button archiveBlockFloatBtn;
    private View archiveBlockOverlay;
    private CameraSocketThread mCameraThread;
    /**
     * Chunks of recorded microphone audio. mAudioListener adds to it, and every CameraSocketThread
     * created here is built with this same queue.
     */
    private final Queue<byte[]> mQueue = new LinkedList<>();
    /**
     * Copies each buffer before queuing, so the queued bytes do not depend on the caller leaving
     * its array untouched after the callback returns.
     */
    private final AudioDataReceivedListener mAudioListener = new AudioDataReceivedListener() {
        @Override
        public void onAudioDataReceived(byte[] data) {
            byte[] copy = new byte[data.length];
            System.arraycopy(data, 0, copy, 0, data.length);
            mQueue.offer(copy);
        }
    };
    /**
     * Set when the debt poll reports the payment done. While set, pay and add-card clicks in the
     * card list are ignored, and an exhausted poll loop does not finish the activity.
     */
    private boolean waitingCompleteTransaction;
    /**
     * currentUserPayCards is the baseline card list and freshUserPayCards the latest reload.
     * isNewCardAdded reports success only when the reload has exactly one more card than the
     * baseline.
     */
    private final List<PayCard> currentUserPayCards = new ArrayList<>();
    private final List<PayCard> freshUserPayCards = new ArrayList<>();
    /**
     * Poll counter shared by the card-binding and debt-payment loops, bounded by
     * InstallmentConstants.AWAIT_REPEATING_NUMBER. Setting it to that bound makes the next tick
     * stop polling.
     */
    private int awaitProgress;
    private PayDebtInstallmentSheet payDebtInstallmentSheet;
    private CardListInstallmentSheet cardListInstallmentSheet;
    private AutoPayInstallmentSheet autoPayInstallmentSheet;
    private AlertDialog awaitBindCardDialog;
    private AlertDialog awaitPayDebtDialog;
    private ActivateTrialSheet activateTrialSheet;
    @SuppressWarnings("FieldCanBeLocal")
    private final ChangeVideoSpeedAdapter.ChangeSpeedListener videoSpeedListener = new ChangeVideoSpeedAdapter.ChangeSpeedListener() {
        @Override
        public void onClick(int position) {
            if (position == 0)
                playCurrentSelectorAlert();
            else {
                videoSpeedAdapterPosition = position;
                playbackSpeed = getResources().getIntArray(R.array.playback_speeds)[position];
                playSpeedUrl();
                speedChangeBtn.setText(getResources().getStringArray(R.array.playback_speeds_strings)[position]);
            }
            changeVideoSpeedDialog.dismiss();
        }
    };
    @SuppressWarnings("FieldCanBeLocal")
    private final ChangeTimeRulerScaleAdapter.ScaleResolutionListener scaleResolutionListener = new ChangeTimeRulerScaleAdapter.ScaleResolutionListener() {
        @Override
        public void onClick(int scaleResolution) {
            timeRulerScaleResolutionAdapterPosition = scaleResolution;
            timeRuler.setScaleResolution(getResources().getIntArray(R.array.scale_resolutions)[scaleResolution]);
            changeTimeRulerScaleResolutionDialog.dismiss();
        }
    };
    /**
     * Handles clicks in the event list. With an inactive tariff, clicks on rows show the blurred
     * archive block instead of playing.
     */
    private final OnClickEventListener onClickEventListener = new OnClickEventListener() {
        @Override
        public void onClick(int position) {
            if (!cameraInfo.isTariffActive()) {
                showCloudArchiveOverlayBlock();
                return;
            }

            playSelectedAlert(position);
            setDefaultPlaybackSpeedUI();
        }

        @Override
        public void onDownloadClick(Alert alert) {
            if (hasStoragePermission()) {
                saveAlertVideo(alert);
            } else {
                showPermissionDialogIfNeed(alert);
            }
        }

        @Override
        public void onDeleteClick(Alert alert) {
            if (MobileRetrofitService.getInstance().isDemo()) {
                Toast.makeText(SYTATORApplication.getAppContext(), getString(R.string.error_demo_user_access), Toast.LENGTH_SHORT).show();
                return;
            }

            MetricaManager.getInstance().sendEvent("Player.Event.Delete");

            HashMap<String, ArrayList<Alert>> eventsMap = new HashMap<>();
            ArrayList<Alert> eventsList = new ArrayList<>();
            eventsList.add(alert);
            eventsMap.put(alert.getDevcode(), eventsList);

            sendRequestToDelete(eventsMap, alert);
        }
    };
    /**
     * Shared by all five players. Each callback runs an activity method that acts on activePlayer,
     * not on the particular player that fired it.
     */
    private final CustomPlayerView.CustomPlayerListener customPlayerListener = new CustomPlayerView.CustomPlayerListener() {
        @Override
        public void playLive() {
            playLiveUrl();
        }

        @Override
        public void playArchive() {
            playArchiveUrl();
        }

        @Override
        public void playPrevAlert() {
            playPrev();
        }

        @Override
        public void playNextAlert() {
            playNext();
        }

        @Override
        public void onPlayBtnClick() {
            onPlayClicked();
        }

        @Override
        public void onSoundMuteClick() {
            onMuteClick();
        }

        @Override
        public void onExitFullScreenClick() {
            // Forces portrait, so onConfigurationChanged leaves full screen. The orientation
            // listener later switches back to SENSOR once the device is held near landscape.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        @Override
        public void onSuccessSaveScreenshot() {
            Toast.makeText(SYTATORApplication.getAppContext(), R.string.screenshot_saved, Toast.LENGTH_SHORT).show();
            final MediaActionSound sound = new MediaActionSound();
            sound.play(MediaActionSound.SHUTTER_CLICK);
        }

        @Override
        public void onFailSaveScreenshot() {
            Toast.makeText(SYTATORApplication.getAppContext(), R.string.failed_save_screenshot, Toast.LENGTH_SHORT).show();
        }
    };
    private String sourceStartThisActivity;
    private boolean backFromPush;
    private boolean fromPush;
    private boolean isBlockBlurShowed;
    private long downloadID;
    private MultiViewCamerasListSheet multiViewCamerasListSheet;
    private boolean backFromSberInterface;
    private String cameFrom;
    /**
     * Shows a toast only for the download id last stored in downloadID. An earlier download
     * finishing after a newer one was queued gets no toast.
     */
    private final BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadID == id) {
                Toast.makeText(SYTATORApplication.getAppContext(), R.string.download_file_complete, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Re-derives the visible controls from cameraInfo and the current flags. It is called after
     * camera switches, event loads and sheet closes. The layout branches are checked in order.
     * Grid mode, or a camera with events, gets a 16:9 player with the controls at the top. A
     * single camera on a full-record tariff with no events gets the controls lowered.
     */
    private void refreshUi() {
        blockArchiveContainer.setVisibility(cameraInfo.isTariffActive() ? View.GONE : View.VISIBLE);

        setVideoQuality();
        // The mic button is hidden during archive playback, then also hidden, with the mic flag
        // cleared, if the camera has no radio.
        micBtn.setVisibility(isArchivePlay ? View.GONE : View.VISIBLE);
        setAudioStreamVolume();

        if (!cameraInfo.isRadioEnabled()) {
            isMicEnable = false;
            micBtn.setVisibility(View.GONE);
        }

        // Puts the ruler at the archive position, or at the current time when live.
        setTimeRulerSelectorTime(isArchivePlay ? currentStartAlertTimestamp : getNowTime());
        setTimeRulerTimeZone(Utils.getCameraTimeZone(cameraInfo));

        if (isMultiViewShow) {
            setVideoViewRectangle();
            controlsGoUp();
        } else if (!hasAlerts && isFullRecordTariff()) {
            controlsGoDown();
        } else {
            setVideoViewRectangle();
            controlsGoUp();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The flag argument exists from Android 13. The receiver is exported, because the
            // completion broadcast comes from the download provider, another app.
            registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_EXPORTED);
        } else {
            registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        currentStartAlertTimestamp = Objects.requireNonNull(getIntent().getExtras()).getLong("startOf", 0);
        currentAlertDuration = getIntent().getExtras().getLong("duration", 0);

        isArchivePlay = currentStartAlertTimestamp > 0;

        setCurrentCamera(Objects.requireNonNull((CameraInfo) getIntent().getParcelableExtra("camera_info")));

        // Resets the static window selector, which may still hold a grid index left by an earlier
        // instance.
        activePlayer = PLAYER_MAIN;

        viewInit();
        initPlayers();
        // Must follow initPlayers, since it uses multiViewPlayersContainer and the grid list.
        hideMultiView();
        hideUserCamerasList();

        refreshUi();
        initRotationBackModeListener();

        // A source of "events" or a push launch means the activity was opened on a specific event.
        // Auto-play is then left to the events callback instead of going live.
        sourceStartThisActivity = Objects.requireNonNull(getIntent().getExtras()).getString("source", "");

        fromPush = getIntent().getExtras().getBoolean("isFromPush", false);
        backFromPush = fromPush;

        setTimeRulerTodayStatus();
        setTimeRulerSelectorTime(isArchivePlay ? currentStartAlertTimestamp : getNowTime());
        getAvailableDaysAndHoursWithRecord(isArchivePlay ? currentStartAlertTimestamp : getNowTime());

        // While the trial sheet is pending, nothing is played. The sheet's callbacks decide what
        // happens next.
        if (prefController.needActivateTrial(devcode)) {
            showActivateTrialSheet();
            return;
        }

        // For a plain launch, go live. For an event or push launch, only the calendar label and
        // ruler day are set here. onGetEvents later plays currentAlertPosition once the list is
        // loaded.
        if (!sourceStartThisActivity.equals("events") && !fromPush) {
            onLiveClicked();
        } else {
            setCalendarViewDate(getCalendarSelectedDay());

            if (timeRuler != null)
                timeRuler.setCurrentCalendar(getCalendarSelectedDay());
        }
    }

    /**
     * Binds views and wires listeners. Several handlers read cameraInfo, so setCurrentCamera must
     * run first.
     */
    private void viewInit() {
        headerContainer = findViewById(R.id.controls_container_top);
        controlsContainer = findViewById(R.id.controls_container);

        calendarBtnDayWeek = findViewById(R.id.calendar_btn_day_of_week);
        calendarBtnDayNumber = findViewById(R.id.calendar_btn_day_number);
        LinearLayout calendarBtnContainer = findViewById(R.id.calendar_btn_container);
        // With an inactive tariff, the calendar shows the blurred archive block instead, closing
        // the mic panel first if it is open.
        calendarBtnContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cameraInfo.isTariffActive()) {
                    if (isMicContainerShown)
                        hideMicContainer();
                    showCloudArchiveOverlayBlock();
                    return;
                }
                showCalendar();
                setDefaultPlaybackSpeedUI();
            }
        });
        // The button shows the camera's local day, which can differ from the device's.
        Calendar calendar = Calendar.getInstance(getCameraTimeZone());
        setCalendarViewDate(calendar);

        ImageView zoomPlus = findViewById(R.id.zoom_plus_01);
        zoomPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerView_Main.zoomIn();
            }
        });

        ImageView zoomMinus = findViewById(R.id.zoom_minus_01);
        zoomMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerView_Main.zoomOut();
            }
        });

        saveByRange = findViewById(R.id.save_by_range_btn);
        // Shown only for cameras whose stream type is "1" (see isFullRecordTariff).
        saveByRange.setVisibility(isFullRecordTariff() ? View.VISIBLE : View.GONE);
        saveByRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasStoragePermission()) {
                    showDownloadVideoByRangeDialog();
                } else {
                    showPermissionDialogIfNeed(null);
                }
            }
        });

        playBtn = findViewById(R.id.camera_view_play_btn);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayClicked();
            }
        });
        speedChangeBtn = findViewById(R.id.camera_view_speed_btn);
        speedChangeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlaybackSpeedDialog();
            }
        });
        liveBtn = findViewById(R.id.camera_view_live_btn);
        liveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mErrorRetryCount != ERROR_RETRIES)
                    mErrorRetryCount = ERROR_RETRIES;
                // Goes live and scrolls the event list back to its first row.
                onLiveClicked();
                smoothScrollToPosition(0);
            }
        });
        // Created once and reused by every dialog show, so the highlighted row persists between
        // shows.
        speedAdapter = new ChangeVideoSpeedAdapter(videoSpeedListener);
        timeRulerScaleAdapter = new ChangeTimeRulerScaleAdapter(scaleResolutionListener);
        UpSelectorTimeView upSelectorTimeView = findViewById(R.id.up_selector_time_container);
        timeRuler = findViewById(R.id.camera_seek_bar);
        // The ruler gets its time zone before the saved scale is applied, and is told whether the
        // camera has an archive at all.
        timeRuler.setUpSelectorTimeView(upSelectorTimeView);
        setTimeRulerTimeZone(Utils.getCameraTimeZone(cameraInfo));
        setLastTimeRulerScaleResolution();
        timeRuler.setHasArchive(cameraInfo.isTariffActive());
        timeRuler.setOnTimeSeekerListener(new TimeSeekerListener() {
            @Override
            public void onLongPress(int position) {
                showChangeTimeRulerScaleResolutionDialog();
            }

            // Computes the alert length in milliseconds and remembers the ruler position. On the
            // normal path, onTimeSelect reassigns currentStartAlertTimestamp from the raw
            // startTime. The recalculated start for position 0 is what playSpeedUrl reads.
            @Override
            public void onAlertSelect(Alert alert, int position) {
                if (!cameraInfo.isTariffActive()) {
                    showCloudArchiveOverlayBlock();
                    return;
                }

                long startTime = alert.getStartTime();
                long endTime = alert.getEndTime();
                long duration = endTime - startTime;

                currentAlertPosition = position;

                // для первого интервала начало пересчитывается с учетом часового пояса камеры
                if (position == 0)
                    currentStartAlertTimestamp = Utils.calculateResultTimestamp(startTime, endTime, getCameraTimeZone());
                else
                    currentStartAlertTimestamp = startTime;

                currentAlertDuration = duration;

                setAdapterAlertIndex(position);

                if (!isSpeedUrlPlay) {
                    onTimeSelect(startTime, duration);
                    setDefaultPlaybackSpeedUI();
                } else {
                    playSpeedUrl();
                }
            }

            @Override
            public void lastAlertWasPlayed() {
                onLiveClicked();
                smoothScrollToPosition(0);
            }

            @Override
            public void onTimeSend(int secondsOfDay, boolean isCurrentTime, int currentAlertPosition) {
                if (!cameraInfo.isTariffActive()) {
                    showCloudArchiveOverlayBlock();
                    return;
                }

                if (isCurrentTime) {
                    onLiveClicked();
                    Toast.makeText(SYTATORApplication.getAppContext(), getString(R.string.online_play), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (currentAlertPosition > -1) {
                    CameraActivity.this.currentAlertPosition = currentAlertPosition;
                    setAdapterAlertIndex(currentAlertPosition);
                }

                if (!isSpeedUrlPlay) {
                    prepareTimestampAndPlay(secondsOfDay);
                    setDefaultPlaybackSpeedUI();
                } else {
                    playSpeedUrl();
                }
            }

            @Override
            public void onArchiveEmpty() {
                if (!cameraInfo.isTariffActive()) {
                    showCloudArchiveOverlayBlock();
                    return;
                }

                onLiveClicked();
                Toast.makeText(SYTATORApplication.getAppContext(), R.string.online_camera_do_not_has_archive, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onClickByTime() {
                showSelectedByTimeDialog();
            }

            @Override
            public void onUpdateTimeStamp(long timestamp) {
                currentStartAlertTimestamp = timestamp;
            }
        });
        bottomListAlertsContainer = findViewById(R.id.bottom_recycler_view_container);
        blockArchiveContainer = findViewById(R.id.archive_block_container);
        cloudArchiveBtn = findViewById(R.id.cloud_archive_btn);
        // Both this button and the floating button on the blur overlay open the tariff page.
        cloudArchiveBtn.setOnClickListener(view -> onEnableCloudArchive());
        alertsListEmpty = findViewById(R.id.alerts_view_empty);

        changeVideoQualityBtn = findViewById(R.id.change_video_quality);
        // Toggles between the full stream and the second stream, saving the label per camera, then
        // restarts live playback, so toggling from the archive returns to live. SD needs a
        // non-empty url2. Cameras on the discount tariff get the label "HD" instead of "FHD", and
        // setVideoQuality treats both as full quality.
        changeVideoQualityBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MobileRetrofitService.getInstance().isDemo()) {
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_demo_user_access, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (isFullHD) {
                    if (TextUtils.isEmpty(cameraInfo.getUrl2())) {
                        Toast.makeText(CameraActivity.this, R.string.dont_has_sd_stream, Toast.LENGTH_LONG).show();
                        return;
                    }
                    isFullHD = false;
                    changeVideoQualityBtn.setText("SD");
                    prefController.setVideoQuality(devcode, "SD");
                    playLiveUrl();
                    Toast.makeText(CameraActivity.this, R.string.sd_enabled, Toast.LENGTH_LONG).show();
                } else {
                    isFullHD = true;

                    String qualityLabel = cameraInfo.isDiscountTariff() ? "HD" : "FHD";
                    changeVideoQualityBtn.setText(qualityLabel);

                    prefController.setVideoQuality(devcode, qualityLabel);
                    playLiveUrl();
                    Toast.makeText(CameraActivity.this, R.string.hd_enabled, Toast.LENGTH_LONG).show();
                }
            }
        });
        ImageView screenshotBtn = findViewById(R.id.camera_screenshot);
        screenshotBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasStoragePermission()) {
                    MetricaManager.getInstance().sendEvent("Player.Shoot");
                    saveScreenShot();
                } else {
                    showPermissionDialogByScreenshot();
                }
            }
        });
        // The recorder feeds mAudioListener, which queues the audio for the camera socket thread.
        mRecordingThread = new RecordingThread(mAudioListener);
        twoWayMicContainer = findViewById(R.id.two_way_mic_container);
        twoWayMicBtn = findViewById(R.id.two_way_mic);
        twoWayMicLabel = findViewById(R.id.two_way_label);
        micBtn = findViewById(R.id.camera_mic);
        // Each press starts the asynchronous cloud id and IP lookup, and toggles the mic panel at
        // once. prepareMic runs only when the lookup completes.
        micBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MobileRetrofitService.getInstance().isDemo()) {
                    Toast.makeText(SYTATORApplication.getAppContext(), getString(R.string.error_demo_user_access), Toast.LENGTH_SHORT).show();
                    return;
                }

                getCloudDetailsForMicrophone(devcode);
                if (isMicContainerShown)
                    hideMicContainer();
                else
                    showMicContainer();
            }
        });
        muteBtn = findViewById(R.id.camera_mute);
        muteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMuteClick();
            }
        });
        nextBtn = findViewById(R.id.next_alert_button);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNext();
            }
        });
        prevBtn = findViewById(R.id.prev_alert_button);
        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPrev();
            }
        });

        // Marks the ruler to play from an exact timestamp as a skip, then simulates a tap at the
        // shifted time. Playback and the speed reset follow from the ruler's callbacks.
        skipForwardBtn = findViewById(R.id.skip_forward_button);
        skipForwardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentStartAlertTimestamp += TEN_SECONDS;

                if (timeRuler != null) {
                    timeRuler.setPlayForTimestamp(true);
                    timeRuler.setSkips(true);
                }

                performClickToThisPosition(currentStartAlertTimestamp);
                setDefaultPlaybackSpeedUI();
            }
        });
        skipBackBtn = findViewById(R.id.skip_back_button);
        skipBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentStartAlertTimestamp -= TEN_SECONDS;

                if (timeRuler != null) {
                    timeRuler.setPlayForTimestamp(true);
                    timeRuler.setSkips(true);
                }

                performClickToThisPosition(currentStartAlertTimestamp);
                setDefaultPlaybackSpeedUI();
            }
        });

        // Hidden, and the live button moved, when the user has one camera.
        final ImageView multiViewBtn = findViewById(R.id.multi_view_btn);
        setVisibilityMultiView(multiViewBtn);

        multiViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving grid mode: back to the main player, stop everything, and clear both maps
                // so onResume no longer restarts grid windows. Then reload days and events and go
                // live for the current camera.
                if (isMultiViewShow) {
                    isMultiViewShow = false;
                    multiViewBtn.setImageDrawable(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_grid_white));
                    activePlayer = PLAYER_MAIN;
                    setActivePlayerWindow(PLAYER_MAIN);
                    stopAllPlayers();
                    multiViewCamerasMap.clear();
                    lastLiveUrlsMap.clear();
                    hideMultiView();
                    hideUserCamerasList();
                    getAvailableDaysAndHoursWithRecord(getNowTime());
                    playLiveUrl();
                    refreshUi();
                    if (toolbarTitle != null && cameraInfo != null)
                        toolbarTitle.setText(cameraInfo.getName());
                } else {
                    // Entering grid mode: window 0 becomes active before playLiveUrl, so the live
                    // URL goes to the first grid player, and the current camera is recorded as
                    // window 0's camera.
                    isMultiViewShow = true;
                    multiViewBtn.setImageDrawable(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_square_white));
                    stopAllPlayers();
                    showMultiView();
                    setActivePlayerWindow(0);
                    getAvailableDaysAndHoursWithRecord(getNowTime());
                    playLiveUrl();
                    refreshUi();
                    hideUserCamerasList();
                    multiViewCamerasMap.put(0, cameraInfo);
                }
            }
        });

        // Snapshot of the layout's constraints. setPlayerViewNormal edits and reapplies it to
        // restore the player size after full screen.
        cameraMainConstraintLayout = findViewById(R.id.camera_main_constraint);
        mainConstraintSet = new ConstraintSet();
        if (cameraMainConstraintLayout != null) {
            mainConstraintSet.clone(cameraMainConstraintLayout);
        }
        initEventsAdapter();
        initMultiViewCamerasListSheets();
        initActivateTrialSheet();
        initToolBar();

        // Pushes the bottom line above the navigation bar. The insets are returned unconsumed, so
        // other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.bottom_line), (v, windowInsets) -> {
            Insets navigationBars = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.bottomMargin = navigationBars.bottom;
            v.setLayoutParams(params);

            return windowInsets;
        });

    }

    /**
     * Dexter runs both listeners: the first takes the screenshot on grant or toasts on denial, and
     * the second is built with the explanatory storage message.
     */
    private void showPermissionDialogByScreenshot() {
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                MetricaManager.getInstance().sendEvent("Player.Shoot");
                saveScreenShot();
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                Toast.makeText(SYTATORApplication.getAppContext(), R.string.failed_permission_sd_card, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {

            }
        };
        String permissionMessage = getString(R.string.enable_external_storage_image_text_long);
        PermissionListener dialogPermissionListener =
                CustomDeniedPermissionListener.Builder.withContext(this)
                        .withMessage(permissionMessage)
                        .build();
        Dexter.withContext(SYTATORApplication.getAppContext())
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new CompositePermissionListener(permissionListener, dialogPermissionListener))
                .check();
    }

    /**
     * Without the controls container or live button, the grid button is only made unclickable.
     * With a single camera it is hidden, and the live button is aligned to the end and centred; -1
     * is RelativeLayout.TRUE.
     */
    private void setVisibilityMultiView(ImageView btn) {
        if (controlsContainer == null || liveBtn == null) {
            btn.setClickable(false);
            return;
        }
        if (prefController.isUserHasMoreOneCamera()) {
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);

            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams1.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            liveBtn.setLayoutParams(layoutParams1);
        }
    }

    /**
     * Sets up the big main player and four small grid players, all sharing customPlayerListener.
     * Tapping a grid surface selects that window and opens the camera picker. If the window
     * already shows a camera, that camera becomes current and its days, events, controls and title
     * are reloaded.
     */
    private void initPlayers() {
        playerView_Main = findViewById(R.id.custom_video_player_main);
        playerView_Main.setProgressBig();
        playerView_Main.plusHide();
        playerView_Main.removeDefaultStroke();
        playerView_Main.setListener(customPlayerListener);

        multiViewPlayersContainer = findViewById(R.id.video_players_multiview_container);
        CustomPlayerView playerView_01 = findViewById(R.id.custom_video_player_01);
        playerView_01.setProgressSmall();
        playerView_01.setListener(customPlayerListener);
        playerView_01.getSurface().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActivePlayerWindow(0);
                showUserCamerasList();
                hideVideoProgressBar();
                CameraInfo cameraInfo = multiViewCamerasMap.get(PLAYER_01);
                if (cameraInfo != null) {
                    setCurrentCamera(cameraInfo);
                    getAvailableDaysAndHoursWithRecord(isArchivePlay ? currentStartAlertTimestamp : getNowTime());
                    refreshUi();
                    refreshCamerasNamesOnToolBar(cameraInfo);
                }
            }
        });
        CustomPlayerView playerView_02 = findViewById(R.id.custom_video_player_02);
        playerView_02.setProgressSmall();
        playerView_02.setListener(customPlayerListener);
        playerView_02.getSurface().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActivePlayerWindow(1);
                showUserCamerasList();
                hideVideoProgressBar();
                CameraInfo cameraInfo = multiViewCamerasMap.get(PLAYER_02);
                if (cameraInfo != null) {
                    setCurrentCamera(cameraInfo);
                    getAvailableDaysAndHoursWithRecord(isArchivePlay ? currentStartAlertTimestamp : getNowTime());
                    refreshUi();
                    refreshCamerasNamesOnToolBar(cameraInfo);
                }
            }
        });
        CustomPlayerView playerView_03 = findViewById(R.id.custom_video_player_03);
        playerView_03.setProgressSmall();
        playerView_03.setListener(customPlayerListener);
        playerView_03.getSurface().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActivePlayerWindow(2);
                showUserCamerasList();
                hideVideoProgressBar();
                CameraInfo cameraInfo = multiViewCamerasMap.get(PLAYER_03);
                if (cameraInfo != null) {
                    setCurrentCamera(cameraInfo);
                    getAvailableDaysAndHoursWithRecord(isArchivePlay ? currentStartAlertTimestamp : getNowTime());
                    refreshUi();
                    refreshCamerasNamesOnToolBar(cameraInfo);
                }
            }
        });
        CustomPlayerView playerView_04 = findViewById(R.id.custom_video_player_04);
        playerView_04.setProgressSmall();
        playerView_04.setListener(customPlayerListener);
        playerView_04.getSurface().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActivePlayerWindow(3);
                showUserCamerasList();
                hideVideoProgressBar();
                CameraInfo cameraInfo = multiViewCamerasMap.get(PLAYER_04);
                if (cameraInfo != null) {
                    setCurrentCamera(cameraInfo);
                    getAvailableDaysAndHoursWithRecord(isArchivePlay ? currentStartAlertTimestamp : getNowTime());
                    refreshUi();
                    refreshCamerasNamesOnToolBar(cameraInfo);
                }
            }
        });

        // Order matters: play, screenshot and the other dispatch methods index this list with
        // PLAYER_01 to PLAYER_04, that is 0 to 3.
        multiViewPlayers.add(playerView_01);
        multiViewPlayers.add(playerView_02);
        multiViewPlayers.add(playerView_03);
        multiViewPlayers.add(playerView_04);

        initBlurBlockElements();
    }

    /**
     * Pads the toolbar by the status bar height and consumes the insets, so its children get none.
     */
    private void initToolBar() {
        toolBarContainer = findViewById(R.id.toolbar_container);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ViewCompat.setOnApplyWindowInsetsListener(toolBarContainer, (v, windowInsets) -> {
            Insets statusBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(0, statusBars.top, 0, 0);

            return WindowInsetsCompat.CONSUMED;
        });

        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setSelected(true);
        if (cameraInfo != null)
            toolbarTitle.setText(cameraInfo.getName());

        final ImageView toolbarArrow = findViewById(R.id.toolbar_back_arrow);
        toolbarArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        setSupportActionBar(toolbar);
    }

    /**
     * Tapping the overlay dismisses the block by going live. The floating button opens the tariff
     * page.
     */
    private void initBlurBlockElements() {
        cloudArchiveBlockStickAndText_main = findViewById(R.id.cloud_archive_block_stick_and_text_main);
        cloudArchiveBlockStickAndText_01 = findViewById(R.id.cloud_archive_block_stick_and_text_01);
        cloudArchiveBlockStickAndText_02 = findViewById(R.id.cloud_archive_block_stick_and_text_02);
        cloudArchiveBlockStickAndText_03 = findViewById(R.id.cloud_archive_block_stick_and_text_03);
        cloudArchiveBlockStickAndText_04 = findViewById(R.id.cloud_archive_block_stick_and_text_04);
        archiveBlockOverlay = findViewById(R.id.cloud_archive_block_overlay);
        archiveBlockOverlay.setOnClickListener(view -> playLiveUrl());
        archiveBlockFloatBtn = findViewById(R.id.cloud_archive_block_float_btn);
        archiveBlockFloatBtn.setOnClickListener(view -> onEnableCloudArchive());
    }

    private void showMultiView() {
        multiViewPlayersContainer.setVisibility(View.VISIBLE);
        for (CustomPlayerView playerView : multiViewPlayers)
            playerView.showSurface();
    }

    private void hideMultiView() {
        multiViewPlayersContainer.setVisibility(View.GONE);
        for (CustomPlayerView playerView : multiViewPlayers)
            playerView.goneSurface();
    }

    /**
     * Vertical list with dividers. The scroller snaps the target row to the top, and the skeleton
     * shows a shimmering placeholder until hideSkeleton.
     */
    private void initEventsAdapter() {
        alertsViewRv = findViewById(R.id.alerts_view_rv);

        alertsLayoutManager = new SpeedyLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        smoothScroller = new LinearSmoothScroller(this) {
            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };
        alertsViewRv.setLayoutManager(alertsLayoutManager);
        DividerItemDecoration divider = new DividerItemDecoration(this, alertsLayoutManager.getOrientation());
        divider.setDrawable(Objects.requireNonNull(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.divider_alerts_item)));
        alertsViewRv.addItemDecoration(divider);
        alertsAdapter = new CameraAlertListAdapter(onClickEventListener);
        alertsViewRv.setAdapter(alertsAdapter);
        skeletonScreen = Skeleton.bind(alertsViewRv).adapter(alertsAdapter).shimmer(true).angle(20).load(R.layout.loading_dummy_alerts).show();
    }

    /**
     * Lists with more than 150 rows jump straight to the target without animation. Shorter lists
     * reuse the snapping smooth scroller. For example, with 200 rows, position 0 is reached by
     * scrollToPositionWithOffset.
     */
    private void smoothScrollToPosition(int position) {
        if (smoothScroller != null && alertsLayoutManager != null) {
            if (alertsAdapter != null && alertsAdapter.getItemCount() > 150)
                alertsLayoutManager.scrollToPositionWithOffset(position, 0);
            else {
                smoothScroller.setTargetPosition(position);
                alertsLayoutManager.startSmoothScroll(smoothScroller);
            }
        }
    }

    /**
     * Choosing a camera makes it current, resets the ruler to live, reloads days and events, and
     * plays it live in the active window. It is recorded in the grid map only when a grid window
     * is active.
     */
    private void initMultiViewCamerasListSheets() {
        multiViewCamerasListSheet = new MultiViewCamerasListSheet(this, new MultiViewCamerasListSheet.OnClickSheetListener() {
            @Override
            public void onChooseCamera(CameraInfo cameraInfo) {
                setCurrentCamera(cameraInfo);
                setTimeRulerDetails(true);
                getAvailableDaysAndHoursWithRecord(getNowTime());
                playLiveUrl();
                refreshUi();
                hideUserCamerasList();

                if (activePlayer != -1 && activePlayer != PLAYER_MAIN)
                    multiViewCamerasMap.put(activePlayer, cameraInfo);

                refreshCamerasNamesOnToolBar(CameraActivity.this.cameraInfo);
            }

            @Override
            public void onClose() {
                hideUserCamerasList();
                refreshUi();
            }
        });

        setMultiViewCamerasSheetLimitHeight();
    }

    /**
     * Waits for the next layout pass, then sizes the camera sheet to the event list container's
     * height. The listener removes itself, so each call measures once. controlsGoUp calls this
     * again after moving the controls.
     */
    private void setMultiViewCamerasSheetLimitHeight() {
        if (bottomListAlertsContainer != null) {
            bottomListAlertsContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    bottomListAlertsContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    int controlsHeight = bottomListAlertsContainer.getHeight();

                    if (multiViewCamerasListSheet != null)
                        multiViewCamerasListSheet.setHeight(controlsHeight);
                }
            });
        }
    }

    /**
     * Puts the current camera's name first, then appends every other mapped camera, skipped by
     * reference identity. For example, with current Yard and a map of {0: Gate, 1: Yard}, the
     * title is "Yard, Gate".
     */
    private void refreshCamerasNamesOnToolBar(CameraInfo currentCamera) {
        StringBuilder text = new StringBuilder(currentCamera.getName());

        for (CameraInfo cameraInfo : multiViewCamerasMap.values()) {
            if (cameraInfo != currentCamera) {
                text.append(", ").append(cameraInfo.getName());
            }
        }

        if (toolbarTitle != null)
            toolbarTitle.setText(text);
    }

    /**
     * Every server call and preference lookup is keyed by devcode, so it is kept in step with
     * cameraInfo here.
     */
    private void setCurrentCamera(CameraInfo cameraInfo) {
        this.cameraInfo = cameraInfo;
        this.devcode = cameraInfo.getDevcode();
    }

    /**
     * Not shown in full screen or when already visible.
     */
    private void showUserCamerasList() {
        if (multiViewCamerasListSheet != null && !isFullScreen && !multiViewCamerasListSheet.isVisible()) {
            multiViewCamerasListSheet.show(getSupportFragmentManager(), "TAG");
        }
    }

    private void hideUserCamerasList() {
        if (multiViewCamerasListSheet != null && multiViewCamerasListSheet.getDialog() != null) {
            multiViewCamerasListSheet.getDialog().dismiss();
        }
    }

    /**
     * Clears the highlight on all grid windows, highlights and records the chosen one, then routes
     * audio to it. An unknown value leaves activePlayer unchanged, but the highlights are still
     * cleared.
     */
    private void setActivePlayerWindow(int activePlayer) {
        for (CustomPlayerView playerView : multiViewPlayers)
            playerView.hideStroke();

        switch (activePlayer) {
            case PLAYER_01:
                CameraActivity.activePlayer = PLAYER_01;
                multiViewPlayers.get(PLAYER_01).showStroke();
                break;
            case PLAYER_02:
                CameraActivity.activePlayer = PLAYER_02;
                multiViewPlayers.get(PLAYER_02).showStroke();
                break;
            case PLAYER_03:
                CameraActivity.activePlayer = PLAYER_03;
                multiViewPlayers.get(PLAYER_03).showStroke();
                break;
            case PLAYER_04:
                CameraActivity.activePlayer = PLAYER_04;
                multiViewPlayers.get(PLAYER_04).showStroke();
                break;
            case PLAYER_MAIN:
                CameraActivity.activePlayer = PLAYER_MAIN;
                playerView_Main.hideStroke();
                break;
        }

        enableAudioOnSelectedPlayer();
    }

    /**
     * Mutes all five players, then unmutes only the active one.
     */
    private void enableAudioOnSelectedPlayer() {
        for (CustomPlayerView playerView : multiViewPlayers)
            playerView.enableAudio(false);
        if (playerView_Main != null)
            playerView_Main.enableAudio(false);

        switch (activePlayer) {
            case PLAYER_01:
                multiViewPlayers.get(PLAYER_01).enableAudio(true);
                break;
            case PLAYER_02:
                multiViewPlayers.get(PLAYER_02).enableAudio(true);
                break;
            case PLAYER_03:
                multiViewPlayers.get(PLAYER_03).enableAudio(true);
                break;
            case PLAYER_04:
                multiViewPlayers.get(PLAYER_04).enableAudio(true);
                break;
            case PLAYER_MAIN:
                if (playerView_Main != null)
                    playerView_Main.enableAudio(true);
                break;
        }
    }

    private void saveScreenShot() {
        switch (activePlayer) {
            case PLAYER_01:
                multiViewPlayers.get(PLAYER_01).saveScreenShot(cameraInfo);
                break;
            case PLAYER_02:
                multiViewPlayers.get(PLAYER_02).saveScreenShot(cameraInfo);
                break;
            case PLAYER_03:
                multiViewPlayers.get(PLAYER_03).saveScreenShot(cameraInfo);
                break;
            case PLAYER_04:
                multiViewPlayers.get(PLAYER_04).saveScreenShot(cameraInfo);
                break;
            case PLAYER_MAIN:
                playerView_Main.saveScreenShot(cameraInfo);
                break;
        }
    }

    /**
     * Finds the saved scale among the resource values and applies it to the ruler and the dialog
     * adapter. If nothing matches, the ruler keeps its own default and the row index stays 0. If
     * the value occurs twice, the last match wins.
     */
    private void setLastTimeRulerScaleResolution() {
        int lastScaleResolution = prefController.getTimeRulerScale();
        int[] scaleResolutionsValues = getResources().getIntArray(R.array.scale_resolutions);

        for (int position = 0; position < scaleResolutionsValues.length; position++) {
            int scaleResolution = scaleResolutionsValues[position];
            if (scaleResolution == lastScaleResolution) {
                timeRulerScaleResolutionAdapterPosition = position;
                timeRuler.setScaleResolution(scaleResolution);
                timeRulerScaleAdapter.selectItem(position);
            }
        }
    }

    /**
     * Chains two requests on the IO scheduler: the camera's cloud id, then that cloud's server IP.
     * It stores both and calls prepareMic on the main thread. Errors are only logged. The
     * subscription is held in mCompositeDisposable and cleared in onDestroy.
     */
    private void getCloudDetailsForMicrophone(String devcode) {
        if (MobileRetrofitService.getInstance().isDemo()) return;

        mCompositeDisposable.add(SytatorRetrofitService.getInstance().getCloudIdRx(devcode)
                .flatMap(cloudId -> {
                    mCloudID = cloudId;
                    return SytatorRetrofitService.getInstance().getCloudServerIpRx(cloudId);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cloudIp -> {
                    mCloudIP = cloudIp;
                    prepareMic();
                }, throwable -> Log.e("CameraActivity", "Error! Cloud IP not got!", throwable)));
    }

    /**
     * The first successful call asks for the recording permission. After it is granted,
     * isMicEnable is true, and later calls wire the talk button directly.
     */
    private void prepareMic() {
        if (mCloudID != null && cameraInfo != null && cameraInfo.isRadioEnabled()) {
            micBtn.setVisibility(View.VISIBLE);
            if (isMicEnable)
                setTwoWayMicBtn();
            else
                checkRecordAudioPermission();
        } else {
            isMicEnable = false;
            micBtn.setVisibility(View.GONE);
        }
    }

    private void checkRecordAudioPermission() {
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                isMicEnable = true;
                setTwoWayMicBtn();
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {

            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {

            }
        };
        String permissionMessage = getString(R.string.enable_record_audio_text_long);
        PermissionListener dialogPermissionListener =
                CustomDeniedPermissionListener.Builder.withContext(this)
                        .withMessage(permissionMessage)
                        .build();
        Dexter.withContext(SYTATORApplication.getAppContext())
                .withPermission(Manifest.permission.RECORD_AUDIO)
                .withListener(new CompositePermissionListener(permissionListener, dialogPermissionListener))
                .check();
    }

    /**
     * The flag is cleared first. The socket thread is told, then the recorder stops. If either
     * thread is null, only the flag changes.
     */
    private void stopAudioRecordingSafe() {
        isAudioRecorded = false;
        if (mRecordingThread != null && mCameraThread != null) {
            mCameraThread.setRecordedState(isAudioRecorded);
            mRecordingThread.stopRecording();
        }
    }

    /**
     * Whether the talk button is held down. isAudioRecorded tracks whether recording was actually
     * started.
     */
    private boolean isRecorded;

    /**
     * Reuses the socket thread unless it is missing or stopped. A new one takes the shared queue,
     * the saved mic volume, and the cloud id and IP from getCloudDetailsForMicrophone, so that
     * lookup must have completed first.
     */
    private void startAudioRecordingSafe() {
        double volume = prefController.getCameraMicVolume();

        isAudioRecorded = true;

        if (mCameraThread == null || mCameraThread.isThreadStopped())
            mCameraThread = new CameraSocketThread(mQueue, volume, mCloudID, mCloudIP);

        mCameraThread.setRecordedState(isAudioRecorded);

        mCameraThread.startThread();
        mRecordingThread.startRecording();
    }

    /**
     * Push to talk. Pressing starts sending audio and releasing stops it. Each edge also clicks
     * the mute button, toggling the speaker, so camera audio is silenced while talking and toggled
     * back on release. Returning true keeps the gesture, so ACTION_UP reaches this listener.
     */
    public void setTwoWayMicBtn() {
        twoWayMicBtn.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!isRecorded) {
                        isRecorded = true;
                        muteBtn.performClick();
                        micListener.onMicActivated();
                        if (twoWayMicLabel != null)
                            twoWayMicLabel.setText(R.string.active_say);
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (isRecorded) {
                        isRecorded = false;
                        muteBtn.performClick();
                        micListener.onMicDeactivated();
                        if (twoWayMicLabel != null)
                            twoWayMicLabel.setText(R.string.press_for_active_mic);
                    }
                }

                return true;
            }
        });
    }

    private @NonNull
    final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    /**
     * Compares the start with the camera-zone now. A start in the past plays that archive window.
     * A start now or later goes live, with the position set to now and a one-hour window. For
     * example, a start ten minutes ahead goes live.
     */
    private void onTimeSelect(long startTimeInMillis, long durationInMillis) {
        Calendar currentDateTime = Calendar.getInstance(getCameraTimeZone());

        if (currentDateTime.getTimeInMillis() > startTimeInMillis) {
            currentStartAlertTimestamp = startTimeInMillis;
            currentAlertDuration = durationInMillis;

            playArchiveUrl();
        } else {
            currentStartAlertTimestamp = currentDateTime.getTimeInMillis();
            currentAlertDuration = ONE_HOUR;

            playLiveUrl();
        }
    }

    /**
     * Converts seconds since midnight to a time on the selected day in the camera zone. For
     * example, 45296 gives 45296 / 3600 = 12, then 2096 / 60 = 34, and 45296 % 60 = 56, so
     * 12:34:56. Milliseconds are left as the calendar had them.
     */
    private void prepareTimestampAndPlay(int secondsOfDay) {
        Calendar calendar = getCalendarSelectedDay();

        int hours = secondsOfDay / 3600;
        int minutes = (secondsOfDay % 3600) / 60;
        int seconds = secondsOfDay % 60;

        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, seconds);

        onTimeSelect(calendar.getTimeInMillis(), ONE_HOUR);
    }

    /**
     * Used when speed row 0 is chosen: restarts normal playback at the remembered position and
     * re-highlights the alert.
     */
    private void playCurrentSelectorAlert() {
        onTimeSelect(currentStartAlertTimestamp, currentAlertDuration);
        setAdapterAlertIndex(currentAlertPosition);
        setDefaultPlaybackSpeedUI();
    }

    /**
     * Clears the push and event-source state, so the next events load does not auto-play an event.
     * Then it moves the calendar and ruler to today, reloads days and events, and plays live.
     */
    public void onLiveClicked() {
        isArchivePlay = false;
        fromPush = false;
        sourceStartThisActivity = "";
        setDefaultPlaybackSpeedUI();

        Calendar calendar = Calendar.getInstance(getCameraTimeZone());
        setCalendarViewDate(calendar);

        if (timeRuler != null)
            timeRuler.setCurrentCalendar(calendar);

        getAvailableDaysAndHoursWithRecord(getNowTime());
        playLiveUrl();
    }

    /**
     * Tells the adapter that every row was removed and then re-inserted, without changing its
     * data, so the list rebinds.
     */
    private void treadSafeClearAlertsList() {
        if (alertsAdapter != null) {
            alertsAdapter.notifyItemRangeRemoved(0, alertsAdapter.getItemCount());
            alertsAdapter.notifyItemRangeInserted(0, alertsAdapter.getItemCount());
        }
    }

    /**
     * Zeroes the position, which getCalendarSelectedDay and getEmptyAlertText read as "now".
     */
    private void setDefaultCurrentFields() {
        currentAlertPosition = 0;
        currentStartAlertTimestamp = 0;
        currentAlertDuration = 0;
    }

    /**
     * Resets the position before the request, so readers see "now" while it is pending. On success
     * it hides the archive controls, plays in whichever window is active when the callback runs,
     * remembers the URL per camera, and syncs the ruler to live. An error is only logged.
     */
    private void playLiveUrl() {
        isArchivePlay = false;
        setDefaultCurrentFields();

        if (alertsViewRv != null)
            alertsViewRv.smoothScrollToPosition(0);

        setVideoQuality();
        setDefaultPlaybackSpeedUI();
        hideCloudArchiveOverlayBlock();
        setCalendarViewDate(Calendar.getInstance(getCameraTimeZone()));

        showVideoProgressBar();

        SytatorRetrofitService.getInstance().getStreamUrl(devcode, new SytatorRetrofitService.SytatorServiceCallbacks.OnStreamUrl() {
            @Override
            public void onStreamUrlCallback(RestState state, String streamUrl) {
                switch (state) {
                    case ERROR:
                        Log.d("Play", "onStreamUrlCallback ERROR");
                        break;
                    case SUCCESS:
                        isArchivePlay = false;

                        hideArchivePlayControllers();
                        if (isFullHD) {
                            currentStreamURL = streamUrl;
                        } else {
                            // SD example: a URL ending in /stream becomes /stream_mobile.
                            currentStreamURL = streamUrl += "_mobile";
                        }
                        CameraActivity.this.play(currentStreamURL, isArchivePlay);
                        lastLiveUrlsMap.put(devcode, currentStreamURL);
                        currentStartAlertTimestamp = System.currentTimeMillis();
                        setTimeRulerDetails(true);
                        setTimeRulerTodayStatus();
                        break;
                }
            }
        });
    }

    /**
     * Sends the start and duration in whole seconds, truncating milliseconds. For example,
     * 1700000000123 ms becomes 1700000000 s, and a 3600000 ms window becomes 3600. isArchivePlay
     * becomes true only when the URL arrives.
     */
    private void playArchiveUrl() {
        showVideoProgressBar();

        int playbackStartTimeSec = (int) (currentStartAlertTimestamp / 1000);
        int playbackDurationSec = (int) (currentAlertDuration / 1000);

        SytatorRetrofitService.getInstance().getArchiveStreamUrl(devcode, playbackStartTimeSec, playbackDurationSec, new SytatorRetrofitService.SytatorServiceCallbacks.OnArchiveUrl() {
            @Override
            public void onArchiveUrlCallback(RestState state, String streamUrl) {
                switch (state) {
                    case ERROR:
                        Log.d("Play", "onArchiveUrlCallback ERROR");
                        break;
                    case SUCCESS:
                        CameraActivity.this.isArchivePlay = true;
                        showArchivePlayControllers();

                        currentStreamURL = streamUrl;
                        play(streamUrl, true);
                        setTimeRulerDetails(false);
                        break;
                }

            }
        });
    }

    /**
     * A null or empty URL gives a toast and plays nothing.
     */
    private void play(String url, boolean isArchivePlay) {
        if (url == null || url.isEmpty()) {
            Toast.makeText(this, "error: video link is empty", Toast.LENGTH_LONG).show();
            return;
        }

        switch (activePlayer) {
            case PLAYER_01:
                multiViewPlayers.get(PLAYER_01).playLink(url, isArchivePlay);
                break;
            case PLAYER_02:
                multiViewPlayers.get(PLAYER_02).playLink(url, isArchivePlay);
                break;
            case PLAYER_03:
                multiViewPlayers.get(PLAYER_03).playLink(url, isArchivePlay);
                break;
            case PLAYER_04:
                multiViewPlayers.get(PLAYER_04).playLink(url, isArchivePlay);
                break;
            case PLAYER_MAIN:
                playerView_Main.playLink(url, isArchivePlay);
                break;
        }
    }

    /**
     * The skip buttons appear only on the full-record tariff. The alert arrows depend on
     * hasAlerts.
     */
    private void showArchivePlayControllers() {
        showAlertsArrowsIfNeed();
        if (isFullRecordTariff()) {
            skipForwardBtn.setVisibility(View.VISIBLE);
            skipBackBtn.setVisibility(View.VISIBLE);
        }
        speedChangeBtn.setVisibility(View.VISIBLE);
        liveBtn.setVisibility(View.VISIBLE);
    }

    private void hideArchivePlayControllers() {
        nextBtn.setVisibility(View.GONE);
        prevBtn.setVisibility(View.GONE);
        skipForwardBtn.setVisibility(View.GONE);
        skipBackBtn.setVisibility(View.GONE);
        speedChangeBtn.setVisibility(View.GONE);
        liveBtn.setVisibility(View.GONE);
    }

    /**
     * With alerts, the arrows show and the skip buttons lose their extra margin. Without alerts,
     * the arrows hide and the skip buttons get a 12 dp gap.
     */
    private void showAlertsArrowsIfNeed() {
        if (nextBtn == null || prevBtn == null) return;

        if (hasAlerts) {
            nextBtn.setVisibility(View.VISIBLE);
            prevBtn.setVisibility(View.VISIBLE);
            setMarginsForSkipBtn(false);
        } else {
            nextBtn.setVisibility(View.GONE);
            prevBtn.setVisibility(View.GONE);
            setMarginsForSkipBtn(true);
        }
    }

    /**
     * True means no arrows, so a 12 dp gap is set. The gap is 12 times the display density,
     * truncated, for example 12 × 2.75 = 33 px.
     */
    private void setMarginsForSkipBtn(boolean hasAlerts) {
        if (skipForwardBtn == null || skipBackBtn == null) return;

        int dpValue = 12; // margin in dips
        float d = getResources().getDisplayMetrics().density;
        int margin = (int) (dpValue * d);

        if (hasAlerts) {
            ViewGroup.MarginLayoutParams forwardBtnLayoutParams = ((ViewGroup.MarginLayoutParams) skipForwardBtn.getLayoutParams());
            forwardBtnLayoutParams.setMarginStart(margin);
            skipForwardBtn.setLayoutParams(forwardBtnLayoutParams);
            ViewGroup.MarginLayoutParams backBtnLayoutParams = ((ViewGroup.MarginLayoutParams) skipBackBtn.getLayoutParams());
            backBtnLayoutParams.setMarginEnd(margin);
            skipBackBtn.setLayoutParams(backBtnLayoutParams);
        } else {
            ViewGroup.MarginLayoutParams forwardBtnLayoutParams = ((ViewGroup.MarginLayoutParams) skipForwardBtn.getLayoutParams());
            forwardBtnLayoutParams.setMarginStart(0);
            skipForwardBtn.setLayoutParams(forwardBtnLayoutParams);
            ViewGroup.MarginLayoutParams backBtnLayoutParams = ((ViewGroup.MarginLayoutParams) skipBackBtn.getLayoutParams());
            backBtnLayoutParams.setMarginEnd(0);
            skipBackBtn.setLayoutParams(backBtnLayoutParams);
        }
    }

    /**
     * Refreshes the record zones, then asks which hours of the day near millis have recordings.
     * The day is kept in the static currentActiveDay for removeNotActiveAlerts. On failure the
     * events load without hour filtering.
     */
    private void getAvailableDaysAndHoursWithRecord(final long millis) {
        setEnableRecordZones();

        ActiveDaysManager.Companion.getInstance().getAvailableDaysWithRecord(this.cameraInfo, millis, new ActiveDaysManager.OnGetActiveDayListener() {
            @Override
            public void onGetCurrentActiveDay(ActiveDaysManager.ActiveDay activeDay) {
                CameraActivity.currentActiveDay = activeDay;

                boolean isFirstActiveDay = ActiveDaysManager.Companion.getInstance().isFirstActiveDay(activeDay, cameraInfo);
                setActiveHoursOnTimeRuler(activeDay.getHours());

                // After a calendar pick, the 15:00 start chosen there is replaced by the day's
                // first active timestamp before events load.
                if (fromCalendar) {
                    // устанавливаем старт таймстэмп в первый активный час выбранного дня
                    currentStartAlertTimestamp = activeDay.getFirstActiveTimestamp(millis);
                    getAlertsListForSelectedDay(currentStartAlertTimestamp, isFirstActiveDay);
                    fromCalendar = false;
                } else {
                    currentStartAlertTimestamp = millis;
                    getAlertsListForSelectedDay(millis, isFirstActiveDay);
                }
            }

            @Override
            public void onFailed() {
                currentStartAlertTimestamp = millis;
                getAlertsListForSelectedDay(millis, false);
            }
        });
    }

    /**
     * Drops the call while a request is running. With an inactive tariff, it skips the server,
     * plays by the current mode and shows placeholder rows.
     */
    private void getAlertsListForSelectedDay(long millis, boolean isFirstActiveDay) {
        if (readyToRefreshAlerts) {
            readyToRefreshAlerts = false;
            showSkeleton();

            treadSafeClearAlertsList();

            if (!cameraInfo.isTariffActive()) {
                setEmptyAlertsAndPlay();
                readyToRefreshAlerts = true;
                hideSkeleton();
                return;
            }

            // hasAlerts and refreshUi are based on the unfiltered list, so they can report events
            // even when the hour filter removes all of them.
            EventsManager.getInstance().getAlertsForDayByOneCamera(this.cameraInfo, millis, new EventsManager.OnGetEventsListener() {
                @Override
                public void onGetEvents(List<Alert> alerts) {
                    readyToRefreshAlerts = true;
                    hideSkeleton();

                    if (alerts.isEmpty())
                        hasAlerts = false;
                    else
                        hasAlerts = true;

                    refreshUi();

                    // Utils.isToday takes seconds, hence the division by 1000.
                    boolean isToday = Utils.isToday(cameraInfo, millis / 1000);

                    if (isFirstActiveDay) {
                        List<Alert> resultAlertList = removeNotActiveAlerts(alerts, isToday);
                        refreshAlertsOnUI(resultAlertList);
                    } else {
                        refreshAlertsOnUI(alerts);
                    }

                    // A past day picked in the calendar plays its first alert, or the archive if
                    // it has none. Otherwise an event or push launch plays currentAlertPosition,
                    // which refreshAlertsOnUI has just recomputed from the loaded list.
                    if (!isToday && onClickToCalendarDate) {
                        if (hasAlerts) {
                            playSelectedAlert(0);
                        } else {
                            playArchiveUrl();
                        }
                        onClickToCalendarDate = false;
                    } else if (sourceStartThisActivity.equals("events") || fromPush) {
                        playSelectedAlert(currentAlertPosition);
                    }
                }

                @Override
                public void onGetCameras(List<CameraInfo> cameraInfoList) {

                }

                @Override
                public void onGetUnreadAlerts(int count) {

                }

                @Override
                public void onStopProcess() {
                    readyToRefreshAlerts = true;
                    hideSkeleton();
                }
            });
        }
    }

    /**
     * Plays in the current mode, then shows the empty state, which draws placeholder rows for an
     * inactive tariff.
     */
    private void setEmptyAlertsAndPlay() {
        if (isArchivePlay)
            playArchiveUrl();
        else
            playLiveUrl();

        refreshUi();
        List<Alert> emptyList = new ArrayList<>();
        hasAlerts = false;
        refreshAlertsOnUI(emptyList);
    }

    /**
     * Last day returned by ActiveDaysManager. It is static, so it outlives the activity instance.
     */
    private static ActiveDaysManager.ActiveDay currentActiveDay;

    /**
     * Removes alerts that start in hours without recordings. For example, with active hours [8, 9,
     * 10] and today, 11 is added as well, so every hour except 8 to 11 is filtered. An alert in
     * hour h is removed when its start is strictly between h:00:00.000 and h:59:59.000. The last
     * listed hour is taken as the latest.
     */
    private List<Alert> removeNotActiveAlerts(List<Alert> alerts, boolean isToday) {
        if (alerts.isEmpty()) return alerts;
        if (currentActiveDay == null || currentActiveDay.isDefault()) return alerts;

        if (!currentActiveDay.getHours().isEmpty()) {
            Set<Integer> fullHours = IntStream.range(0, 24).boxed().collect(Collectors.toSet());
            List<Integer> activeHours = new ArrayList<>(currentActiveDay.getHours());

            if (isToday) {
                // если это сегодняшний день, дописываем в список активных часов
                // еще один, следующий за последним
                int firstNotActiveHour = activeHours.get(activeHours.size() - 1) + 1;
                activeHours.add(firstNotActiveHour);
            }

            // вычисляем не активные часы путем их исключения из списка всех часов
            Set<Integer> hoursForRemoveAlertFilter = new HashSet<>(fullHours);
            activeHours.forEach(hoursForRemoveAlertFilter::remove);

            List<Alert> resultList = new ArrayList<>(alerts);
            Calendar cal = Calendar.getInstance(getCameraTimeZone());

            for (int hour : hoursForRemoveAlertFilter) {
                cal.set(Calendar.YEAR, currentActiveDay.getYear());
                // The active day's month is 1-based, while Calendar.MONTH is 0-based.
                cal.set(Calendar.MONTH, currentActiveDay.getMonth() - 1);
                cal.set(Calendar.DAY_OF_MONTH, currentActiveDay.getDay());
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                long from = cal.getTimeInMillis();
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                long to = cal.getTimeInMillis();

                for (Alert alert : alerts) {
                    if (alert.getStartTime() > from && alert.getStartTime() < to) {
                        resultList.remove(alert);
                    }
                }
            }

            return resultList;
        } else {
            return alerts;
        }
    }

    private void hideSkeleton() {
        if (skeletonScreen != null)
            skeletonScreen.hide();
    }

    private void showSkeleton() {
        if (skeletonScreen != null)
            skeletonScreen.show();
    }

    /**
     * Negative positions are ignored. Otherwise the ruler moves to the alert and the matching list
     * row is highlighted.
     */
    private void playSelectedAlert(int alertPosition) {
        if (alertPosition < 0) return;
        this.goToAlertOnTimeRuler(alertPosition);
        setAdapterAlertIndex(alertPosition);
    }

    /**
     * In grid mode, each grid player is toggled separately, and the button icon ends up reflecting
     * the last player in the list.
     */
    private void onPlayClicked() {
        if (activePlayer == PLAYER_MAIN) {
            if (playerView_Main.isPlaying()) {
                playerView_Main.pause();
                enablePlayBtn(true);
            } else {
                playerView_Main.play();
                enablePlayBtn(false);
            }
        } else {
            for (CustomPlayerView playerView : multiViewPlayers) {
                if (playerView.isPlaying()) {
                    playerView.pause();
                    enablePlayBtn(true);
                } else {
                    playerView.play();
                    enablePlayBtn(false);
                }
            }
        }
    }

    private void enablePlayBtn(boolean pauseState) {
        if (pauseState)
            playBtn.setImageDrawable(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_play_circle_white_64dp));
        else
            playBtn.setImageDrawable(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_pause_circle_white_24dp));
    }

    /**
     * From Android 10 on, it saves without asking, as hasStoragePermission does. Older versions
     * request write permission, and the second listener carries the explanatory message.
     */
    private void showPermissionDialogIfNeed(Alert alert) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveAlertVideo(alert);
            return;
        }

        PermissionListener permissionListener = new PermissionListener() {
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
        String permissionMessage = getString(R.string.enable_external_storage_text_long);
        PermissionListener dialogPermissionListener =
                CustomDeniedPermissionListener.Builder.withContext(this)
                        .withMessage(permissionMessage)
                        .build();
        Dexter.withContext(SYTATORApplication.getAppContext())
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new CompositePermissionListener(permissionListener, dialogPermissionListener))
                .check();
    }

    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            int res = getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageName());
            return (res == PackageManager.PERMISSION_GRANTED);
        }
        return true;
    }

    /**
     * Converts the alert's start and end to seconds. The detection time stays in milliseconds and
     * is used only for the file name.
     */
    private void saveAlertVideo(Alert alert) {
        MetricaManager.getInstance().sendEvent("Player.Event.Download");

        long startLong = alert.getStartTime() / 1000;
        long endLong = alert.getEndTime() / 1000;
        long detectTimeMillis = alert.getDetectTime();
        saveVideoByRange(startLong, endLong, detectTimeMillis);
    }

    /**
     * Builds an MP4 URL on the camera's storage domain from the devcode, start, duration and end,
     * in seconds. It queues the download into the public Downloads folder, with a file name of
     * camera name, detect label and date, over any network. Only the newest id is kept in
     * downloadID.
     */
    private void saveVideoByRange(long startLong, long endLong, long detectTimeMillis) {
        long duration = endLong - startLong;
        String videoURL = String.format(Locale.ENGLISH,
                "https://%s/api/v1/stream/%s/nvr/mp4/%d/%d/archive-%d-%d.mp4",
                cameraInfo.getStorageDomain(), cameraInfo.getDevcode(), startLong, duration, endLong, duration);

        Calendar calendar = Calendar.getInstance(getCameraTimeZone());
        calendar.setTimeInMillis(detectTimeMillis);
        Date date = calendar.getTime();

        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d-MMMM_HH-mm", Locale.getDefault());
        String detectDate = simpleDateFormat.format(date);
        String title = cameraInfo.getName() + getString(R.string.detect) + detectDate;

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(videoURL))
                .setTitle(getString(R.string.download_archive))
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title + ".mp4")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true);

        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        downloadID = dm.enqueue(request);

        Toast.makeText(SYTATORApplication.getAppContext(), getString(R.string.start_download), Toast.LENGTH_SHORT).show();
        MetricaManager.getInstance().sendEvent("Player.DownloadVideoByRangeOnDevice.Start");
    }

    /**
     * Loads the saved label for the camera. If devcode is empty, the previous label stays. Any
     * label other than "FHD" or "HD" counts as SD.
     */
    private void setVideoQuality() {
        if (devcode != null && !devcode.isEmpty())
            videoQuality = prefController.getVideoQuality(devcode);

        changeVideoQualityBtn.setText(videoQuality);

        if (!videoQuality.equals("FHD") && !videoQuality.equals("HD"))
            isFullHD = false;
        else isFullHD = true;
    }

    /**
     * Applies the saved per-camera level to the device music stream, or reads the current level
     * when there is no devcode. A level of 0 shows the muted icon.
     */
    private void setAudioStreamVolume() {
        if (devcode != null && !devcode.isEmpty())
            streamVolume = prefController.getAudioStreamVolume(devcode);
        else
            streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);
        setAudioEnableBtnState(streamVolume != 0);
    }

    private void setAudioEnableBtnState(boolean isStateEnable) {
        isAudioEnable = isStateEnable;

        if (muteBtn != null) {
            if (isStateEnable)
                muteBtn.setImageDrawable(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_speaker_on_grey));
            else
                muteBtn.setImageDrawable(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_speaker_off_grey));
        }

        if (playerView_Main != null)
            playerView_Main.setAudioEnableBtnState(isStateEnable);
    }

    /**
     * Runs before isAudioEnable is flipped. If audio is on, the stream goes to 0. If it is off,
     * the saved level is restored, or half the maximum when the saved level is 0; for example, a
     * maximum of 15 gives 7.
     */
    private void setCurrentVolume() {
        if (isAudioEnable) {
            lastStreamVolume = streamVolume = 0;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);
        } else {
            if (devcode != null && !devcode.isEmpty())
                lastStreamVolume = prefController.getAudioStreamVolume(devcode);
            else
                lastStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            if (lastStreamVolume == 0) {
                streamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
                lastStreamVolume = streamVolume;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);
            } else {
                streamVolume = lastStreamVolume;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);
            }
        }
    }

    /**
     * Saves the level read before the key is applied, so the stored value trails the key by one
     * step. At level 0 the icon switches immediately: volume up turns it on and volume down keeps
     * it off. The handler adjusts the stream itself and returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        lastStreamVolume = streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        saveVolumeState();

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (streamVolume == 0)
                    setAudioEnableBtnState(false);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                return false;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (streamVolume == 0)
                    setAudioEnableBtnState(true);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Skipped when there is no devcode.
     */
    private void saveVolumeState() {
        if (devcode != null && !devcode.isEmpty())
            prefController.setAudioStreamVolume(devcode, streamVolume);
    }

    /**
     * Returns a new Calendar in the camera zone at the playback position, or now when the position
     * is 0, so callers may change it.
     */
    private Calendar getCalendarSelectedDay() {
        Calendar calendar = Calendar.getInstance(getCameraTimeZone());

        if (currentStartAlertTimestamp > 0)
            calendar.setTimeInMillis(currentStartAlertTimestamp);

        return calendar;
    }

    /**
     * Both formatters use the camera zone, so the labels show the camera's weekday and day number.
     */
    private void setCalendarViewDate(Calendar calendar) {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat smtpDayLabel = new SimpleDateFormat("EEE", Locale.getDefault());
        @SuppressLint("SimpleDateFormat") SimpleDateFormat dayNumLabel = new SimpleDateFormat("dd", Locale.getDefault());
        smtpDayLabel.setTimeZone(getCameraTimeZone());
        dayNumLabel.setTimeZone(getCameraTimeZone());

        String dayOfWeek = smtpDayLabel.format(calendar.getTime());
        String dayNumber = dayNumLabel.format(calendar.getTime());
        calendarBtnDayWeek.setText(dayOfWeek);
        calendarBtnDayNumber.setText(dayNumber);
    }

    private void setTimeRulerPlaybackSpeed(int speed) {
        if (timeRuler != null) {
            timeRuler.setPlaybackSpeed(speed);
        }
    }

    private void setTimeRulerAlertsList(List<Alert> alertList) {
        if (timeRuler != null)
            timeRuler.setAlerts(alertList);
    }

    private void setTimeRulerSelectorTime(long currentTimeMillis) {
        if (timeRuler != null)
            timeRuler.setCurrentTime(currentTimeMillis);
    }

    /**
     * Moves the ruler's selector, then simulates a tap there, so the ruler's onTimeSend callback
     * starts playback.
     */
    private void performClickToThisPosition(long currentTimeMillis) {
        if (timeRuler != null) {
            timeRuler.setCurrentTime(currentTimeMillis);
            timeRuler.performClickToSelectedTime();
        }
    }

    private void setTimeRulerTimeZone(TimeZone camTimeZone) {
        if (timeRuler != null)
            timeRuler.setTimezone(camTimeZone);
    }

    private void setTimeRulerLive(boolean isOnline) {
        if (timeRuler != null)
            timeRuler.setOnline(isOnline);
    }

    private void goToAlertOnTimeRuler(int position) {
        if (timeRuler != null)
            timeRuler.gotoAlert(position);
    }

    /**
     * Needs a non-null stream type, since isFullRecordTariff calls equals on it.
     */
    private void setEnableRecordZones() {
        if (timeRuler != null && cameraInfo != null && cameraInfo.getStreamType() != null)
            timeRuler.enableRecordsZones(isFullRecordTariff());
    }

    /**
     * Stream type "1" marks the full-record tariff, which enables the skip buttons, record zones
     * and range download.
     */
    private boolean isFullRecordTariff() {
        return cameraInfo.getStreamType().equals("1");
    }

    private void setActiveHoursOnTimeRuler(List<Integer> activeHours) {
        if (timeRuler != null && activeHours != null)
            timeRuler.setHoursOfRecord(activeHours);
    }

    /**
     * Live puts the selector at now. Archive puts it at the playback position.
     */
    private void setTimeRulerDetails(boolean isOnline) {
        setTimeRulerLive(isOnline);
        setTimeRulerSelectorTime(isOnline ? getNowTime() : currentStartAlertTimestamp);
    }

    private void setTimeRulerTodayStatus() {
        boolean isToday = Utils.isToday(cameraInfo, currentStartAlertTimestamp / 1000);
        timeRuler.setTodayStatus(isToday);
    }

    /**
     * Skipped entirely in full screen, including the ruler's alerts. An empty list with an active
     * tariff shows the dated empty text. With an inactive tariff, the adapter gets placeholder
     * rows while the ruler gets the real list.
     */
    private void refreshAlertsOnUI(List<Alert> alerts) {
        if (isFullScreen) return;

        setCurrentAlertPosition(alerts);
        setTimeRulerAlertsList(alerts);

        if (alerts.isEmpty()) {
            if (cameraInfo.isTariffActive()) {
                alertsViewRv.setVisibility(View.GONE);
                alertsListEmpty.setVisibility(View.VISIBLE);
                alertsListEmpty.setText(getEmptyAlertText());
            } else {
                alertsListEmpty.setVisibility(View.GONE);

                List<Alert> fakeList = getFakeAlertList();
                alertsAdapter.setAlerts(fakeList);
            }
        } else {
            if (!isMicContainerShown) {
                alertsViewRv.setVisibility(View.VISIBLE);
                blockArchiveContainer.setVisibility(cameraInfo.isTariffActive() ? View.GONE : View.VISIBLE);
                alertsListEmpty.setVisibility(View.GONE);
            }

            List<Alert> fakeList = getFakeAlertList();

            if (alertsAdapter != null) {
                alertsAdapter.setAlerts(cameraInfo.isTariffActive() ? alerts : fakeList);
            }
        }
    }

    /**
     * The date is formatted with the device's default zone.
     */
    private String getEmptyAlertText() {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM", Locale.getDefault());
        Calendar calendar = Calendar.getInstance(getCameraTimeZone());

        if (currentStartAlertTimestamp > 0)
            calendar.setTimeInMillis(currentStartAlertTimestamp);

        Date date = calendar.getTime();
        return String.format(Locale.getDefault(), getString(R.string.empty_alerts_title_format), simpleDateFormat.format(date));
    }

    /**
     * Finds the alert whose rounded start equals the rounded playback position. The last match
     * wins, and with no match the old index stays. For example, when not from a push, starts
     * 1700000000500 and 1700000000900 both round to 1700000000 and match.
     */
    private void setCurrentAlertPosition(List<Alert> alertList) {
        int position = 0;

        for (Alert alert : alertList) {
            if (getRound(alert.getStartTime()) == getRound(currentStartAlertTimestamp)) {
                currentAlertPosition = position;
                if (position < 0) currentAlertPosition = 0;
            }

            position++;
        }
    }

    /**
     * Dividing by 1000 matches to the second. After a push launch, dividing by 1000000 widens the
     * match to blocks of 1000 seconds, about 16.7 minutes.
     */
    private long getRound(long timestamp) {
        long result;
        if (fromPush)
            result = timestamp / 1000000;
        else
            result = timestamp / 1000;
        return result;
    }

    /**
     * Twelve-hour time picker, filled from the playback position, or now when it is 0. Focusing a
     * field clears it. The ruler's click-by-time mode is on while the dialog is open and switched
     * off by OK, Cancel or dismissal.
     */
    private void showSelectedByTimeDialog() {
        long startMillis = currentStartAlertTimestamp <= 0
                ? Calendar.getInstance(getCameraTimeZone()).getTimeInMillis()
                : currentStartAlertTimestamp;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.BaseDialogStyle);
        View dialogView = View.inflate(this, R.layout.alert_dialog_time_picker, null);

        alertDialog.setView(dialogView);

        final EditText hourPicker = dialogView.findViewById(R.id.hour_picker);
        final EditText minutePicker = dialogView.findViewById(R.id.minute_picker);

        hourPicker.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hourPicker.getText().clear();
                    hourPicker.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.rounded_border_blue));
                    minutePicker.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.rounded_border_gray));
                }
            }
        });
        // Non-numeric text is ignored. A number above 12 is replaced with "12", which re-enters
        // this watcher and passes the check.
        hourPicker.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    int hour = Integer.parseInt(s.toString());
                    if (hour < 0 || hour > 12) {
                        hourPicker.getText().clear();
                        hourPicker.setText("12");
                    }
                } catch (NumberFormatException nfe) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        minutePicker.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    minutePicker.getText().clear();
                    minutePicker.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.rounded_border_blue));
                    hourPicker.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.rounded_border_gray));
                }
            }
        });
        // Same clamping for minutes: anything above 59 becomes "59".
        minutePicker.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    int minute = Integer.parseInt(s.toString());
                    if (minute < 0 || minute > 59) {
                        minutePicker.getText().clear();
                        minutePicker.setText("59");
                    }
                } catch (NumberFormatException nfe) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        final TextView amBtn = dialogView.findViewById(R.id.am_text);
        final TextView pmBtn = dialogView.findViewById(R.id.pm_text);

        final Calendar currentCal = Calendar.getInstance(getCameraTimeZone());
        currentCal.setTimeInMillis(startMillis);
        int initHour = currentCal.get(Calendar.HOUR);
        int initMinute = currentCal.get(Calendar.MINUTE);
        // A one-element array, so the anonymous click listeners can change a value captured as
        // final.
        final boolean[] isAM = {currentCal.get(Calendar.AM_PM) == Calendar.AM};

        amBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amBtn.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.rounded_5_purple_corner_up));
                amBtn.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.colorPrimary));
                pmBtn.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.color.transparent));
                pmBtn.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.dark_gray));
                isAM[0] = true;
            }
        });
        pmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pmBtn.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.rounded_5_purple_corner_down));
                pmBtn.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.colorPrimary));
                amBtn.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.color.transparent));
                amBtn.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.dark_gray));
                isAM[0] = false;
            }
        });

        final AlertDialog alertD = alertDialog.create();
        alertD.show();

        TextView cancelBtn = dialogView.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeRuler.enableClickByTime(false);
                alertD.dismiss();
            }
        });

        TextView okBtn = dialogView.findViewById(R.id.btn_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String hh = hourPicker.getText().toString();
                String mm = minutePicker.getText().toString();
                // The result is today in the camera zone at the entered time, not the day shown on
                // the ruler.
                currentStartAlertTimestamp = getCurrentTimeInMillis(hh, mm, isAM[0]);
                performClickToThisPosition(currentStartAlertTimestamp);
                timeRuler.enableClickByTime(false);
                alertD.dismiss();
            }
        });
        alertD.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                timeRuler.enableClickByTime(false);
                dialog.dismiss();
            }
        });

        // Calendar.HOUR is 0 to 11, so midnight and noon show as 12.
        initHour = initHour == 0 ? 12 : initHour;

        String resultHourText = String.format(Locale.US, "%02d", initHour);
        String resultMinuteText = String.format(Locale.US, "%02d", initMinute);

        hourPicker.setText(resultHourText);
        minutePicker.setText(resultMinuteText);

        // Clicking the button also applies its highlighted style.
        if (isAM[0])
            amBtn.performClick();
        else
            pmBtn.performClick();

        timeRuler.enableClickByTime(true);
        MetricaManager.getInstance().sendEvent("Player.ShowSelectedByTimeDialog");
    }

    /**
     * A parse failure leaves 0 for the field that failed and any after it. Values are clamped to
     * 12 and 59, then converted to 24-hour time. For example, 3 PM gives 15, 12 PM stays 12, and
     * 12 AM gives 0.
     */
    private long getCurrentTimeInMillis(String hh, String mm, boolean isAM) {
        int hour = 0;
        int minute = 0;
        try {
            hour = Integer.parseInt(hh);
            minute = Integer.parseInt(mm);
        } catch (Exception e) {
            Log.e("CameraActivity", "Error getCurrentTimeInMillis", e);
        }

        if (hour > 12) hour = 12;
        if (minute > 59) minute = 59;

        if (!isAM && hour != 12)
            hour += 12;
        else if (isAM && hour == 12)
            hour = 0;

        Calendar resultCal = Calendar.getInstance(getCameraTimeZone());
        resultCal.set(Calendar.HOUR_OF_DAY, hour);
        resultCal.set(Calendar.MINUTE, minute);
        resultCal.set(Calendar.SECOND, 0);
        resultCal.set(Calendar.MILLISECOND, 0);

        return resultCal.getTimeInMillis();
    }

    /**
     * Five placeholder alerts, each ending one hour before the previous one: [T-30 min, T], [T-90
     * min, T-60 min], and so on. Their values are milliseconds multiplied by 1000000. In
     * refreshAlertsOnUI they go only to the adapter.
     */
    private List<Alert> getFakeAlertList() {
        List<Alert> fakeList = new ArrayList<>();
        long startTimestamp = Calendar.getInstance(getCameraTimeZone()).getTimeInMillis();

        for (int i = 0; i < 5; i++) {
            // half-hour interval ending at the current mark
            long startSeconds = (startTimestamp - 1800000) * 1000000;
            long endSeconds = startTimestamp * 1000000;

            startTimestamp -= 3600000;

            Alert alert = new Alert(devcode, cameraInfo.getName(), startSeconds, startSeconds, endSeconds, false);
            alert.setFakeMode();
            alert.setWho(getString(R.string.motion));
            alert.setWhoTag(EventType.MOTION.getDbValue());
            fakeList.add(alert);
        }

        return fakeList;
    }

    /**
     * Flags the players first. Android 11 and later use WindowInsetsController, older versions use
     * system UI flags. Leaving full screen restores the panels, hides player controls and reopens
     * the archive block if it was shown. Afterwards the mic panel closes and events reload, since
     * refreshAlertsOnUI skips updates while in full screen.
     */
    private void setForceFullScreen() {
        setFullScreenFlagOnPlayers();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();

            if (isFullScreen) {
                if (controller != null) {
                    controller.hide(WindowInsets.Type.systemBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
                hideControlsPanel();
                setPlayerViewFullScreen();
                hideUserCamerasList();
            } else {
                if (controller != null) {
                    controller.show(WindowInsets.Type.systemBars());
                }
                showControlsPanel();
                setPlayerViewNormal();
                hidePlayerControl();

                if (isBlockBlurShowed)
                    showCloudArchiveOverlayBlock();

                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            }
        } else {
            View decorView = getWindow().getDecorView();

            int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;

            if (isFullScreen) {
                hideControlsPanel();
                setPlayerViewFullScreen();
                hideUserCamerasList();
                uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            } else {
                showControlsPanel();
                setPlayerViewNormal();
                hidePlayerControl();

                if (isBlockBlurShowed)
                    showCloudArchiveOverlayBlock();
            }

            decorView.setSystemUiVisibility(uiOptions);
        }

        if (isMicContainerShown) {
            hideMicContainer();
        }

        getAvailableDaysAndHoursWithRecord(isArchivePlay ? currentStartAlertTimestamp : getNowTime());
        setCalendarViewDate(getCalendarSelectedDay());
    }

    /**
     * Does nothing unless every panel view exists. The ruler itself is not hidden here, but
     * showControlsPanel makes it visible again.
     */
    private void hideControlsPanel() {
        if (toolBarContainer == null ||
                headerContainer == null ||
                bottomListAlertsContainer == null ||
                timeRuler == null ||
                controlsContainer == null) {
            return;
        }

        toolBarContainer.setVisibility(View.GONE);
        headerContainer.setVisibility(View.GONE);
        controlsContainer.setVisibility(View.GONE);
        bottomListAlertsContainer.setVisibility(View.GONE);
    }

    private void showControlsPanel() {
        if (toolBarContainer == null ||
                headerContainer == null ||
                bottomListAlertsContainer == null ||
                timeRuler == null ||
                controlsContainer == null) {
            return;
        }

        toolBarContainer.setVisibility(View.VISIBLE);
        headerContainer.setVisibility(View.VISIBLE);
        controlsContainer.setVisibility(View.VISIBLE);
        timeRuler.setVisibility(View.VISIBLE);
        bottomListAlertsContainer.setVisibility(View.VISIBLE);
        if (isMultiViewShow && !hasAlerts) {
            alertsListEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The main player gets WRAP_CONTENT width and MATCH_PARENT height with all controls. In grid
     * mode the grid container fills the screen.
     */
    private void setPlayerViewFullScreen() {
        if (activePlayer == PLAYER_MAIN) {
            final FrameLayout.LayoutParams playerViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            playerView_Main.setLayoutParams(playerViewParams);
            playerView_Main.showAllControls();
            hideMultiView();
        } else {
            final FrameLayout.LayoutParams playerViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            multiViewPlayersContainer.setLayoutParams(playerViewParams);
        }
    }

    /**
     * Reapplies the cloned constraint set with a 16:9 ratio and 30 percent of the parent's height,
     * for the main player or the grid container.
     */
    private void setPlayerViewNormal() {
        if (activePlayer == PLAYER_MAIN) {
            mainConstraintSet.setDimensionRatio(playerView_Main.getId(), "16:9");
            mainConstraintSet.constrainPercentHeight(playerView_Main.getId(), 0.3f);
            mainConstraintSet.applyTo(cameraMainConstraintLayout);
            hideMultiView();
        } else {
            mainConstraintSet.setDimensionRatio(multiViewPlayersContainer.getId(), "16:9");
            mainConstraintSet.constrainPercentHeight(multiViewPlayersContainer.getId(), 0.3f);
            mainConstraintSet.applyTo(cameraMainConstraintLayout);
        }
    }

    /**
     * Bias 0 pins the controls to the top. The camera sheet height is measured again, because the
     * list container may have resized.
     */
    private void controlsGoUp() {
        final ConstraintLayout.LayoutParams controlsParams = (ConstraintLayout.LayoutParams) controlsContainer.getLayoutParams();
        controlsParams.verticalBias = 0;
        controlsContainer.setLayoutParams(controlsParams);
        setMultiViewCamerasSheetLimitHeight();
    }

    /**
     * Bias 0.1 lowers the controls a little.
     */
    private void controlsGoDown() {
        final ConstraintLayout.LayoutParams controlsParams = (ConstraintLayout.LayoutParams) controlsContainer.getLayoutParams();
        controlsParams.verticalBias = 0.1f;
        controlsContainer.setLayoutParams(controlsParams);
    }

    /**
     * Layout param failures are logged instead of thrown.
     */
    private void setVideoViewRectangle() {
        try {
            if (isMultiViewShow) {
                ConstraintLayout.LayoutParams simpleConstraintParams = (ConstraintLayout.LayoutParams) multiViewPlayersContainer.getLayoutParams();
                simpleConstraintParams.dimensionRatio = "16:9";
                multiViewPlayersContainer.setLayoutParams(simpleConstraintParams);
            } else {
                ConstraintLayout.LayoutParams simpleConstraintParams = (ConstraintLayout.LayoutParams) playerView_Main.getLayoutParams();
                simpleConstraintParams.dimensionRatio = "16:9";
                playerView_Main.setLayoutParams(simpleConstraintParams);
            }
        } catch (Exception e) {
            Log.e("CameraActivity", "Error setVideoViewRectangle", e);
        }
    }

    private void setFullScreenFlagOnPlayers() {
        for (CustomPlayerView playerView : multiViewPlayers)
            playerView.setFullScreenFlag(isFullScreen);
        playerView_Main.setFullScreenFlag(isFullScreen);
    }

    private void hidePlayerControl() {
        for (CustomPlayerView playerView : multiViewPlayers)
            playerView.hideAllControls();
        playerView_Main.hideAllControls();
    }

    /**
     * Marks the days with recordings, limits selection to the first through last active day, and
     * preselects the last. A future day only closes the dialog. An inactive day shows a toast. An
     * active day switches to archive at that day's start plus 15 hours, one hour long, and
     * reloads; fromCalendar then moves the start to the first active hour.
     */
    private void showCalendar() {
        MetricaManager.getInstance().sendEvent("Player.Calendar");

        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.CalendarDialogStyle);
        final View dialogView = getLayoutInflater().inflate(R.layout.alert_dialog_calendar, (ViewGroup) findViewById(R.id.alert_dialog_calendar));
        dialog.setView(dialogView);

        MaterialCalendarView calendarView = dialogView.findViewById(R.id.camera_view_calendar);

        calendarView.setTitleFormatter(new MonthArrayTitleFormatter(getResources().getTextArray(R.array.calendar_months)));
        calendarView.addDecorator(new CalendarDaysDecorator(this, ActiveDaysManager.Companion.getInstance().getActiveDays(cameraInfo)));
        calendarView.setDateSelected(ActiveDaysManager.Companion.getInstance().getLastActiveCalendarDay(cameraInfo), true);
        calendarView.newState().setMinimumDate(ActiveDaysManager.Companion.getInstance().getFirstActiveCalendarDay(cameraInfo))
                .setMaximumDate(ActiveDaysManager.Companion.getInstance().getLastActiveCalendarDay(cameraInfo)).commit();

        final AlertDialog alertDialog = dialog.show();

        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                int year = date.getYear();
                // The calendar library's month is 0-based, as Calendar.MONTH.
                int month = date.getMonth();
                int day = date.getDay();

                final Calendar currentCal = Calendar.getInstance(getCameraTimeZone());
                Date currentDate = currentCal.getTime();

                currentCal.set(Calendar.YEAR, year);
                currentCal.set(Calendar.MONTH, month);
                currentCal.set(Calendar.DAY_OF_MONTH, day);
                currentCal.set(Calendar.HOUR_OF_DAY, 0);
                currentCal.set(Calendar.MINUTE, 0);
                currentCal.set(Calendar.SECOND, 0);
                currentCal.set(Calendar.MILLISECOND, 0);
                Date selectedCalendarDate = currentCal.getTime();

                if (timeRuler != null)
                    timeRuler.setCurrentCalendar(currentCal);

                long selectedTimestamp = currentCal.getTimeInMillis();
                // The selected day is set to midnight, so picking today is not counted as a future
                // day.
                boolean isForwardDay = selectedCalendarDate.after(currentDate);
                boolean isSelectedDayActive = ActiveDaysManager.Companion.getInstance().isSelectDayAvailable(cameraInfo, date);

                if (isForwardDay) {
                    alertDialog.dismiss();
                } else if (isSelectedDayActive) {
                    onClickToCalendarDate = true;
                    fromCalendar = true;
                    setCalendarViewDate(currentCal);

                    currentStartAlertTimestamp = selectedTimestamp + 15 * ONE_HOUR; // 15:00
                    currentAlertDuration = ONE_HOUR;
                    setTimeRulerTodayStatus();
                    isArchivePlay = true;
                    getAvailableDaysAndHoursWithRecord(currentStartAlertTimestamp);

                    alertDialog.dismiss();
                } else {
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.archive_not_available, Toast.LENGTH_LONG).show();
                    alertDialog.dismiss();
                }

                hideMicContainer();
            }
        });
    }

    /**
     * Registers the result listener before showing the picker. A listener for the same key
     * replaces the previous one. The start and end arrive in milliseconds and are passed as
     * seconds, with the start's milliseconds used for the file name.
     */
    private void showDownloadVideoByRangeDialog() {
        long startMillis = currentStartAlertTimestamp <= 0
                ? Calendar.getInstance(getCameraTimeZone()).getTimeInMillis()
                : currentStartAlertTimestamp;

        getSupportFragmentManager().setFragmentResultListener("result_key_range", this, (requestKey, result) -> {
            WheelsData startData = result.getParcelable("key_start_data");
            WheelsData endData = result.getParcelable("key_end_data");

            if (startData != null && endData != null) {
                saveVideoByRange(startData.getTimestamp() / 1000, endData.getTimestamp() / 1000, startData.getTimestamp());
            }
        });

        DateTimePickerDialog.newInstance(this.cameraInfo, startMillis).show(getSupportFragmentManager(), "DateTimePickerDialog");
        MetricaManager.getInstance().sendEvent("Player.ShowDownloadVideoByRangeDialog");
    }

    /**
     * Refused during archive playback. Otherwise the ruler and list are swapped for the talk
     * panel, and the mic icon turns yellow.
     */
    private void showMicContainer() {
        if (isArchivePlay) {
            Toast.makeText(SYTATORApplication.getAppContext(), R.string.turn_online_for_mic, Toast.LENGTH_LONG).show();
            return;
        }

        if (!cameraInfo.isTariffActive()) {
            blockArchiveContainer.setVisibility(View.GONE);
        }

        MetricaManager.getInstance().sendEvent("Player.Mic");
        if (twoWayMicContainer != null) {
            timeRuler.setVisibility(View.GONE);
            alertsViewRv.setVisibility(View.GONE);
            alertsListEmpty.setVisibility(View.GONE);
            twoWayMicContainer.setVisibility(View.VISIBLE);
            isMicContainerShown = true;
        }
        if (micBtn != null)
            micBtn.setColorFilter(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.main_yellow), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Restores the ruler, and either the list or the empty text depending on hasAlerts. With an
     * inactive tariff, the block and list are shown again.
     */
    private void hideMicContainer() {
        if (twoWayMicContainer != null) {
            timeRuler.setVisibility(View.VISIBLE);
            alertsViewRv.setVisibility(hasAlerts ? View.VISIBLE : View.GONE);
            alertsListEmpty.setVisibility(hasAlerts ? View.GONE : View.VISIBLE);
            twoWayMicContainer.setVisibility(View.GONE);
            isMicContainerShown = false;
        }
        if (micBtn != null)
            micBtn.setColorFilter(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.ultra_light_gray), PorterDuff.Mode.SRC_IN);

        if (!cameraInfo.isTariffActive()) {
            blockArchiveContainer.setVisibility(View.VISIBLE);
            alertsViewRv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ruler indices count from the opposite end to list rows. For example, with 10 rows, ruler
     * index 0 selects and scrolls to row 9. Out-of-range positions are ignored.
     */
    private void setAdapterAlertIndex(int position) {
        if (alertsAdapter != null && position >= 0 && position < alertsAdapter.getItemCount()) {
            final int reversePosition = alertsAdapter.getItemCount() - 1 - position;
            alertsAdapter.selectedItem(reversePosition);
            smoothScrollToPosition(reversePosition);
        }
    }

    /**
     * Scale picker, scrolled to the current row and sized to half the screen height; a 2400 px
     * screen gives 1200 px.
     */
    private void showChangeTimeRulerScaleResolutionDialog() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.ChangeTimeRulerScaleDialogStyle);
        final View dialogView = getLayoutInflater()
                .inflate(R.layout.view_change_time_ruler_scale, (ViewGroup) findViewById(R.id.view_change_time_ruler_scale));
        dialog.setView(dialogView);

        RecyclerView changeSpeedRv = dialogView.findViewById(R.id.change_time_ruler_scale_list_rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        changeSpeedRv.setLayoutManager(layoutManager);
        layoutManager.scrollToPosition(timeRulerScaleResolutionAdapterPosition);
        changeSpeedRv.addItemDecoration(new DividerItemDecoration(changeSpeedRv.getContext(), layoutManager.getOrientation()));
        changeSpeedRv.setAdapter(timeRulerScaleAdapter);

        changeTimeRulerScaleResolutionDialog = dialog.show();

        int height = getResources().getDisplayMetrics().heightPixels;

        Objects.requireNonNull(changeTimeRulerScaleResolutionDialog.getWindow()).setLayout(RelativeLayout.LayoutParams.WRAP_CONTENT, height / 2);
    }

    /**
     * Speed picker, scrolled to the current speed row and sized to half the screen height.
     */
    private void showPlaybackSpeedDialog() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.VideoSpeedDialogStyle);
        final View dialogView = getLayoutInflater()
                .inflate(R.layout.view_change_video_speed, (ViewGroup) findViewById(R.id.view_change_video_speed));
        dialog.setView(dialogView);

        RecyclerView changeSpeedRv = dialogView.findViewById(R.id.video_speed_list_rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        changeSpeedRv.setLayoutManager(layoutManager);
        layoutManager.scrollToPosition(videoSpeedAdapterPosition);
        changeSpeedRv.addItemDecoration(new DividerItemDecoration(changeSpeedRv.getContext(), layoutManager.getOrientation()));
        changeSpeedRv.setAdapter(speedAdapter);

        changeVideoSpeedDialog = dialog.show();

        int height = getResources().getDisplayMetrics().heightPixels;

        Objects.requireNonNull(changeVideoSpeedDialog.getWindow()).setLayout(RelativeLayout.LayoutParams.WRAP_CONTENT, height / 2);
    }

    /**
     * Resets the speed fields, the adapter row, the button label and the ruler to 1x. Later ruler
     * selections then use normal archive playback.
     */
    private void setDefaultPlaybackSpeedUI() {
        playbackSpeed = 1;
        videoSpeedAdapterPosition = 0;
        speedAdapter.setDefaultSelectItem();
        speedChangeBtn.setText(R.string.default_playback_speed);
        setTimeRulerPlaybackSpeed(1);
        isSpeedUrlPlay = false;
    }

    private void onMuteClick() {
        MetricaManager.getInstance().sendEvent("Player.Mute");

        setCurrentVolume();
        setAudioEnableBtnState(!isAudioEnable);
        saveVolumeState();
    }

    /**
     * Tells the ruler whether it is laid out for full screen, and that this is alert navigation
     * rather than a timestamp skip, then moves it to the next alert section.
     */
    private void playNext() {
        if (timeRuler != null) {
            timeRuler.setHorizontalMode(isFullScreen);
            timeRuler.setPlayForTimestamp(false);
            timeRuler.setSkips(false);
            timeRuler.playNextAlertSection();
        }
        setDefaultPlaybackSpeedUI();
    }

    private void playPrev() {
        if (timeRuler != null) {
            timeRuler.setHorizontalMode(isFullScreen);
            timeRuler.setPlayForTimestamp(false);
            timeRuler.setSkips(false);
            timeRuler.playPrevAlertSection();
        }
        setDefaultPlaybackSpeedUI();
    }

    /**
     * Plays the speed stream in the active window as an archive, and tells the ruler how fast to
     * advance.
     */
    private void playSpeedUrl() {
        String speedUrl = getSpeedURL();
        if (!speedUrl.isEmpty()) {
            showVideoProgressBar();

            isSpeedUrlPlay = true;
            CameraActivity.this.play(speedUrl, true);
            setTimeRulerPlaybackSpeed(playbackSpeed);
        }
    }

    /**
     * HLS playlist on the camera's storage domain, built from the speed, devcode, start and
     * duration, both in seconds.
     */
    private String getSpeedURL() {
        return String.format(Locale.getDefault(),
                "https://%s/nvr/hlsrew/%d/%s/%d/%d/index.m3u8",
                cameraInfo.getStorageDomain(),
                playbackSpeed,
                devcode,
                currentStartAlertTimestamp / 1000,
                currentAlertDuration / 1000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.camera_menu, menu);

        final MenuItem menuItem = menu.findItem(R.id.action_settings);
        // Opens the settings screen, then stops all players. Returning false lets normal menu
        // handling continue.
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showCameraSettings();
                stopAllPlayers();
                return false;
            }
        });

        return true;
    }

    private void showCameraSettings() {
        MetricaManager.getInstance().sendEvent("Player.Cam.Settings");
        Intent settingsIntent = new Intent(this, CameraSettingsActivity.class);
        settingsIntent.putExtra("camera_info", cameraInfo);
        startActivity(settingsIntent);
    }

    /**
     * Shows a progress dialog, then sends {"attention_list": {devcode: [[detectTime, endTime],
     * ...]}}. On success the alert is removed from the local database by UUID and from the list on
     * the main looper. On error a toast is shown. The dialog closes in both cases.
     */
    private void sendRequestToDelete(final HashMap<String, ArrayList<Alert>> eventsMap, final Alert alert) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.BaseDialogStyle);
        View dialogView = View.inflate(this, R.layout.delete_event_alert_view, null);
        dialog.setCustomTitle(dialogView);
        final AlertDialog alertD = dialog.create();
        alertD.show();

        final MobileRetrofitService.OnMobileRestHandler.OnStringCallback callback = (state, msg) -> {
            alertD.dismiss();
            switch (state) {
                case SUCCESS:
                    Db.getAlertsDB().beginTransaction().removeAlertByUUID(alert.getUuid()).commit();
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(()-> {
                        alertsAdapter.removeItem(alert);
                        Toast.makeText(SYTATORApplication.getAppContext(), R.string.alert_delete, Toast.LENGTH_SHORT).show();
                    });
                    break;
                case ERROR:
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.alert_not_delete, Toast.LENGTH_SHORT).show();
                    break;
            }
        };

        JsonObject alertsBodyObject = new JsonObject();
        for (Map.Entry<String, ArrayList<Alert>> tnpAlerts : eventsMap.entrySet()) {
            JsonArray timestampsArray = new JsonArray();
            for (Alert tmpAlert : tnpAlerts.getValue()) {
                JsonArray arrayItem = new JsonArray();
                arrayItem.add(tmpAlert.getDetectTime());
                arrayItem.add(tmpAlert.getEndTime());
                timestampsArray.add(arrayItem);
            }

            alertsBodyObject.add(tnpAlerts.getKey(), timestampsArray);
        }
        JsonObject requestBodyObject = new JsonObject();
        requestBodyObject.add("attention_list", alertsBodyObject);

        Log.e("DeleteAlert", requestBodyObject.toString());
        MobileRetrofitService.getInstance().deleteEventFromCamera(requestBodyObject.toString(), callback);
    }

    /**
     * Opens the tariff web page for this camera and finishes this screen.
     */
    private void onEnableCloudArchive() {
        MetricaManager.getInstance().sendEvent("Player.InactiveTariff.Tap");

        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("TITLE_KEY", getString(R.string.connected_tariff_text));
        String url = String.format(Locale.getDefault(), "https://payments.example/page_payment?devcode=%s", devcode);
        intent.putExtra("LINK_KEY", url);
        startActivity(intent);
        finish();
    }

    /**
     * Records that the block is shown, so leaving full screen can show it again. The blur and
     * caption go only on the active player.
     */
    private void showCloudArchiveOverlayBlock() {
        MetricaManager.getInstance().sendEvent("Player.InactiveTariff.Mask");
        isBlockBlurShowed = true;
        cloudArchiveBtn.setVisibility(View.GONE);
        archiveBlockOverlay.setVisibility(View.VISIBLE);
        archiveBlockFloatBtn.setVisibility(View.VISIBLE);

        switch (activePlayer) {
            case PLAYER_01:
                multiViewPlayers.get(PLAYER_01).showBlur(cameraInfo);
                cloudArchiveBlockStickAndText_01.setVisibility(View.VISIBLE);
                break;
            case PLAYER_02:
                multiViewPlayers.get(PLAYER_02).showBlur(cameraInfo);
                cloudArchiveBlockStickAndText_02.setVisibility(View.VISIBLE);
                break;
            case PLAYER_03:
                multiViewPlayers.get(PLAYER_03).showBlur(cameraInfo);
                cloudArchiveBlockStickAndText_03.setVisibility(View.VISIBLE);
                break;
            case PLAYER_04:
                multiViewPlayers.get(PLAYER_04).showBlur(cameraInfo);
                cloudArchiveBlockStickAndText_04.setVisibility(View.VISIBLE);
                break;
            case PLAYER_MAIN:
                playerView_Main.showBlur(cameraInfo);
                cloudArchiveBlockStickAndText_main.setVisibility(View.VISIBLE);
                break;
        }

    }

    /**
     * The connect button is shown again only for an inactive tariff. The blur and captions are
     * cleared on all five players.
     */
    private void hideCloudArchiveOverlayBlock() {
        isBlockBlurShowed = false;
        if (!cameraInfo.isTariffActive()) {
            cloudArchiveBtn.setVisibility(View.VISIBLE);
        }
        archiveBlockFloatBtn.setVisibility(View.GONE);
        archiveBlockOverlay.setVisibility(View.GONE);
        for (CustomPlayerView playerView : multiViewPlayers) {
            playerView.hideBlur();
        }
        playerView_Main.hideBlur();
        cloudArchiveBlockStickAndText_01.setVisibility(View.INVISIBLE);
        cloudArchiveBlockStickAndText_02.setVisibility(View.INVISIBLE);
        cloudArchiveBlockStickAndText_03.setVisibility(View.INVISIBLE);
        cloudArchiveBlockStickAndText_04.setVisibility(View.INVISIBLE);
        cloudArchiveBlockStickAndText_main.setVisibility(View.INVISIBLE);
    }

    /**
     * Epoch milliseconds do not depend on the Calendar's zone, so this equals the current system
     * time; the zone matters only for field-based calculations elsewhere.
     */
    private long getNowTime() {
        return Calendar.getInstance(getCameraTimeZone()).getTimeInMillis();
    }

    private TimeZone getCameraTimeZone() {
        return Utils.getCameraTimeZone(cameraInfo);
    }

    /**
     * Landscape enters full screen and any other orientation leaves it. setForceFullScreen reads
     * isFullScreen, so the flag is set first.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                isFullScreen = true;
                setForceFullScreen();
                break;
            default:
                isFullScreen = false;
                setForceFullScreen();
                break;
        }
    }

    /**
     * Players resume unless the screen is still waiting to auto-play an event from a push or the
     * events list. Installment popups are checked only outside grid mode.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumeVideoZoomViews();

        if (!fromPush && !sourceStartThisActivity.equals("events"))
            resumePlayers();

        if (!isMultiViewShow) {
            switchInstallmentsPopups();
        }
    }

    private void showVideoProgressBar() {
        switch (activePlayer) {
            case PLAYER_01:
                multiViewPlayers.get(PLAYER_01).showVideoProgressBar();
                break;
            case PLAYER_02:
                multiViewPlayers.get(PLAYER_02).showVideoProgressBar();
                break;
            case PLAYER_03:
                multiViewPlayers.get(PLAYER_03).showVideoProgressBar();
                break;
            case PLAYER_04:
                multiViewPlayers.get(PLAYER_04).showVideoProgressBar();
                break;
            case PLAYER_MAIN:
                playerView_Main.showVideoProgressBar();
                break;
        }
    }

    private void hideVideoProgressBar() {
        for (CustomPlayerView playerView : multiViewPlayers)
            playerView.hideVideoProgressBar();
        playerView_Main.hideVideoProgressBar();
    }

    private void resumeVideoZoomViews() {
        for (CustomPlayerView playerView : multiViewPlayers)
            playerView.resumeZoomView();
        playerView_Main.resumeZoomView();
    }

    private void resumePlayers() {
        switch (activePlayer) {
            case PLAYER_01:
                multiViewPlayers.get(PLAYER_01).resumePlayer(cameraInfo);
                break;
            case PLAYER_02:
                multiViewPlayers.get(PLAYER_02).resumePlayer(cameraInfo);
                break;
            case PLAYER_03:
                multiViewPlayers.get(PLAYER_03).resumePlayer(cameraInfo);
                break;
            case PLAYER_04:
                multiViewPlayers.get(PLAYER_04).resumePlayer(cameraInfo);
                break;
            case PLAYER_MAIN:
                playerView_Main.resumePlayer(cameraInfo);
                break;
        }

        resumeLastAddedPlayersIfNeed();
    }

    /**
     * For each mapped grid window that is not active and not playing, replays the last live URL
     * recorded for its camera. Windows without a recorded URL stay idle.
     */
    private void resumeLastAddedPlayersIfNeed() {
        for (Map.Entry<Integer, CameraInfo> entry : multiViewCamerasMap.entrySet()) {
            Integer windowKey = entry.getKey();

            if (windowKey == activePlayer) continue;

            CameraInfo camInfo = entry.getValue();

            if (windowKey == PLAYER_01 && !multiViewPlayers.get(PLAYER_01).isPlaying()) {
                String lastUrl = lastLiveUrlsMap.get(camInfo.getDevcode());
                if (lastUrl != null && !lastUrl.isEmpty()) {
                    multiViewPlayers.get(PLAYER_01).showVideoProgressBar();
                    multiViewPlayers.get(PLAYER_01).playLink(lastUrl, false);
                }
            }

            if (windowKey == PLAYER_02 && !multiViewPlayers.get(PLAYER_02).isPlaying()) {
                String lastUrl = lastLiveUrlsMap.get(camInfo.getDevcode());
                if (lastUrl != null && !lastUrl.isEmpty()) {
                    multiViewPlayers.get(PLAYER_02).showVideoProgressBar();
                    multiViewPlayers.get(PLAYER_02).playLink(lastUrl, false);
                }
            }

            if (windowKey == PLAYER_03 && !multiViewPlayers.get(PLAYER_03).isPlaying()) {
                String lastUrl = lastLiveUrlsMap.get(camInfo.getDevcode());
                if (lastUrl != null && !lastUrl.isEmpty()) {
                    multiViewPlayers.get(PLAYER_03).showVideoProgressBar();
                    multiViewPlayers.get(PLAYER_03).playLink(lastUrl, false);
                }
            }

            if (windowKey == PLAYER_04 && !multiViewPlayers.get(PLAYER_04).isPlaying()) {
                String lastUrl = lastLiveUrlsMap.get(camInfo.getDevcode());
                if (lastUrl != null && !lastUrl.isEmpty()) {
                    multiViewPlayers.get(PLAYER_04).showVideoProgressBar();
                    multiViewPlayers.get(PLAYER_04).playLink(lastUrl, false);
                }
            }
        }
    }

    /**
     * Stops any talk session, pauses all players and zoom views, and saves the volume.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (isAudioRecorded)
            stopAudioRecordingSafe();

        pauseVideoPlayers();
        pauseVideoZoomViews();
        saveVolumeState();
    }

    private void pauseVideoPlayers() {
        for (CustomPlayerView playerView : multiViewPlayers)
            playerView.pause();
        playerView_Main.pause();
    }

    private void pauseVideoZoomViews() {
        for (CustomPlayerView playerView : multiViewPlayers)
            playerView.pauseZoomView();
        playerView_Main.pauseZoomView();
    }

    /**
     * A launch from a push returns to a fresh main screen in a cleared task instead of just
     * finishing.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        stopAllPlayers();
        if (backFromPush)
            goToMainActivity();
        else
            finish();
    }

    private void goToMainActivity() {
        final Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainIntent);
        finish();
    }

    /**
     * Unregisters the receiver registered in onCreate, releases all players, stops the ruler's
     * time thread and the orientation listener, and clears the Rx subscriptions.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(onDownloadComplete);

        resetVideoSurfaces();
        for (CustomPlayerView playerView : multiViewPlayers)
            playerView.release();
        playerView_Main.release();
        timeRuler.setTimeThreadEnable(false);
        if (orientationListener != null)
            orientationListener.disable();
        mCompositeDisposable.clear();
        mCameraThread = null;
        mRecordingThread = null;
    }

    private void stopAllPlayers() {
        stopMainPlayer();
        stopMultiPlayers();
    }

    private void stopMainPlayer() {
        playerView_Main.stop();
    }

    private void stopMultiPlayers() {
        for (CustomPlayerView playerView : multiViewPlayers)
            playerView.stop();
    }

    private void resetVideoSurfaces() {
        for (CustomPlayerView playerView : multiViewPlayers)
            playerView.resetVideoZoomSurface();
        playerView_Main.resetVideoZoomSurface();
    }

    private void clearMainVideoSurface() {
        playerView_Main.clearVideoSurface();
    }

    private void clearMultiViewVideoSurfaces() {
        for (CustomPlayerView playerView : multiViewPlayers)
            playerView.clearVideoSurface();
    }

    // *** Installments
    //region Installments

    private void switchInstallmentsPopups() {
        // Needs an installment with an activity. Returning from card binding checks the result
        // instead. Otherwise the card baseline is reloaded, and either the debt popup or the
        // auto-pay popup is shown, the latter at most once per throttle interval.
        if (cameraInfo.getInstallment() == null) return;
        if (cameraInfo.getInstallment().getActivity() == null) return;

        if (backFromSberInterface) {
            checkInstallments();
            backFromSberInterface = false;
            return;
        }
        getAddedBankCardList();
        if (cameraInfo.getInstallment().getActivity().equals("pay_debt"))
            showPopupPayDebt();
        else if (cameraInfo.getInstallment().getActivity().equals("bind_card") && checkAutoPayPopupLastAppearance())
            showPopupAutoPay();
    }

    /**
     * The origin tag set in onActivityResult decides the follow-up. Debt payment reopens the card
     * list and waits for the new card. Card binding only waits.
     */
    private void checkInstallments() {
        if (cameFrom.isEmpty()) return;

        if (cameFrom.equals("pay_debt")) {
            showPopupCardList();
            showBindCardWaitProcess();
        } else if (cameFrom.equals("bind_card")) {
            showBindCardWaitProcess();
        }
    }

    /**
     * Reloads the baseline that isNewCardAdded compares against. Errors are ignored.
     */
    private void getAddedBankCardList() {
        MobileRetrofitService.getInstance().getCardList(new MobileRetrofitService.OnMobileRestHandler.OnGetCardListCallback() {
            @Override
            public void onCallback(CardListResponse response) {
                if (response.payCards != null) {
                    currentUserPayCards.clear();
                    currentUserPayCards.addAll(response.payCards);
                }
            }

            @Override
            public void onError(String msg) {

            }
        });
    }

    /**
     * Not cancelable. Opening the terms resets the throttle, so the popup can appear again on the
     * next resume.
     */
    private void showPopupAutoPay() {
        autoPayInstallmentSheet = new AutoPayInstallmentSheet(cameraInfo, new AutoPayInstallmentSheet.OnClickInstallmentListener() {
            @Override
            public void onAutoPayClick() {
                cardAdd("bind_card");
            }

            @Override
            public void onSpannableTextClick() {
                resetAutoPayPopupLastAppearance();
                final Intent intent = new Intent(CameraActivity.this, PolicyCardBindingActivity.class);
                startActivity(intent);
            }
        });
        autoPayInstallmentSheet.setCancelable(false);
        autoPayInstallmentSheet.show(getSupportFragmentManager(), "TAG");
    }

    /**
     * On success, closes the popups and opens the card-binding page with the origin tag, which
     * comes back through onActivityResult. A missing result URL does nothing.
     */
    private void cardAdd(String cameFrom) {
        MobileRetrofitService.getInstance().cardAdd(new MobileRetrofitService.OnMobileRestHandler.OnCardAddCallback() {
            @Override
            public void onCallback(CardAddResponse response) {
                closeAllInstallmentPopups();

                if (response.cardAddItem.resultURL != null) {
                    startSberInterfaceActivity(response.cardAddItem.resultURL, cameFrom);
                }
            }

            @Override
            public void onError(String msg) {
                showError(msg);
            }
        });
    }

    /**
     * First check after 1 second, then every AWAIT_REPEATING_PAUSE, for at most
     * AWAIT_REPEATING_NUMBER checks. A detected card ends the loop, shows success and, when paying
     * a debt, refreshes the open card list. Running out of checks shows an error.
     */
    private void showBindCardWaitProcess() {
        awaitProgress = 0;

        showAwaitBindCardDialog();

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (awaitProgress < InstallmentConstants.AWAIT_REPEATING_NUMBER) {
                    awaitProgress++;

                    boolean isCardAdded = isNewCardAdded();

                    if (isCardAdded) {
                        awaitProgress = InstallmentConstants.AWAIT_REPEATING_NUMBER;
                        closeAwaitBindCardDialog();
                        showSuccess(getString(R.string.card_added_success));

                        if (cameFrom.equals("pay_debt") && cardListInstallmentSheet != null)
                            cardListInstallmentSheet.updateCardList(freshUserPayCards);

                    } else {
                        handler.postDelayed(this, InstallmentConstants.AWAIT_REPEATING_PAUSE);
                    }
                } else {
                    closeAwaitBindCardDialog();
                    showError(getString(R.string.failed_add_card));
                }
            }
        }, 1000);
    }

    /**
     * The waiting dialog appears 500 ms after the call.
     */
    private void showAwaitBindCardDialog() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder dialog = new AlertDialog.Builder(CameraActivity.this, R.style.BaseDialogStyle);
                final View dialogView = View.inflate(CameraActivity.this, R.layout.await_add_bank_card_alert_view, null);
                dialog.setCustomTitle(dialogView);
                awaitBindCardDialog = dialog.create();
                awaitBindCardDialog.show();
            }
        }, 500);
    }

    /**
     * Starts an asynchronous reload and compares the sizes immediately, so freshUserPayCards holds
     * what the latest completed callback stored. For example, a baseline of 2 and a fresh count of
     * 3 gives true, while 4 gives false.
     */
    private boolean isNewCardAdded() {
        MobileRetrofitService.getInstance().getCardList(new MobileRetrofitService.OnMobileRestHandler.OnGetCardListCallback() {
            @Override
            public void onCallback(CardListResponse response) {
                if (response.payCards != null) {
                    freshUserPayCards.clear();
                    freshUserPayCards.addAll(response.payCards);
                }
            }

            @Override
            public void onError(String msg) {
                closeAwaitBindCardDialog();
                showError(msg);
            }
        });

        int oldCards = currentUserPayCards.size();
        int newCards = freshUserPayCards.size();

        return (newCards - oldCards) == 1;
    }


    /**
     * Not cancelable. Closing it finishes the activity.
     */
    private void showPopupPayDebt() {
        payDebtInstallmentSheet = new PayDebtInstallmentSheet(cameraInfo, new PayDebtInstallmentSheet.OnClickInstallmentListener() {
            @Override
            public void onPayClick() {
                showPopupCardList();
            }

            @Override
            public void onSpannableTextClick() {
                final Intent intent = new Intent(CameraActivity.this, PolicyCardBindingActivity.class);
                startActivity(intent);
            }

            @Override
            public void onClose() {
                // finish activity when pay sheet canceled
                finish();
            }
        });
        payDebtInstallmentSheet.setCancelable(false);
        payDebtInstallmentSheet.show(getSupportFragmentManager(), "TAG");
    }

    /**
     * The card list starts from the baseline cards and may replace them through onRefreshCardList.
     * Pay and add-card clicks are ignored once the debt is paid.
     */
    private void showPopupCardList() {
        cardListInstallmentSheet = new CardListInstallmentSheet(this, currentUserPayCards, new CardListInstallmentSheet.OnClickInstallmentListener() {
            @Override
            public void onPayClick() {
                if (waitingCompleteTransaction) return;

                cardPayDebt();
            }

            @Override
            public void onAddNewCard() {
                if (waitingCompleteTransaction) return;

                cardAdd("pay_debt");
            }

            @Override
            public void onClose() {
                switchInstallmentsPopups();
            }

            @Override
            public void onError(String msg) {
                showError(msg);
            }

            @Override
            public void onRefreshCardList(List<PayCard> cards) {
                currentUserPayCards.clear();
                currentUserPayCards.addAll(cards);
            }
        });
        cardListInstallmentSheet.setCancelable(false);
        cardListInstallmentSheet.show(getSupportFragmentManager(), "TAG");
    }

    /**
     * After the pay request is accepted, polls after 1 second and then every
     * AWAIT_REPEATING_PAUSE, up to AWAIT_REPEATING_NUMBER times. When the limit is reached, the
     * popups close and an error shows, and the activity finishes unless the payment completed.
     */
    private void cardPayDebt() {
        showAwaitPayDebtDialog();
        MobileRetrofitService.getInstance().cardPayDebt(new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
            @Override
            public void onCallback(RestState state, String message) {
                // success pay request started
                if (state == RestState.SUCCESS) {
                    awaitProgress = 0;
                    waitingCompleteTransaction = false;

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (awaitProgress < InstallmentConstants.AWAIT_REPEATING_NUMBER) {
                                awaitProgress++;

                                pollInstallmentAwaitPayDebt();
                                handler.postDelayed(this, InstallmentConstants.AWAIT_REPEATING_PAUSE);

                            } else {
                                closeAllInstallmentPopups();
                                showError(getString(R.string.failed_pay_with_card));
                                if (waitingCompleteTransaction) return;
                                finish();
                            }
                        }
                    }, 1000);

                    // error when start request
                } else if (message != null && state == RestState.ERROR) {
                    closeAwaitPayDebtDialog();
                    showError(message);
                }
            }
        });
    }

    /**
     * A body of exactly "[]" means the debt is paid: polling stops, the popups close, success
     * shows and playback resumes. Any other body is parsed as the updated installment, and the
     * popups are chosen again.
     */
    private void pollInstallmentAwaitPayDebt() {
        MobileRetrofitService.getInstance().requestPollInstallment(devcode, new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
            @Override
            public void onCallback(RestState state, String body) {
                closeAwaitPayDebtDialog();

                if (state == RestState.SUCCESS) {
                    if (body.equals("[]")) {
                        // success down money from card account
                        waitingCompleteTransaction = true;
                        awaitProgress = InstallmentConstants.AWAIT_REPEATING_NUMBER;
                        closeAllInstallmentPopups();
                        showSuccess(getString(R.string.payment_success));
                        resumePlayers(); // success because payed debt

                    } else {
                        // set new installment object from response
                        try {
                            final JSONObject jsonObject = new JSONObject(body);
                            final Installment installment = new Gson().fromJson(String.valueOf(jsonObject), Installment.class);
                            if (installment != null) {
                                cameraInfo.setInstallment(installment);
                                switchInstallmentsPopups();
                            }
                        } catch (JSONException e) {
                            showError(getString(R.string.something_wrong));
                            Log.e("CameraActivity", "Error pollInstallmentAwaitPayDebt", e);
                        }
                    }
                } else if (state == RestState.ERROR) {
                    showError(getString(R.string.something_wrong));
                }
            }
        });
    }

    private void showAwaitPayDebtDialog() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder dialog = new AlertDialog.Builder(CameraActivity.this, R.style.BaseDialogStyle);
                final View dialogView = View.inflate(CameraActivity.this, R.layout.await_pay_debt_alert_view, null);
                dialog.setCustomTitle(dialogView);
                awaitPayDebtDialog = dialog.create();
                awaitPayDebtDialog.show();
            }
        }, 500);
    }

    private void closeAwaitBindCardDialog() {
        if (awaitBindCardDialog == null) return;

        awaitBindCardDialog.dismiss();
    }

    private void closeAwaitPayDebtDialog() {
        if (awaitPayDebtDialog == null) return;

        awaitPayDebtDialog.dismiss();
    }

    /**
     * Returns true and records the time when more than the interval has passed since the last
     * show. For example, a last show at 1000 s and now at 1000 plus the interval plus 1 gives
     * true.
     */
    private boolean checkAutoPayPopupLastAppearance() {
        final long timeNow = System.currentTimeMillis() / 1000;
        final long lastTime = prefController.getLastShowAutoPayPopup();

        if (timeNow - lastTime > SECONDS_IN_ONE_DAY) {
            prefController.setLastShowAutoPayPopup(timeNow);
            return true;
        }
        return false;
    }

    /**
     * Backdates the last show by one second more than the interval, so the next check returns
     * true.
     */
    private void resetAutoPayPopupLastAppearance() {
        final long timeNow = System.currentTimeMillis() / 1000;
        final long lastTime = timeNow - (SECONDS_IN_ONE_DAY + 1);
        prefController.setLastShowAutoPayPopup(lastTime);
    }

    private void closeAllInstallmentPopups() {
        if (payDebtInstallmentSheet != null)
            payDebtInstallmentSheet.dismiss();
        if (cardListInstallmentSheet != null)
            cardListInstallmentSheet.dismiss();
        if (autoPayInstallmentSheet != null)
            autoPayInstallmentSheet.dismiss();
    }

    /**
     * Skipped while the activity is finishing.
     */
    private void showSuccess(String message) {
        if (isFinishing()) return;

        final AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.BaseDialogStyle);
        final View dialogView = View.inflate(this, R.layout.success_dialog_view, null);
        dialog.setCustomTitle(dialogView);

        final TextView messageTv = dialogView.findViewById(R.id.tv_success_message);
        messageTv.setText(message);

        final AlertDialog successDialog = dialog.create();

        TextView okBtn = dialogView.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successDialog.dismiss();
            }
        });
        successDialog.show();
    }

    private void showError(String message) {
        if (isFinishing()) return;

        final AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.BaseDialogStyle);
        final View dialogView = View.inflate(this, R.layout.error_dialog_view, null);
        dialog.setCustomTitle(dialogView);

        final TextView messageTv = dialogView.findViewById(R.id.tv_error_message);
        messageTv.setText(message);

        final AlertDialog errorDialog = dialog.create();

        TextView okBtn = dialogView.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
            }
        });
        errorDialog.show();
    }
    //endregion
    // *** Installments

    // *** Sber Interface
    //region Sber Interface

    private void startSberInterfaceActivity(String url, String lastUse) {
        // Opens the card-binding activity with the URL from cardAdd and the origin tag, which is
        // returned as an extra.
        final Intent intent = new Intent(this, AddCardSberInterfaceActivity.class);
        intent.putExtra("sber_interface_url", url);
        intent.putExtra("sber_interface_came_from", lastUse);
        // The request code must match the check in onActivityResult.
        startActivityForResult(intent, InstallmentConstants.SBER_INTERFACE_RESULT);
    }

    /**
     * Not cancelable. Paying starts card binding tagged "trial_pay". Enabling the trial clears the
     * saved flag for this camera and opens the tariff screen. Closing returns to the main screen.
     */
    private void initActivateTrialSheet() {
        activateTrialSheet = new ActivateTrialSheet(this, new ActivateTrialSheet.OnClickActivateTrialListener() {
            @Override
            public void onPayClick() {
                cardAdd("trial_pay");
            }

            @Override
            public void onShowTermsClick() {
                Intent intent = new Intent(CameraActivity.this, PolicyCardBindingActivity.class);
                startActivityForResult(intent, TRIAL_TERMS_RESULT);
            }

            @Override
            public void onEnableTrial() {
                prefController.removeActivateTrial(cameraInfo.getDevcode());
                showFakeCameraTariffFragment();
            }

            @Override
            public void onError(String msg) {
                showError(msg);
            }

            @Override
            public void onClose() {
                goToMainActivity();
            }
        });
        activateTrialSheet.setCancelable(false);
        activateTrialSheet.setDevcode(devcode);
    }

    /**
     * Opens the tariff page for this camera and passes the camera along.
     */
    private void showFakeCameraTariffFragment() {
        Intent intent = new Intent(this, FakeCameraTariffActivity.class);
        intent.putExtra("TITLE_KEY", getString(R.string.connected_tariff_text));
        String url = String.format(Locale.getDefault(), "https://payments.example/page_payment?devcode=%s", cameraInfo.getDevcode());
        intent.putExtra("LINK_KEY", url);
        intent.putExtra("camera_info", cameraInfo);
        startActivity(intent);
    }

    /**
     * Shows the sheet and mutes the camera audio.
     */
    private void showActivateTrialSheet() {
        if (activateTrialSheet != null) {
            activateTrialSheet.show(getSupportFragmentManager(), "TAG");
            disableAudio();
        }
    }

    /**
     * Forces isAudioEnable to true, so setCurrentVolume takes its mute branch and sets the volume
     * to 0. The 0 is saved, then read back by setAudioStreamVolume, which also shows the muted
     * icon.
     */
    private void disableAudio() {
        if (muteBtn == null) return;
        isAudioEnable = true;
        setCurrentVolume();
        saveVolumeState();
        setAudioStreamVolume();
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return with request code SBER_INTERFACE_RESULT is handled, and data is
        // dereferenced without a null check.
        if (requestCode == InstallmentConstants.SBER_INTERFACE_RESULT && resultCode == RESULT_OK) {
            cameFrom = data.getStringExtra("sber_interface_came_from");
            backFromSberInterface = true;

            if (cameFrom != null && cameFrom.equals("trial_pay")) {
                if (activateTrialSheet != null)
                    showUserCardList();
            }
        }

        if (requestCode == TRIAL_TERMS_RESULT) {
            if (prefController.needActivateTrial(devcode))
                showActivateTrialSheet();
        }
    }

    /**
     * Reuses the sheet if it is on screen. Otherwise it builds a new one, then shows the card
     * list.
     */
    private void showUserCardList() {
        if (activateTrialSheet.isAdded() && activateTrialSheet.isVisible()) {
            activateTrialSheet.showUserCardList();
        } else {
            // показываем BottomSheet, переоткрывая его с новым списком карт
            initActivateTrialSheet();
            activateTrialSheet.showUserCardList();
        }
    }
    //endregion
    // *** Sber Interface

    private OrientationEventListener orientationListener;

    /**
     * Within 10 degrees either side of 90 or 270, exclusive (81 to 99 and 261 to 279), it hands
     * orientation back to the sensor. This releases the portrait lock set on exiting full screen.
     * It keeps firing while the device stays in that range.
     */
    private void initRotationBackModeListener() {
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (epsilonCheck(orientation, 90, 10) || epsilonCheck(orientation, 270, 10)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }

            private boolean epsilonCheck(int a, int b, int epsilon) {
                return a > b - epsilon && a < b + epsilon;
            }
        };
        orientationListener.enable();
    }

    /**
     * Starts and stops sending audio only on real state changes, so repeated activations do not
     * start a second recording.
     */
    private final MicListener micListener = new MicListener() {
        @Override
        public void onMicActivated() {
            if (!isAudioRecorded)
                startAudioRecordingSafe();
        }

        @Override
        public void onMicDeactivated() {
            if (isAudioRecorded)
                stopAudioRecordingSafe();
        }
    };

    /**
     * Link between the talk button's touch handling and the recording threads.
     */
    interface MicListener {
        void onMicActivated();

        void onMicDeactivated();
    }

}
