/*
 * Base for the camera-screen tests. It builds a session (the demo token, or a signed-in account
 * with one camera), finds a CameraInfo among the app's cameras and starts CameraActivity through a
 * Robolectric controller kept in controller and camera. Playback is checked by reading the uri of
 * the media item handed to a view's player, polled with await while drawRuler renders the
 * TimeRuler so that choices made on it get reported. archive, yesterdayAt and dayOfMonth share the
 * Europe/Moscow zone, so expected addresses, times and calendar days agree. findByText walks a
 * view tree for tests that must tap a cell by its label.
 */
package ru.sytator.mobile.sytator.ui.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerControlView;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.sytator.mobile.sytator.AppTest;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.custom.TimeRuler;

/**
 * The camera screen as the app opens it: a demo or signed-in session, the cameras from
 * dev_and_groups (CamerasRepository, as the cameras tab gets them) and CameraActivity started with
 * the tab's intent (extra "camera_info"). Video isn't decoded here: a job ends in the player that
 * was handed the right media source.
 */
public abstract class CameraTest extends AppTest {

    /**
     * Set by open(Intent); subclasses use it for lifecycle and configuration changes.
     */
    protected ActivityController<CameraActivity> controller;
    protected CameraActivity camera;

    /**
     * Sets the demo token on the shared service instance, so later calls run as the demo user.
     */
    protected static void demoSession() {
        MobileRetrofitService.getInstance().setAuthToken("DEMO_AUTH_TOKEN_PLACEHOLDER");
    }

    /** A signed-in user with one camera (tariff 2, off until a test turns it on); its devcode. */
    protected static String signInWithCamera(String phone, boolean tariffActive) {
        server.addAccount(phone, "secret123");
        // The serial is "SN" plus the phone, so each test phone gets its own camera; tariff "2" is
        // created inactive.
        String devcode = server.addCamera(phone, "SN" + phone, "SCI-1", "Кухня", "2", false);
        if (tariffActive) server.setTariffActive(devcode, true);
        signIn(phone, "secret123");
        return devcode;
    }

    /**
     * Either a name or a devcode matches; the first match in list order wins, and no match fails
     * the test.
     */
    protected static CameraInfo camera(String nameOrDevcode) {
        for (CameraInfo c : cameras()) {
            if (c.getName().equals(nameOrDevcode) || c.getDevcode().equals(nameOrDevcode)) return c;
        }
        throw new AssertionError("no camera " + nameOrDevcode);
    }

    /** MainCamerasFragment.navigateToCamera */
    protected CameraActivity open(CameraInfo info) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class);
        intent.putExtra("camera_info", info);
        return open(intent);
    }

    protected CameraActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        camera = controller.get();
        // Lets work posted during start-up run before the test reads views.
        idle();
        return camera;
    }

    protected Player player(int playerViewId) {
        CustomPlayerView view = camera.findViewById(playerViewId);
        return ((PlayerControlView) view.findViewById(R.id.playerControlsView)).getPlayer();
    }

    /** The media source the player was last handed, or null. */
    protected String source(int playerViewId) {
        MediaItem item = player(playerViewId).getCurrentMediaItem();
        // Null both before any item is set and for an item without a local configuration.
        return item == null || item.localConfiguration == null ? null : item.localConfiguration.uri.toString();
    }

    protected String mainSource() {
        return source(R.id.custom_video_player_main);
    }

    /** Waits for the main player to be handed a source that satisfies the check. */
    protected String awaitMainSource(java.util.function.Predicate<String> check) {
        // await repeats this check; drawing the ruler on each pass lets a choice made on the ruler
        // change the source while the test waits.
        await(() -> {
            drawRuler();
            return mainSource() != null && check.test(mainSource());
        });
        return mainSource();
    }

    /** Waits, frame after frame, for the main player to be handed this source. */
    protected String awaitMainSource(String expected) {
        await(() -> {
            drawRuler();
            return expected.equals(mainSource());
        });
        return mainSource();
    }

    /** The HLS address the stand-in hands out for the camera's archive from begin (ms) on. */
    protected static String archive(String devcode, long beginMillis, long durationSec) {
        Uri base = Uri.parse(server.baseUrl());
        return "https://" + base.getHost() + ":" + base.getPort() + "/archive/" + devcode + "/"
                + beginMillis / 1000 + "/" + durationSec + "/index.m3u8";
    }

    /** That hour of yesterday in the stand-in cameras' zone. */
    protected static long yesterdayAt(int hour, int minute) {
        // Seconds and nanos are zeroed, so the value is a whole minute and divides evenly into the
        // seconds used in archive addresses.
        return ZonedDateTime.now(ZoneId.of("Europe/Moscow")).minusDays(1)
                .withHour(hour).withMinute(minute).withSecond(0).withNano(0).toInstant().toEpochMilli();
    }

    protected static int dayOfMonth(long millis) {
        // The same zone as yesterdayAt, so the day number matches the day the events were placed
        // on.
        return java.time.Instant.ofEpochMilli(millis).atZone(ZoneId.of("Europe/Moscow")).getDayOfMonth();
    }

    protected TimeRuler ruler() {
        return camera.findViewById(R.id.camera_seek_bar);
    }

    /**
     * False until the first draw; after that, the ruler is drawn again only when it is dirty.
     */
    private boolean rulerDrawn;

    /**
     * A frame of the time ruler when it asks for one (as a device draws an invalidated view): it
     * reports a pending choice when drawn. Its clock thread invalidates it every second.
     */
    protected void drawRuler() {
        TimeRuler ruler = ruler();
        // A ruler not yet laid out has zero size and can't back a bitmap, so it is skipped until
        // it has one.
        if (ruler.getWidth() > 0 && ruler.getHeight() > 0 && (!rulerDrawn || ruler.isDirty())) {
            rulerDrawn = true;
            // The bitmap is thrown away; only the side effects of draw matter.
            ruler.draw(new Canvas(Bitmap.createBitmap(ruler.getWidth(), ruler.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** A finger tap on the ruler at x (px from its left edge). */
    protected void tapRuler(float x) {
        TimeRuler ruler = ruler();
        // Both events share one down time, and the up event comes 50 ms later at the same point.
        long t = SystemClock.uptimeMillis();
        float y = ruler.getHeight() / 2f;
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The first view under root of that class (by simple name, null: any) showing that text. */
    protected static View findByText(View root, String className, String text) {
        // A null className matches any TextView. The search is depth-first, checking each view
        // before its children, so the first match in child order is returned.
        if ((className == null || root.getClass().getSimpleName().equals(className)) && root instanceof android.widget.TextView
                && text.equals(((android.widget.TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByText(((ViewGroup) root).getChildAt(i), className, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
