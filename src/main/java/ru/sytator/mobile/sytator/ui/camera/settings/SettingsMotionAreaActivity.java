/*
 * Shows a muted live camera stream under a grid overlay where the user marks motion-detection
 * zones, then sends those zones to the camera. onCreate reads the CameraInfo extra, sizes the
 * scroll containers and grid to the screen, builds the player and asks the camera for its current
 * MotionDetect config, which parseMotionConfig loads into the grid. Each onResume fetches a fresh
 * stream URL and starts RTMP playback, and onStop stops it and drops the media item. Saving sends
 * the grid's 18 row values to the camera; on success it either finishes detection-zone onboarding
 * or returns to MainActivity. Onboarding state lives in PreferencesController flags shared with
 * the exit dialog.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.rtmp.RtmpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SimpleExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.PlayerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.CameraControlRetrofitService;
import ru.sytator.mobile.sytator.api.SytatorRetrofitService;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.custom.CustomHScrollView;
import ru.sytator.mobile.sytator.custom.CustomScrollView;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.custom.MotionAreaView;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.ui.main.onboarding.OnboardingManager;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class SettingsMotionAreaActivity extends AppCompatActivity {
    /**
     * Taken from the "camera_info" intent extra; supplies the devcode used to fetch the stream URL
     * and the URL used for camera control requests.
     */
    private CameraInfo cameraInfo;
    /**
     * Screen size in pixels, read once in onCreate and applied to the scroll containers, the grid
     * parent and the grid so all four match the display.
     */
    private int screenWidth;
    private int screenHeight;
    private MotionAreaView motionAreaView;
    private CustomHScrollView customHScrollView;
    private CustomScrollView customScrollView;
    private TextView selectBtn;
    private TextView unselectBtn;
    private PlayerView exoPlayerView;
    private ExoPlayer player;
    private ProgressBar progressBarVideo;

    private final PreferencesController prefController = PreferencesController.getInstance();

    /**
     * One long per grid row, filled in row order by parseMotionConfig; rows missing from the
     * camera's reply keep their initial value of 0.
     */
    private final long region[] = new long[ROW18];
    private final int row = ROW18;
    /**
     * ROW18 can be used in the instance initializers above because it is a compile-time constant,
     * so it has its value before any instance field is set.
     */
    private static final int ROW18 = 18;
    /**
     * Column count of the grid, passed to MotionAreaView together with the 18 rows.
     */
    private static final int LINE = 22;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, so this step has to stay
        // ahead of the layout inflation below.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_motion_area);
        cameraInfo = getIntent().getParcelableExtra("camera_info");
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        // Must come after the screen size is read, because viewInit builds its LayoutParams from
        // screenWidth and screenHeight.
        viewInit();
        initPlayer();
        getCameraMotionSection();
    }

    private void viewInit() {
        ImageView backArrow = findViewById(R.id.back_arrow);
        // The on-screen back arrow and the system back button both open the same exit
        // confirmation.
        backArrow.setOnClickListener(v -> showExitDialog());
        RelativeLayout overlay = findViewById(R.id.overlay_layout);
        Button tuneButton = findViewById(R.id.tune_button);
        // Hides the intro overlay so the grid beneath it can be used.
        tuneButton.setOnClickListener(v -> {
            overlay.setVisibility(View.GONE);
        });
        customScrollView = findViewById(R.id.motion_vScroll);
        RelativeLayout.LayoutParams vParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
        customScrollView.setLayoutParams(vParams);
        customHScrollView = findViewById(R.id.motion_hScroll);
        FrameLayout.LayoutParams hParams = new FrameLayout.LayoutParams(screenWidth, screenHeight);
        customHScrollView.setLayoutParams(hParams);
        LinearLayout linearLayout = findViewById(R.id.motion_area_parent);

        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(screenWidth, screenHeight);
        linearLayout.setLayoutParams(lParams);
        motionAreaView = findViewById(R.id.motion_areaView);


        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(screenWidth, screenHeight);
        motionAreaView.setLayoutParams(mParams);
        // The grid gets both scroll containers and the 18-row by 22-column size before any mode is
        // chosen.
        motionAreaView.setScrollView(customScrollView, customHScrollView);
        motionAreaView.setRowAndCol(row, LINE);

        selectBtn = findViewById(R.id.select_btn);
        // Mode 1 is selecting and mode 0 is unselecting; both handlers turn scrolling off in both
        // directions and swap the blue and gray backgrounds so the active button is highlighted.
        selectBtn.setOnClickListener(v -> {
            motionAreaView.setMode(1);
            customScrollView.setScrollEnable(false);
            customHScrollView.setScrollEnable(false);
            selectBtn.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.button_dark_blue_round_stroke_n_fill));
            unselectBtn.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.button_gray_round_stroke_n_fill));
        });

        unselectBtn = findViewById(R.id.unselect_btn);
        unselectBtn.setOnClickListener(v -> {
            motionAreaView.setMode(0);
            customScrollView.setScrollEnable(false);
            customHScrollView.setScrollEnable(false);
            unselectBtn.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.button_dark_blue_round_stroke_n_fill));
            selectBtn.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.button_gray_round_stroke_n_fill));
        });

        TextView saveButton = findViewById(R.id.save);
        // A null result from getAreas sends nothing; setAreaMotion then also rejects any array
        // whose length is not 18.
        saveButton.setOnClickListener(v -> {
            if (motionAreaView != null) {
                long[] areas = motionAreaView.getAreas();
                if (areas != null) {
                    setAreaMotion(areas);
                }
            }
        });
        // Sets unselect as the starting mode with its highlight; it has to run after both buttons
        // are found, since each handler changes the other button's background.
        unselectBtn.performClick();
    }

    /**
     * The player is built once here with no media; onResume attaches a stream and onDestroy
     * releases it.
     */
    private void initPlayer() {
        // Create an ExoPlayer
        exoPlayerView = findViewById(R.id.exo_player_view_settings);
        progressBarVideo = findViewById(R.id.progress_bar_video_settings);
        progressBarVideo.setVisibility(View.VISIBLE);

        // Extension renderers are switched on, so extension decoders are used when they are
        // present in the app.
        final DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(SYTATORApplication.getAppContext())
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        player = new SimpleExoPlayer.Builder(SYTATORApplication.getAppContext(), renderersFactory).build();
        // The spinner is hidden the first time playback actually starts; nothing in this class
        // makes it visible again after a later stop.
        final Player.Listener eventsListener = new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                Log.e("onPlaybackStateChanged", "player .isPlaying() " + isPlaying);
                if (isPlaying && progressBarVideo != null) {
                    progressBarVideo.setVisibility(View.INVISIBLE);
                }
            }
        };
        player.addListener(eventsListener);
        // Volume 0 keeps the preview silent.
        player.setVolume(0f);
        exoPlayerView.setPlayer(player);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new URL is requested on every resume because onStop cleared the media items, so
        // playback can't simply continue.
        playLiveUrl(cameraInfo.getDevcode());
    }

    @Override
    public void onStop() {
        super.onStop();
        if (player != null) {
            // Stopping and clearing keeps the player for reuse on the next resume; only onDestroy
            // releases it.
            player.stop();
            player.clearMediaItems();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
        }
    }

    private void playLiveUrl(String devCode) {
        // Only SUCCESS is handled; any other state does nothing, so the spinner stays visible and
        // no video plays.
        SytatorRetrofitService.SytatorServiceCallbacks.OnStreamUrl callback = (sytatorRestState, streamUrl) -> {
            switch (sytatorRestState) {
                case SUCCESS:
                    play(streamUrl);
                    break;
            }
        };
        SytatorRetrofitService.getInstance().getStreamUrl(devCode, callback);
    }

    private void play(String url) {
        // A null or empty URL shows an error toast instead of preparing the player.
        if (url != null && !url.equals("")) {
            RtmpDataSource.Factory rtmpDataSourceFactory = new RtmpDataSource.Factory();
            // The RTMP stream is opened through a progressive media source whose data source
            // factory speaks RTMP.
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(rtmpDataSourceFactory).createMediaSource(MediaItem.fromUri(url));
            player.setMediaSource(mediaSource);
            player.prepare();
            player.setPlayWhenReady(true);
        } else {
            Toast.makeText(SYTATORApplication.getAppContext(), "error: video link is empty", Toast.LENGTH_LONG).show();
        }
    }

    private void getCameraMotionSection() {
        // Demo accounts and a missing camera skip the request, so the grid keeps whatever it had
        // at start; network failure is ignored in the same way.
        if (cameraInfo != null && !MobileRetrofitService.getInstance().isDemo()) {
            CameraControlRetrofitService.getApi(cameraInfo.getUrl())
                    .requestGetConfigByName("MotionDetect")
                    .enqueue(new Callback<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            if (response.isSuccessful()) {
                                final String body = response.body();
                                parseMotionConfig(body);
                            }
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {

                        }
                    });
        }
    }

    /**
     * Matches lines strictly in index order: for example, once a line containing
     * "...Region[0]=123" is seen, region[0] becomes 123 and the search moves on to Region[1]. If
     * an index is absent, no later index can match. The value is whatever follows the first "=" on
     * the line.
     */
    private void parseMotionConfig(String body) {
        BufferedReader br = new BufferedReader(new StringReader(body));
        String line;
        int index = 0;
        try {
            while (br.ready() && (line = br.readLine()) != null) {
                if (line.contains(String.format(Locale.getDefault(), "table.MotionDetect[0].MotionDetectWindow[0].Region[%d]=", index))) {
                    final long lineValue = Long.parseLong(line.substring(line.indexOf("=") + 1));
                    region[index] = lineValue;
                    index++;
                }
            }
            br.close();

            // The whole array is pushed to the grid even when fewer than 18 rows matched, so the
            // unmatched rows show as 0.
            if (motionAreaView != null) {
                motionAreaView.setAreas(region);
            }

        } catch (IOException e) {
            Log.e("MotionAreaActivity", "Error parseMotionConfig", e);
        }
    }

    private void setAreaMotion(long[] areas) {
        // Any length other than 18 returns without a message, since the request below takes
        // exactly 18 row values.
        if (areas.length != ROW18) {
            return;
        }
        // Demo accounts get an access-denied toast and nothing is sent.
        if (MobileRetrofitService.getInstance().isDemo()) {
            Toast.makeText(this, R.string.error_demo_user_access, Toast.LENGTH_SHORT).show();
        } else {
            MetricaManager.getInstance().sendEvent("Cam.Settings.MotionDetect.Window.Changed");
            // The analytics event is sent before the request, so it is recorded whether or not the
            // camera accepts the change; the rows go out as 18 separate arguments in index order.
            CameraControlRetrofitService.getApi(cameraInfo.getUrl())
                    .setCameraMotionArea(
                            areas[0], areas[1], areas[2], areas[3], areas[4], areas[5],
                            areas[6], areas[7], areas[8], areas[9], areas[10], areas[11],
                            areas[12], areas[13], areas[14], areas[15], areas[16], areas[17])
                    .enqueue(new Callback<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            // A non-2xx reply shows the same save-failed toast as a network
                            // failure and leaves the screen open.
                            if (!response.isSuccessful()) {
                                Toast.makeText(SYTATORApplication.getAppContext(), "Не удалось сохранить зону детекции", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // если есть гайд онбординг
                            if (prefController.isOnboardingDetectionZonesReady()) {
                                OnboardingManager.getInstance()
                                        .finishDetectionZonesOnboarding(SettingsMotionAreaActivity.this);
                                prefController.setDetectionZonesOnboardingReadyToShow(false);
                            } else {
                                // настройка зоны без овбординга, обчное сохранение
                                doneSuccess();
                                Toast.makeText(SYTATORApplication.getAppContext(), "Зона детекции успешно сохранена", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            Toast.makeText(SYTATORApplication.getAppContext(), "Не удалось сохранить зону детекции", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * CLEAR_TOP together with NEW_TASK brings MainActivity to the front with the activities above
     * it cleared, and finish ends this screen.
     */
    private void doneSuccess() {
        Intent startMain = new Intent(this, MainActivity.class);
        startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        finish();
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * The buttons live in the inflated custom title view, so their handlers are attached to that
     * view rather than to dialog buttons.
     */
    private void showExitDialog() {
        final AlertDialog.Builder alt_bld = new AlertDialog.Builder(this, R.style.BaseDialogStyle);
        final View dialogContent = View.inflate(this, R.layout.before_exit_alert_dialog, null);
        alt_bld.setCustomTitle(dialogContent);

        final AlertDialog dialog = alt_bld.create();

        final TextView dBTNPass = dialogContent.findViewById(R.id.dlg_btn_exit);
        // Leaving marks detection-zone onboarding as done, so it is not offered again, before the
        // main screen is started; this handler does not call finish on the activity.
        dBTNPass.setOnClickListener(v -> {
            finishDetectionZonesOnboarding();
            // go to main screen
            startActivity(new Intent(SettingsMotionAreaActivity.this, MainActivity.class));
            dialog.dismiss();
        });
        final TextView dBTNCancel = dialogContent.findViewById(R.id.dlg_btn_cancel);
        dBTNCancel.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    // пропуск онбординга зон детекции
    private void finishDetectionZonesOnboarding() {
        // отрубаем все онбординги
        prefController.setSomeOnboardingShowingNow(false);
        // помечаем, что готов не покзываться больше
        prefController.setDetectionZonesOnboardingReadyToShow(false);
        // помечаем, что уже был показ
        prefController.setDetectionZonesOnboardingDone(true);
    }

}
