/*
 * Shows a muted live preview of one camera and lets the user adjust its picture: five color values
 * on one shared seek bar, a day/night mode, and a normal or flipped orientation. On view creation
 * it reads the camera argument, wires the tab and seek bar listeners, asks the camera's control
 * address for its current VideoColor and VideoInOptions configuration, and builds the player. Each
 * reply is parsed line by line into the stored values and the tab highlights. Each user change is
 * sent to the same control address at once, with a progress bar while it runs and a toast for the
 * outcome, except in demo mode, where the controls are reset to defaults instead. The stream
 * address is looked up again on each resume, playback is stopped on stop, and the player is
 * released with the view.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.CameraControlRetrofitService;
import ru.sytator.mobile.sytator.api.SytatorRetrofitService;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;

/**
 * Video parameters settings screen: shortcuts of color, night mode, flip.
 */
public class SettingsVideoSettingsFragment extends Fragment {

    //Camera orientation states
    private static final boolean CAMERA_ORIENTATION_NORMAL = false;
    /**
     * The flag is passed unchanged to the flip request; a reply of Flip=false maps to the normal
     * tab and any other Flip value maps to this one.
     */
    private static final boolean CAMERA_ORIENTATION_FLIP = true;

    /**
     * Starting value for every stored color value, and the bar position that setDefaultParameters
     * restores; it stays in use for any key the camera reply does not contain.
     */
    private static final int COLOR_SEEK_DEFAULT = 50;

    //Night modes
    private static final int NIGHT_MODE_AUTO = 1;
    /**
     * These codes are sent as they are by changeDayNightOnCamera, and parseVideoInOptions maps a
     * reply of 1 to auto, 0 to day and anything else to night.
     */
    private static final int NIGHT_MODE_DAY = 0;
    private static final int NIGHT_MODE_NIGHT = 2;

    /**
     * Five color tabs share the single seek bar; the tab being edited has the white background and
     * the rest are gray.
     */
    private TextView brightTab;
    private TextView contrastTab;
    private TextView saturationTab;
    private TextView hueTab;
    private TextView gammaTab;
    private SeekBar videoColorSeeker;

    /**
     * Exactly one of the three night mode tabs is white after selectNightModeTab runs.
     */
    private TextView nightAutoTab;
    private TextView nightDayTab;
    private TextView nightNightTab;

    /**
     * Exactly one of the two orientation tabs is white after selectOrientationTab runs.
     */
    private TextView orientationZeroTab;
    private TextView orientationFlipTab;

    /**
     * Filled only from the "camera_info" argument; its url is the control address for every
     * settings request, and its devcode selects the stream.
     */
    private CameraInfo cameraInfo;

    /**
     * Last known value of each color parameter, kept per parameter so that switching tabs moves
     * the bar to that parameter's value; every color request sends all five.
     */
    private int currentBright = COLOR_SEEK_DEFAULT;
    private int currentContrast = COLOR_SEEK_DEFAULT;
    private int currentSaturation = COLOR_SEEK_DEFAULT;
    private int currentHue = COLOR_SEEK_DEFAULT;
    private int currentGamma = COLOR_SEEK_DEFAULT;

    /**
     * Parameter the seek bar currently edits; set only by selectColorTab, and read when a drag
     * ends to pick which stored value changes.
     */
    private COLOR_PARAMETER currentSelectedColorTab;

    private PlayerView exoPlayerView;
    /**
     * Spinner over the video, visible from view creation until the player first reports that it is
     * playing.
     */
    private ProgressBar progressBarVideo;
    /**
     * Shown while any camera request runs and hidden in both the response and the failure
     * callbacks; overlapping requests share it, so the first one to finish hides it.
     */
    private ProgressBar bottomProgressBar;
    /**
     * A new player is built for each view in initPlayer, given a source in play, stopped in onStop
     * and released in onDestroyView.
     */
    private ExoPlayer player;

    /**
     * Color parameters enum.
     */
    private enum COLOR_PARAMETER {
        BRIGHT,
        CONTRAST,
        SATURATION,
        HUE,
        GAMMA
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_settings_video_settings, container, false);

        if (getArguments() != null) {
            this.cameraInfo = getArguments().getParcelable("camera_info");
        }

        // The arguments are read first because viewInit starts camera requests that use
        // cameraInfo's url.
        viewInit(view);

        initPlayer(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStop clears the media items, so the stream url is looked up again and the source is
        // rebuilt on every return to the foreground.
        playLiveUrl(cameraInfo.getDevcode());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view that owns this player is gone; a new one is built in onCreateView.
        if (player != null) {
            player.release();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (player != null) {
            // Stops playback and drops the source while the screen is hidden; the same player
            // instance is reused by the next onResume.
            player.stop();
            player.clearMediaItems();
        }
    }

    /**
     * Init main elements of the view.
     *
     * @param view View
     */
    private void viewInit(View view) {
        // Found before anything else because the config requests started at the end of this method
        // show it.
        bottomProgressBar = view.findViewById(R.id.bottom_progress_bar_video_settings);
        brightTab = view.findViewById(R.id.camera_video_settings_bright);
        brightTab.setOnClickListener(view1 -> selectColorTab(COLOR_PARAMETER.BRIGHT));

        contrastTab = view.findViewById(R.id.camera_video_settings_contrast);
        contrastTab.setOnClickListener(view12 -> selectColorTab(COLOR_PARAMETER.CONTRAST));

        saturationTab = view.findViewById(R.id.camera_video_settings_saturation);
        saturationTab.setOnClickListener(view13 -> selectColorTab(COLOR_PARAMETER.SATURATION));

        hueTab = view.findViewById(R.id.camera_video_settings_hue);
        hueTab.setOnClickListener(view14 -> selectColorTab(COLOR_PARAMETER.HUE));

        gammaTab = view.findViewById(R.id.camera_video_settings_gamma);
        gammaTab.setOnClickListener(view15 -> selectColorTab(COLOR_PARAMETER.GAMMA));

        videoColorSeeker = view.findViewById(R.id.camera_video_settings_seeker);

        // Only the end of a drag acts; onProgressChanged is empty, so the setProgress calls from
        // selectColorTab and setDefaultParameters move the bar without sending anything.
        videoColorSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Demo users get the controls reset, with the bar back at COLOR_SEEK_DEFAULT, and
                // no request is sent; the stored color values are left as they were.
                if (MobileRetrofitService.getInstance().isDemo()){
                    setDefaultParameters();
                    Toast.makeText(getContext(),R.string.error_demo_user_access,Toast.LENGTH_SHORT).show();
                    return;
                }
                // Example: with the contrast tab selected and a drag ending at 80, currentContrast
                // becomes 80 and the request carries all five stored values.
                int progress = seekBar.getProgress();
                prepareColorDataToSend(currentSelectedColorTab, progress);
            }
        });

        // Highlights brightness and moves the bar to currentBright before any reply arrives; it
        // touches only the color views, so the night and orientation tabs need not be found yet.
        selectColorTab(COLOR_PARAMETER.BRIGHT);

        nightAutoTab = view.findViewById(R.id.camera_video_settings_auto);
        // Each mode tab highlights itself before its request is made; with no control url the
        // highlight stays and nothing is sent, and in demo mode the highlight is reset to auto.
        nightAutoTab.setOnClickListener(view16 -> {
            selectNightModeTab(NIGHT_MODE_AUTO);
            changeDayNightOnCamera(NIGHT_MODE_AUTO);
        });

        nightDayTab = view.findViewById(R.id.camera_video_settings_day);
        nightDayTab.setOnClickListener(view17 -> {
            selectNightModeTab(NIGHT_MODE_DAY);
            changeDayNightOnCamera(NIGHT_MODE_DAY);
        });

        nightNightTab = view.findViewById(R.id.camera_video_settings_night);
        nightNightTab.setOnClickListener(view18 -> {
            selectNightModeTab(NIGHT_MODE_NIGHT);
            changeDayNightOnCamera(NIGHT_MODE_NIGHT);
        });

        orientationZeroTab = view.findViewById(R.id.camera_video_settings_zero);
        // Same order as the night tabs: the highlight comes first, then the request, which in demo
        // mode resets the highlight to normal.
        orientationZeroTab.setOnClickListener(view119 -> {
            selectOrientationTab(CAMERA_ORIENTATION_NORMAL);
            changeRotationOnCamera(CAMERA_ORIENTATION_NORMAL);
        });

        orientationFlipTab = view.findViewById(R.id.camera_video_settings_flip);
        orientationFlipTab.setOnClickListener(view110 -> {
            selectOrientationTab(CAMERA_ORIENTATION_FLIP);
            changeRotationOnCamera(CAMERA_ORIENTATION_FLIP);
        });

        // These run last because a missing url or demo mode makes getCurrentVideoColorConfig call
        // setDefaultParameters, which needs the night and orientation tabs found above; the two
        // requests are independent and may answer in either order.
        getCurrentVideoColorConfig();
        getCurrentCameraVideoOptionConfig();
    }

    private void initPlayer(View view) {
        exoPlayerView = view.findViewById(R.id.exo_player_view_settings);
        progressBarVideo = view.findViewById(R.id.progress_bar_video_settings);
        progressBarVideo.setVisibility(View.VISIBLE);

        // EXTENSION_RENDERER_MODE_ON lets extension renderers, where they are bundled, be used
        // alongside the built-in ones.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(SYTATORApplication.getAppContext())
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        // Built with the application context rather than the fragment's, so the player holds no
        // reference to the activity.
        player = new SimpleExoPlayer.Builder(SYTATORApplication.getAppContext(), renderersFactory).build();

        Player.Listener listener = new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                Log.e("onPlaybackStateChanged", "player .isPlaying() " + isPlaying);
                // The spinner is only ever hidden here; no other code in this class shows it
                // again, so it stays hidden for the life of this view.
                if (isPlaying && progressBarVideo != null) {
                    progressBarVideo.setVisibility(View.INVISIBLE);
                }
            }
        };
        player.addListener(listener);
        // Volume 0 mutes the preview.
        player.setVolume(0);
        exoPlayerView.setPlayer(player);
    }

    /**
     * Default parameters if fail.
     */
    private void setDefaultParameters(){
        // Selecting BRIGHT first moves the bar to currentBright, and the last line then overrides
        // that position; with currentBright at 70, the bar ends at 50 while currentBright stays
        // 70.
        selectColorTab(COLOR_PARAMETER.BRIGHT);
        selectNightModeTab(NIGHT_MODE_AUTO);
        selectOrientationTab(CAMERA_ORIENTATION_NORMAL);
        videoColorSeeker.setProgress(COLOR_SEEK_DEFAULT);
    }

    /**
     * Selecting color parameter.
     *
     * @param selectedColor selected color [COLOR_PARAMETER]
     */
    private void selectColorTab(COLOR_PARAMETER selectedColor) {
        Drawable grayBG = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.bg_gray_rounded);
        Drawable whiteBG = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.bg_white_rounded);

        // Recorded before the views change, so that the next drag edits this parameter.
        currentSelectedColorTab = selectedColor;

        // All five tabs are reset to gray first, so exactly one ends up white.
        brightTab.setBackground(grayBG);
        contrastTab.setBackground(grayBG);
        saturationTab.setBackground(grayBG);
        hueTab.setBackground(grayBG);
        gammaTab.setBackground(grayBG);

        // Moving the bar to the stored value of the new tab keeps the bar showing the value of the
        // parameter it edits.
        switch (selectedColor) {
            case BRIGHT:
                brightTab.setBackground(whiteBG);
                videoColorSeeker.setProgress(currentBright);
                break;
            case CONTRAST:
                contrastTab.setBackground(whiteBG);
                videoColorSeeker.setProgress(currentContrast);
                break;
            case GAMMA:
                gammaTab.setBackground(whiteBG);
                videoColorSeeker.setProgress(currentGamma);
                break;
            case HUE:
                hueTab.setBackground(whiteBG);
                videoColorSeeker.setProgress(currentHue);
                break;
            case SATURATION:
                saturationTab.setBackground(whiteBG);
                videoColorSeeker.setProgress(currentSaturation);
                break;
        }
    }

    /**
     * Select night mode tab in view.
     *
     * @param mode NIGHT_MODE_AUTO, NIGHT_MODE_DAY, NIGHT_MODE_NIGHT
     */
    private void selectNightModeTab(int mode) {
        Drawable grayBG = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.bg_gray_rounded);
        Drawable whiteBG = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.bg_white_rounded);

        nightAutoTab.setBackground(grayBG);
        nightDayTab.setBackground(grayBG);
        nightNightTab.setBackground(grayBG);

        // A mode other than the three constants leaves all three tabs gray.
        switch (mode) {
            case NIGHT_MODE_AUTO:
                nightAutoTab.setBackground(whiteBG);
                break;
            case NIGHT_MODE_DAY:
                nightDayTab.setBackground(whiteBG);
                break;
            case NIGHT_MODE_NIGHT:
                nightNightTab.setBackground(whiteBG);
                break;
        }
    }

    /**
     * Select orientation tab in view.
     *
     * @param mode CAMERA_ORIENTATION_NORMAL, CAMERA_ORIENTATION_FLIP
     */
    private void selectOrientationTab(boolean mode) {
        Drawable grayBG = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.bg_gray_rounded);
        Drawable whiteBG = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.bg_white_rounded);

        // Both tabs are reset to gray, so only the one chosen below is highlighted.
        orientationZeroTab.setBackground(grayBG);
        orientationFlipTab.setBackground(grayBG);

        if (mode == CAMERA_ORIENTATION_FLIP) {
            orientationFlipTab.setBackground(whiteBG);
        } else {
            orientationZeroTab.setBackground(whiteBG);
        }
    }

    /**
     * Setting value of parameter when user changed.
     *
     * @param param selected parameter [COLOR_PARAMETER]
     * @param value selected value
     */
    private void prepareColorDataToSend(COLOR_PARAMETER param, int value) {
        // Stores the value under the parameter that was chosen, then sends all five values, so the
        // camera also receives the values that did not change.
        switch (param) {
            case BRIGHT:
                currentBright = value;
                break;
            case CONTRAST:
                currentContrast = value;
                break;
            case GAMMA:
                currentGamma = value;
                break;
            case HUE:
                currentHue = value;
                break;
            case SATURATION:
                currentSaturation = value;
                break;
        }

        sendNewVideoColorValue();
    }

    /**
     * Sending request to change parameter.
     */
    private void sendNewVideoColorValue() {

        // Without a control url nothing is sent, and the new value stays stored locally only.
        if (cameraInfo.getUrl() == null || cameraInfo.getUrl().isEmpty()) return;
        // Camera control address
        final String url = cameraInfo.getUrl();
        // Retrofit's enqueue runs the request off the main thread and, on Android, delivers the
        // callbacks on the main thread, so they can update views directly.
        bottomProgressBar.setVisibility(View.VISIBLE);
        CameraControlRetrofitService.getApi(url)
                .requestToChangeVideoColor(currentBright, currentContrast, currentSaturation, currentHue, currentGamma)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {

                        bottomProgressBar.setVisibility(View.GONE);

                        // Success is judged by the HTTP status alone; the String body is not
                        // examined.
                        if (response.isSuccessful()) {

                            Toast.makeText(SYTATORApplication.getAppContext(),
                                    "Настройки цвета сохранены",
                                    Toast.LENGTH_SHORT).show();

                        } else {
                            Toast.makeText(SYTATORApplication.getAppContext(),
                                    "Ошибка. Не удалось сохранить настройки цвета.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        bottomProgressBar.setVisibility(View.GONE);
                        Toast.makeText(SYTATORApplication.getAppContext(),
                                "Ошибка. Не удалось сохранить настройки цвета.",
                                Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * Sending request to change parameter.
     *
     * @param mode CAMERA_ORIENTATION_NORMAL, CAMERA_ORIENTATION_FLIP
     */
    private void changeRotationOnCamera(boolean mode) {

        // The url check comes before the demo check, so with no url, demo users see no toast and
        // the tab keeps the highlight that was just set.
        if (cameraInfo.getUrl() == null || cameraInfo.getUrl().isEmpty()) return;

        if (MobileRetrofitService.getInstance().isDemo()){
            setDefaultParameters();
            Toast.makeText(getContext(),R.string.error_demo_user_access,Toast.LENGTH_SHORT).show();
            return;
        }

        // Camera control address
        final String url = cameraInfo.getUrl();
        bottomProgressBar.setVisibility(View.VISIBLE);

        // The same flag is passed as both arguments of the flip request.
        CameraControlRetrofitService.getApi(url)
                .requestToFlipVertically(mode, mode)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {

                        bottomProgressBar.setVisibility(View.GONE);

                        if (response.isSuccessful()) {

                            Toast.makeText(SYTATORApplication.getAppContext(),
                                    "Настройки ориентации изображения сохранены",
                                    Toast.LENGTH_SHORT).show();

                        } else {
                            Toast.makeText(SYTATORApplication.getAppContext(),
                                    "Ошибка. Не удалось сохранить настройки ориентации изображения.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        bottomProgressBar.setVisibility(View.GONE);
                        Toast.makeText(SYTATORApplication.getAppContext(),
                                "Ошибка. Не удалось сохранить настройки ориентации изображения.",
                                Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * Sending request to change parameter.
     *
     * @param mode NIGHT_MODE_AUTO, NIGHT_MODE_DAY, NIGHT_MODE_NIGHT
     */
    private void changeDayNightOnCamera(int mode) {

        // Follows the same order as changeRotationOnCamera: the url check, then the demo reset,
        // then a single request carrying the NIGHT_MODE code unchanged.
        if (cameraInfo.getUrl() == null || cameraInfo.getUrl().isEmpty()) return;

        if (MobileRetrofitService.getInstance().isDemo()){
            setDefaultParameters();
            Toast.makeText(getContext(),R.string.error_demo_user_access,Toast.LENGTH_SHORT).show();
            return;
        }
        // Camera control address
        final String url = cameraInfo.getUrl();
        bottomProgressBar.setVisibility(View.VISIBLE);
        CameraControlRetrofitService.getApi(url)
                .requestToDayNightMode(mode)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {

                        bottomProgressBar.setVisibility(View.GONE);

                        if (response.isSuccessful()) {

                            Toast.makeText(SYTATORApplication.getAppContext(),
                                    "Настройки ночного режима сохранены",
                                    Toast.LENGTH_SHORT).show();

                        } else {
                            Toast.makeText(SYTATORApplication.getAppContext(),
                                    "Ошибка. Не удалось сохранить настройки ночного режима.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        bottomProgressBar.setVisibility(View.GONE);
                        Toast.makeText(SYTATORApplication.getAppContext(),
                                "Ошибка. Не удалось сохранить настройки ночного режима.",
                                Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * Get wide video color config.
     */
    private void getCurrentVideoColorConfig() {

        // Without a url, or in demo mode, the controls are set to defaults instead of asking the
        // camera; this is where the screen gets its first highlights in those cases.
        if (cameraInfo.getUrl() == null || cameraInfo.getUrl().isEmpty() || MobileRetrofitService.getInstance().isDemo()){
            setDefaultParameters();
            return;
        }

        final String url = cameraInfo.getUrl();
        bottomProgressBar.setVisibility(View.VISIBLE);
        CameraControlRetrofitService.getApi(url)
                .requestGetConfigByName("VideoColor")
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        bottomProgressBar.setVisibility(View.GONE);
                        // An unsuccessful reply or a failure leaves the stored values as they
                        // were, which at first means COLOR_SEEK_DEFAULT.
                        if (response.isSuccessful()) {
                            String rawResponse = response.body();
                            parseCurrentVideoColorConfig(rawResponse);
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        bottomProgressBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Parse wide video settings after request.
     *
     * @param body String response
     */
    private void parseCurrentVideoColorConfig(String body) {
        // ready() stays true for a StringReader until it is closed, so the loop actually ends when
        // readLine returns null at the end of the text.
        BufferedReader bufReader = new BufferedReader(new StringReader(body));

        String line = null;
        String bright = null;
        String contrast = null;
        String saturation = null;
        String hue = null;
        String gamma = null;
        try {
            while ((bufReader.ready())) {
                line = bufReader.readLine();
                if (line == null) {
                    break;
                } else if (line.contains("table.VideoColor[0][0].Brightness=")) {
                    // Keys are found with contains, and the value is everything after the first
                    // '=': table.VideoColor[0][0].Brightness=60 gives "60"; if a key appears on
                    // several lines, the last one wins.
                    bright = line.substring(line.indexOf("=") + 1);
                } else if (line.contains("table.VideoColor[0][0].Contrast=")) {
                    contrast = line.substring(line.indexOf("=") + 1);
                } else if (line.contains("table.VideoColor[0][0].Saturation=")) {
                    saturation = line.substring(line.indexOf("=") + 1);
                } else if (line.contains("table.VideoColor[0][0].Hue=")) {
                    hue = line.substring(line.indexOf("=") + 1);
                } else if (line.contains("table.VideoColor[0][0].Gamma=")) {
                    gamma = line.substring(line.indexOf("=") + 1);
                }
            }

            bufReader.close();

            // The stored values change here and the seek bar is refreshed for the selected tab;
            // a key missing from the reply keeps its previous value.
            if (bright != null) {
                // Integer.parseInt requires a plain decimal integer for each value that is found.
                currentBright = Integer.parseInt(bright);
            }

            if (contrast != null) {
                currentContrast = Integer.parseInt(contrast);
            }

            if (saturation != null) {
                currentSaturation = Integer.parseInt(saturation);
            }

            if (hue != null) {
                currentHue = Integer.parseInt(hue);
            }

            if (gamma != null) {
                currentGamma = Integer.parseInt(gamma);
            }

            // Re-applies the current tab, so the bar shows the freshly read value of the parameter
            // being edited.
            selectColorTab(currentSelectedColorTab);


        } catch (IOException e) {
            Log.e("VideoSettingsFragment", "Error parseCurrentVideoColorConfig", e);
        }

    }

    /**
     * Get current video in parameters.
     */
    private void getCurrentCameraVideoOptionConfig() {

        // Unlike the color request, this just returns; the same url and demo conditions already
        // make getCurrentVideoColorConfig set the default highlights.
        if (cameraInfo.getUrl() == null || cameraInfo.getUrl().isEmpty() || MobileRetrofitService.getInstance().isDemo())
            return;

        final String url = cameraInfo.getUrl();
        bottomProgressBar.setVisibility(View.VISIBLE);
        CameraControlRetrofitService.getApi(url)
                .requestGetConfigByName("VideoInOptions")
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        bottomProgressBar.setVisibility(View.GONE);
                        if (response.isSuccessful()) {
                            String rawResponse = response.body();
                            parseVideoInOptions(rawResponse);
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        bottomProgressBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Parse current video in parameters after request.
     *
     * @param body String response
     */
    private void parseVideoInOptions(String body) {
        BufferedReader bufReader = new BufferedReader(new StringReader(body));

        String line = null;
        String dayNightColor = null;
        String flip = null;

        try {

            while ((bufReader.ready())) {
                line = bufReader.readLine();
                if (line == null) {
                    break;
                } else if (line.contains("table.VideoInOptions[0].DayNightColor=")) {
                    dayNightColor = line.substring(line.indexOf("=") + 1);
                    // The raw code becomes a label, and the label picks the tab below: 1 selects
                    // auto, 0 selects day, and any other value selects night.
                    if (dayNightColor.equals("1")) {
                        dayNightColor = "Авто";
                    } else if (dayNightColor.equals("0")) {
                        dayNightColor = "День";
                    } else {
                        dayNightColor = "Ночь";
                    }


                } else if (line.contains("table.VideoInOptions[0].Flip=")) {
                    flip = line.substring(line.indexOf("=") + 1);
                    // Only the exact text false means normal; any other value, such as true,
                    // becomes 180 and selects the flipped tab.
                    if (flip.equals("false")) {
                        flip = "0";
                    } else {
                        flip = "180";
                    }
                }
            }

            bufReader.close();

            // Only a key that is present in the reply changes its tabs; otherwise they keep their
            // current backgrounds.
            if (dayNightColor != null) {
                if (dayNightColor.equals("Авто")) {
                    selectNightModeTab(NIGHT_MODE_AUTO);
                } else if (dayNightColor.equals("День")) {
                    selectNightModeTab(NIGHT_MODE_DAY);
                } else {
                    selectNightModeTab(NIGHT_MODE_NIGHT);
                }
            }

            if (flip != null) {
                if (flip.equals("0")) {
                    selectOrientationTab(CAMERA_ORIENTATION_NORMAL);
                } else {
                    selectOrientationTab(CAMERA_ORIENTATION_FLIP);
                }
            }


        } catch (IOException e) {
            Log.e("VideoSettingsFragment", "Error parseVideoInOptions", e);
        }

    }

    /**
     * Performing stream link.
     */
    private void playLiveUrl(String devcode) {
        // Only SUCCESS starts playback; every other state is ignored, which leaves the spinner
        // showing.
        SytatorRetrofitService.SytatorServiceCallbacks.OnStreamUrl callbacks = (state, url) -> {
            switch (state) {
                case SUCCESS:
                    play(url);
                    break;
                default:
            }
        };

        // The lookup runs asynchronously, and the callback passes its url to play.
        SytatorRetrofitService.getInstance().getStreamUrl(devcode, callbacks);
    }

    /**
     * Preparing player and show video.
     */
    private void play(String url) {
        // A null or empty url shows a toast and leaves the player without a source.
        if (url == null || url.equals(""))
            Toast.makeText(SYTATORApplication.getAppContext(), "error: video link is empty", Toast.LENGTH_LONG).show();
        else {
            // This is the MediaSource representing the media to be played.
            RtmpDataSource.Factory rtmpDataSourceFactory = new RtmpDataSource.Factory();
            // The stream is read over RTMP through RtmpDataSource and wrapped as a progressive
            // source built from the url.
            ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(rtmpDataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(url));

            // Prepare the player with the source.
            player.setMediaSource(videoSource);
            // prepare starts loading, and setPlayWhenReady(true) begins playback once enough is
            // buffered; the listener then hides the spinner.
            player.prepare();
            player.setPlayWhenReady(true);
        }
    }

}
