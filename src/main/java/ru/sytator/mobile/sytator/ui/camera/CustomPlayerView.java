/*
 * A FrameLayout that wraps an ExoPlayer rendering into a zoomable surface, with overlay controls,
 * a progress spinner, a blurred poster, a highlight stroke and an add button. playLink picks an
 * HLS source for archive playback or an RTMP progressive source for live. A waiting flag, set
 * there and cleared by any player callback, drops further playLink calls until the player reports
 * back. Button taps and playback end go to a CustomPlayerListener, which decides what to play
 * next. Surface callbacks attach and detach the player's video output; other helpers capture
 * screenshots with PixelCopy and paint the surface black through a temporary EGL context.
 */
package ru.sytator.mobile.sytator.ui.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.rtmp.RtmpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.PlayerControlView;

import com.otaliastudios.zoom.ZoomSurfaceView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;

public class CustomPlayerView extends FrameLayout {

    /**
     * resumePlayer, saveScreenShot and the STATE_ENDED handler call the listener without a null
     * check, so one must be set before those paths run; the button handlers skip the call when it
     * is null.
     */
    public interface CustomPlayerListener {
        void onExitFullScreenClick();

        void onPlayBtnClick();

        void onSoundMuteClick();

        void playArchive();

        void playNextAlert();

        void playPrevAlert();

        void playLive();

        void onSuccessSaveScreenshot();

        void onFailSaveScreenshot();
    }

    private final ExoPlayer player;
    private final ZoomSurfaceView zoomSurfaceView;
    private final ConstraintLayout controlsContainer;
    private final PlayerControlView playerControlView;
    private final ProgressBar progressBar;
    private final ImageView itemStroke;
    private final ImageView blur;

    private ImageView soundMuteBtn;

    private ImageView playPauseBtn;

    /**
     * Sizes are in pixels, not dp; each object is shared and its gravity is set again on every
     * use.
     */
    private final FrameLayout.LayoutParams bigParams = new FrameLayout.LayoutParams(100, 100);
    private final FrameLayout.LayoutParams smallParams = new FrameLayout.LayoutParams(50, 50);

    /**
     * Set by playLink and cleared by onPlayerError, onPlaybackStateChanged and onIsPlayingChanged.
     * While true, playLink returns at once, so a request made before the player reacts to the
     * previous one is dropped, not queued.
     */
    private boolean isWaiting = false;
    /**
     * Flipped by each ACTION_UP on the surface to toggle the controls.
     */
    private boolean isControlsShow = true;

    private final ImageView plusBtn;

    /**
     * Records the source type of the last playLink; resumePlayer, plusShow and the STATE_ENDED
     * handler read it.
     */
    private boolean isArchivePlay;

    private CustomPlayerListener listener;

    public void setListener(CustomPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Uses findViewById, so it must run after the layout is inflated, as the constructor does.
     * Zoom buttons act on the surface directly; the others only notify the listener.
     */
    private void initControlsContainerItems() {
        ImageView skipPrevBtn = (ImageView) findViewById(R.id.skip_prev_btn);
        skipPrevBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.playPrevAlert();
                }
            }
        });

        ImageView skipNextBtn = (ImageView) findViewById(R.id.skip_next_btn);
        skipNextBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.playNextAlert();
                }
            }
        });


        playPauseBtn = (ImageView) findViewById(R.id.play_pause_btn);
        playPauseBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPlayBtnClick();
                }
            }
        });

        ImageView zoomOutBtn = (ImageView) findViewById(R.id.zoom_minus);
        zoomOutBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomOut();
            }
        });

        ImageView zoomInBtn = (ImageView) findViewById(R.id.zoom_plus);
        zoomInBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomIn();
            }
        });

        soundMuteBtn = (ImageView) findViewById(R.id.sound_up_down_btn);
        soundMuteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSoundMuteClick();
                }
            }
        });

        ImageView fullScreenExitBtn = (ImageView) findViewById(R.id.fullscreen_exit_btn);
        fullScreenExitBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onExitFullScreenClick();
                }
            }
        });
    }

    public void playLink(String url, boolean isArchivePlay) {
        // A second call before any player callback is ignored, including one with a different URL.
        if (isWaiting) return;

        setWaiting();

        this.isArchivePlay = isArchivePlay;

        // Clears the previous media before the new source is set, so nothing of the old stream
        // keeps playing.
        stop();
        plusHide();

        if (isArchivePlay) {
            // Archive links are loaded as HLS through the default data source.
            DefaultDataSource.Factory dataSourceFactory =
                    new DefaultDataSource.Factory(getContext());

            HlsMediaSource mediaSource =
                    new HlsMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(MediaItem.fromUri(url));

            player.setMediaSource(mediaSource);
            player.prepare();
            player.setPlayWhenReady(true);
        } else {
            // Live links go through an RTMP data source with a progressive source, so the URL must
            // be an RTMP address.
            RtmpDataSource.Factory rtmpDataSourceFactory = new RtmpDataSource.Factory();
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(rtmpDataSourceFactory).createMediaSource(MediaItem.fromUri(url));

            player.setMediaSource(mediaSource);
            player.prepare();
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Does nothing while already playing. In STATE_IDLE, for example after stop or an error, there
     * is no media to resume, so the listener is asked to reload: archive only when the camera's
     * tariff is active, otherwise live. In any other state the loaded media is resumed in place.
     */
    public void resumePlayer(CameraInfo cameraInfo) {
        if (!player.isPlaying()) {
            if (player.getPlaybackState() == Player.STATE_IDLE) {
                if (isArchivePlay) {
                    if (cameraInfo.isTariffActive()) {
                        listener.playArchive();
                    } else {
                        listener.playLive();
                    }
                } else {
                    listener.playLive();
                }
            } else {
                player.setPlayWhenReady(true);
                player.play();
            }
        }
    }

    /**
     * Only the icon changes here; the listener decides when to call play or pause.
     */
    public void play() {
        player.play();
        if (playPauseBtn != null) {
            playPauseBtn.setImageDrawable(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.pause));
        }
    }

    public void pause() {
        player.pause();
        plusHide();
        if (playPauseBtn != null) {
            playPauseBtn.setImageDrawable(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.play_arrow));
        }
    }


    /**
     * Changes only the icon; enableAudio sets the actual volume, so callers keep the two in step.
     */
    public void setAudioEnableBtnState(boolean enableAudio) {
        if (soundMuteBtn != null) {
            if (enableAudio) {
                soundMuteBtn.setImageDrawable(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.volume_up));
            } else {
                soundMuteBtn.setImageDrawable(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.volume_off));
            }
        }
    }

    /**
     * The waiting flag is written through these synchronized setters.
     */
    private synchronized void setWaiting() {
        this.isWaiting = true;
    }

    private synchronized void resetWaiting() {
        this.isWaiting = false;
    }

    /**
     * Leaves the player in STATE_IDLE with no media but still usable, unlike release; resumePlayer
     * treats that idle state as needing a reload.
     */
    public void stop() {
        player.setPlayWhenReady(false);
        player.stop();
        player.clearMediaItems();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }


    /**
     * Full volume or silence; the mute icon is not touched here.
     */
    public void enableAudio(boolean isAudioEnable) {
        if (isAudioEnable) {
            player.setVolume(1.0f);
        } else {
            player.setVolume(0f);
        }
    }

    public void showSurface() {
        zoomSurfaceView.setVisibility(VISIBLE);
    }

    public void goneSurface() {
        zoomSurfaceView.setVisibility(GONE);
    }

    public void setProgressBig() {
        bigParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(bigParams);
    }

    public void setProgressSmall() {
        smallParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(smallParams);
    }

    public void showVideoProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        plusHide();
    }

    public void hideVideoProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The player control view is always shown, but the extra controls container only when the
     * fullscreen flag was set through setFullScreenFlag.
     */
    public void showAllControls() {
        playerControlView.setVisibility(View.VISIBLE);
        if (isFullScreen) {
            controlsContainer.setVisibility(View.VISIBLE);
        }
        playerControlView.show();
    }

    public void hideAllControls() {
        playerControlView.setVisibility(View.GONE);
        controlsContainer.setVisibility(View.GONE);
        playerControlView.hide();
    }

    private boolean isFullScreen;

    public void setFullScreenFlag(boolean isFullScreen) {
        this.isFullScreen = isFullScreen;
    }

    public void resumeZoomView() {
        zoomSurfaceView.onResume();
    }

    public void showStroke() {
        itemStroke.setVisibility(VISIBLE);
    }

    public void hideStroke() {
        itemStroke.setVisibility(GONE);
    }

    /**
     * Blurs the camera poster with radius 75 and sampling 1 into the overlay image.
     */
    public void showBlur(CameraInfo cameraInfo) {
        blur.setVisibility(View.VISIBLE);
        Picasso.get()
                .load(cameraInfo.getPosterURL())
                .transform(new BlurTransformation(
                                getContext(),
                                75,
                                1
                        )
                )
                .into(blur);
    }

    public void hideBlur() {
        blur.setVisibility(View.GONE);
    }

    public void zoomIn() {
        if (zoomSurfaceView != null) {
            zoomSurfaceView.zoomIn();
        }
    }

    public void zoomOut() {
        if (zoomSurfaceView != null) {
            zoomSurfaceView.zoomOut();
        }
    }

    public void pauseZoomView() {
        if (zoomSurfaceView != null) {
            zoomSurfaceView.onPause();
        }
    }

    /**
     * Detaches the video output; the surface-created callback attaches it again.
     */
    public void resetVideoZoomSurface() {
        player.setVideoSurface(null);
    }

    /**
     * Ends the player's threads, decoders and connections; the view plays nothing after this.
     */
    public void release() {
        player.release();
    }

    public ZoomSurfaceView getSurface() {
        return zoomSurfaceView;
    }

    public void removeDefaultStroke() {
        zoomSurfaceView.setBackground(null);
    }

    /**
     * The bitmap takes the surface's current size, so the view must already be laid out with a
     * nonzero width and height, or createBitmap throws.
     */
    public void saveScreenShot(CameraInfo cameraInfo) {
        Bitmap bitmap = Bitmap.createBitmap(zoomSurfaceView.getWidth(), zoomSurfaceView.getHeight(),
                Bitmap.Config.ARGB_8888);
        // A dedicated thread receives the PixelCopy result, so compression and file writing happen
        // off the main thread; it is quit at the end of the callback on both the success and
        // failure paths.
        HandlerThread handlerThread = new HandlerThread("PixelCopier");
        handlerThread.start();
        // The listener's success and failure callbacks run on this background thread, not the main
        // thread.
        PixelCopy.request(zoomSurfaceView, bitmap, copyResult -> {
            if (copyResult == PixelCopy.SUCCESS) {
                try {
                    // The time comes from the service timezone; with pattern "d-MMMM_HH-mm" and an
                    // English locale a capture reads like
                    // "Front_screenshot_saved_5-March_14-07.jpg". Two captures in the same minute
                    // share a name, and the second overwrites the first.
                    Calendar calendar =
                            Calendar.getInstance(ClientBuildConfig.SERVICE_TIMEZONE);
                    Date time =
                            calendar.getTime();

                    SimpleDateFormat dateFormat =
                            new SimpleDateFormat("d-MMMM_HH-mm",
                                    Locale.getDefault());

                    String savedName = cameraInfo.getName() + "_screenshot_saved_" + dateFormat.format(time) + ".jpg";
                    String documentsDir =
                            String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS));

                    File file = new File(documentsDir, savedName);

                    OutputStream fOutputStream = new FileOutputStream(file);

                    // Written as JPEG at quality 85.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOutputStream);


                    fOutputStream.flush();

                    fOutputStream.close();

                    // Adds the saved file to the system image gallery, with the file name as both
                    // title and description.
                    MediaStore.Images.Media.insertImage(SYTATORApplication.getAppContext().getContentResolver(),
                            file.getAbsolutePath(), file.getName(), file.getName());
                    listener.onSuccessSaveScreenshot();
                } catch (Exception e) {
                    listener.onFailSaveScreenshot();
                    Log.e("CustomPlayerView", "Error saveScreenShot", e);
                }
            } else {
                listener.onFailSaveScreenshot();
            }

            handlerThread.quitSafely();
        }, new Handler(handlerThread.getLooper()));
    }

    public void clearVideoSurface() {
        final Surface surface = zoomSurfaceView.getSurface();
        clearSurface(surface);
    }

    /**
     * Runs 500 ms later on the main thread; if by then the surface is null or no longer valid,
     * nothing is drawn.
     */
    private void clearSurface(final Surface surface) {
        new Handler(Looper.getMainLooper())
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (surface != null && surface.isValid()) {
                            final EGL10 egl = (EGL10) EGLContext.getEGL();
                            final EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                            egl.eglInitialize(display, null);
                            // Draw a single black frame onto the surface with a temporary EGL context.
                            final int[] attribList = new int[]{
                                    EGL10.EGL_RED_SIZE, 8,
                                    EGL10.EGL_GREEN_SIZE, 8,
                                    EGL10.EGL_BLUE_SIZE, 8,
                                    EGL10.EGL_ALPHA_SIZE, 8,
                                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                                    EGL10.EGL_NONE, 0,
                                    EGL10.EGL_NONE
                            };
                            // Only the first matching config is requested and used.
                            EGLConfig[] configs = new EGLConfig[1];
                            int[] numConfigs = new int[1];
                            egl.eglChooseConfig(display, attribList, configs, 1, numConfigs);
                            EGLConfig config = configs[0];
                            // A GLES 2 context is needed for the GLES20 clear calls below.
                            EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                                    new int[]{
                                            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                                            EGL10.EGL_NONE
                                    });
                            EGLSurface eglSurface = egl.eglCreateWindowSurface(display, config, surface,
                                    new int[]{
                                            EGL10.EGL_NONE
                                    });
                            // Clears to opaque black and swaps once to show it, then destroys the
                            // surface and context, unbinds and terminates the display, so nothing
                            // from this single frame stays connected to the surface.
                            egl.eglMakeCurrent(display, eglSurface, eglSurface, context);
                            GLES20.glClearColor(0, 0, 0, 1);
                            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                            egl.eglSwapBuffers(display, eglSurface);
                            egl.eglDestroySurface(display, eglSurface);
                            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                            egl.eglDestroyContext(display, context);
                            egl.eglTerminate(display);
                        }
                    }
                }, 500);
    }

    /**
     * Shown only during live playback; in archive mode the button stays hidden.
     */
    public void plusShow() {
        if (plusBtn != null && !isArchivePlay) {
            plusBtn.setVisibility(View.VISIBLE);
        }
    }

    public void plusHide() {
        if (plusBtn != null) {
            plusBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Views are looked up and wired before the player is built; the player is bound to the control
     * view last.
     */
    public CustomPlayerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_custom_player, this, true);

        playerControlView = (PlayerControlView) view.findViewById(R.id.playerControlsView);

        zoomSurfaceView = (ZoomSurfaceView) view.findViewById(R.id.zoom_surface_player_view);

        zoomSurfaceView.setBackgroundColor(ContextCompat.getColor(context, R.color.black));

        // player is assigned further down in this constructor; these callbacks rely on it being
        // set by the time the surface reports creation.
        zoomSurfaceView.addCallback(new ZoomSurfaceView.Callback() {

            @Override
            public void onZoomSurfaceCreated(@NonNull ZoomSurfaceView surfaceView) {
                player.setVideoSurface(surfaceView.getSurface());
            }

            @Override
            public void onZoomSurfaceDestroyed(@NonNull ZoomSurfaceView surfaceView) {
                player.clearVideoSurface(surfaceView.getSurface());
            }
        });

        // Returns false so the zoom view still receives the touches for its own pan and pinch
        // gestures.
        zoomSurfaceView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (isControlsShow) {
                        isControlsShow = false;
                        hideAllControls();
                    } else {
                        isControlsShow = true;
                        showAllControls();
                    }
                }
                return false;
            }
        });


        plusBtn = findViewById(R.id.btn_plus_cam_on_multi);

        progressBar = findViewById(R.id.progressBarVideo);

        itemStroke = findViewById(R.id.layout_stroke);

        blur = findViewById(R.id.cloud_archive_block_video_image_blur);

        controlsContainer = (ConstraintLayout) findViewById(R.id.player_controls_container);

        initControlsContainerItems();

        // With extensions on, extension decoders are allowed and are tried after the built-in
        // decoders of the same type.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);

        player = new ExoPlayer.Builder(context, renderersFactory).build();

        Player.Listener playerEventListener = new Player.Listener() {

            // Clearing the flag on error lets a later playLink retry.
            @Override
            public void onPlayerError(PlaybackException error) {
                resetWaiting();
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                resetWaiting();
                Log.e("onPlaybackStateChanged", "player state = " + playbackState);
                // When an archive clip ends, the listener is asked for the next alert; a finished
                // live stream triggers nothing here.
                if (playbackState == Player.STATE_ENDED) {
                    if (isArchivePlay) {
                        listener.playNextAlert();
                    }
                }

                if (playbackState == Player.STATE_READY) {
                    Log.e("onPlaybackStateChanged", "player state = Player.STATE_READY");
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                resetWaiting();
                Log.e("onPlaybackStateChanged", "player .isPlaying() " + isPlaying);

                // While playing, the spinner is hidden and the add button removed; once playback
                // stops, plusShow shows the button again for live streams.
                if (isPlaying) {
                    progressBar.setVisibility(INVISIBLE);
                    plusHide();
                } else {
                    plusShow();
                }
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                // Passes the video's real dimensions so the zoom view can scale the picture to the
                // right aspect ratio.
                zoomSurfaceView.setContentSize(videoSize.width, videoSize.height);
            }
        };

        playerControlView.setPlayer(player);
        // The control view starts invisible until showAllControls makes it visible.
        playerControlView.setVisibility(INVISIBLE);
        player.addListener(playerEventListener);
    }
}
