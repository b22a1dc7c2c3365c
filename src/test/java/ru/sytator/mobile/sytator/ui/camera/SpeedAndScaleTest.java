/*
 * Checks two dialogs of the camera screen. The speed dialog appears only on archive playback. The
 * test opens the screen from an event with the extras the events tab sends, picks the third speed
 * and checks that the HLS rewind address carries speed 4 and a start second inside the event.
 * Pressing live puts the default speed back. The ruler scale dialog opens on a long press of the
 * ruler. The scale chosen there must be checked again after the screen is destroyed and reopened.
 */
package ru.sytator.mobile.sytator.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;

/**
 * The playback speed list (speed button, archive only) and the ruler scale list (long press on the
 * ruler) with their selection, as the camera screen uses ChangeVideoSpeedAdapter and
 * ChangeTimeRulerScaleAdapter.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedAndScaleTest extends CameraTest {

    /** The list of the dialog last shown; row at that position, laid out. */
    private static View listRow(int listId, int position) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        RecyclerView list = dialog.getWindow().getDecorView().findViewById(listId);
        // RecyclerView creates holders only for rows that are laid out. Scrolling to the row and
        // advancing the clock 20 ms lays it out, so findViewHolderForAdapterPosition does not
        // return null.
        list.scrollToPosition(position);
        advance(20);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean checked(View row, int checkBoxId) {
        return ((CheckBox) row.findViewById(checkBoxId)).isChecked();
    }

    @Test
    public void speedListPlaysTheArchiveFasterUntilLive() {
        // True gives a camera with a paid tariff, so the archive and the speed button are
        // available.
        String devcode = signInWithCamera("9123451351", true);
        long start = yesterdayAt(10, 0);
        server.addAlert(devcode, start, 30, "motion");
        CameraInfo info = camera(devcode);
        // the events tab opens the camera on that event
        open(new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("source", "events")
                .putExtra("startOf", start).putExtra("duration", 30_000L).putExtra("camera_info", info));
        // The screen must first play the archive of the event. The speed button is checked only
        // after that.
        awaitMainSource(archive(devcode, start, 30));

        TextView speed = camera.findViewById(R.id.camera_view_speed_btn);
        assertEquals(View.VISIBLE, speed.getVisibility());
        speed.performClick();
        idle();
        // Before any choice, the first row, normal speed, is the checked one.
        assertTrue(checked(listRow(R.id.video_speed_list_rv, 0), R.id.speed_video_checkbox));
        // A click on the row's container, not on its checkbox, selects the speed. Row 2 is the x4
        // row, as the label checked next shows.
        listRow(R.id.video_speed_list_rv, 2).findViewById(R.id.change_video_speed_one_item_container).performClick();
        idle();
        assertEquals("x4", speed.getText().toString());
        String fast = mainSource();
        String prefix = "https://" + info.getStorageDomain() + "/nvr/hlsrew/4/" + devcode + "/";
        assertTrue(fast, fast.startsWith(prefix) && fast.endsWith("/30/index.m3u8"));
        // The path segments are nvr, hlsrew, 4, devcode, start second, 30, index.m3u8, so index 4
        // is the start second. For example, a start of 1 700 000 000 000 ms must give a value from
        // 1 700 000 000 up to 1 700 000 029.
        long from = Long.parseLong(Uri.parse(fast).getPathSegments().get(4));
        assertTrue(fast, from >= start / 1000 && from < start / 1000 + 30);

        speed.performClick();
        idle();
        // When the dialog opens again, it checks the current speed and unchecks the default, so
        // only one row is checked.
        assertTrue(checked(listRow(R.id.video_speed_list_rv, 2), R.id.speed_video_checkbox));
        assertFalse(checked(listRow(R.id.video_speed_list_rv, 0), R.id.speed_video_checkbox));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // live plays at normal speed again
        camera.findViewById(R.id.camera_view_live_btn).performClick();
        awaitMainSource(s -> s.startsWith("rtmp:"));
        // Going live puts the speed label back to the default text.
        assertEquals(camera.getString(R.string.default_playback_speed), speed.getText().toString());
    }

    /**
     * Presses at one tenth of the ruler's width and half its height. The clock is advanced 750 ms
     * between down and up, which counts as a long press. The up event uses the same point, so the
     * gesture is not a drag.
     */
    private void longPressRuler() {
        long t = SystemClock.uptimeMillis();
        float x = ruler().getWidth() * 0.1f;
        float y = ruler().getHeight() / 2f;
        ruler().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        advance(750);
        ruler().dispatchTouchEvent(MotionEvent.obtain(t, t + 750, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void rulerScaleIsChosenByLongPressAndKeptForTheNextOpening() {
        demoSession();
        CameraInfo hall = camera("Прихожая");
        open(hall);
        awaitMainSource(s -> s.startsWith("rtmp:"));

        longPressRuler();
        // The first scale row is checked until a scale is chosen.
        assertTrue(checked(listRow(R.id.change_time_ruler_scale_list_rv, 0), R.id.time_ruler_scale_checkbox));
        View hour = listRow(R.id.change_time_ruler_scale_list_rv, 2);
        // Row 2 is the one-hour scale, so the next open must find this row checked.
        assertEquals("1 час", ((TextView) hour.findViewById(R.id.time_ruler_scale_checkbox)).getText().toString());
        hour.findViewById(R.id.change_time_ruler_scale_one_item_container).performClick();
        idle();
        // Picking a scale closes the dialog without a separate confirm.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Destroys the screen so the reopened one can only know the scale from what was stored.
        controller.pause().stop().destroy();
        open(hall);
        awaitMainSource(s -> s.startsWith("rtmp:"));
        // The checks below use the dialog shown by this second long press, which lists the stored
        // choice.
        longPressRuler();
        assertTrue(checked(listRow(R.id.change_time_ruler_scale_list_rv, 2), R.id.time_ruler_scale_checkbox));
        assertFalse(checked(listRow(R.id.change_time_ruler_scale_list_rv, 0), R.id.time_ruler_scale_checkbox));
    }
}
