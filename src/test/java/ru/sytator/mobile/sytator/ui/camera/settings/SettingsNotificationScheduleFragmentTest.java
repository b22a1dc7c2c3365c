/*
 * Checks the notification-schedule page: the push switch and a weekly table of time ranges are
 * written to the camera and read back. The page's week editor starts TimeTableActivity for result;
 * the helpers build that activity from the requested intent, drive its time pickers and day boxes,
 * and pass its result back by hand. A new entry for 08:30–20:00 on Monday and Friday must reach
 * the server as seconds of the day and day numbers. The test then checks that deleting it from the
 * list empties the stored table.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ru.sytator.mobile.sytator.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsNotificationScheduleFragmentTest extends SettingsTest {

    /**
     * The schedule list on the settings page; its adapter is set only after the page has loaded.
     */
    private RecyclerView list() {
        return settings.findViewById(R.id.scheduler_rv);
    }

    /**
     * Tapping the container opens a TimePickerDialog. The newest dialog is taken, set to the time
     * and confirmed with the positive button, which is what delivers the time to the screen.
     */
    private static void pickTime(Activity screen, int container, int hour, int minute) {
        screen.findViewById(container).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
    }

    /** Runs TimeTableActivity as asked for by the screen and hands its result back. */
    private static TimeTableActivity editItem(Activity caller) {
        // The request is only peeked, not consumed, so finishItem can later take the same intent
        // and match the result to it. editItem must therefore come before finishItem for the same
        // caller.
        ShadowActivity.IntentForResult asked = shadowOf(caller).peekNextStartedActivityForResult();
        // setup() runs the activity through create, start and resume with the caller's intent, so
        // it opens in the mode the caller asked for.
        return Robolectric.buildActivity(TimeTableActivity.class, asked.intent).setup().get();
    }

    /**
     * Consumes the pending request and feeds the item's result code and data to the caller, then
     * idles so the caller's result handling runs.
     */
    private static void finishItem(Activity caller, TimeTableActivity item) {
        Intent asked = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(asked, shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
        idle();
    }

    /**
     * With the push switch on and one entry added, the camera's alarm table and flag match. After
     * a reload the list shows the entry, and deleting it leaves an empty table.
     */
    @Test
    public void alarmsSwitchAndWeeklyTableAreSavedAndReadBack() {
        String devcode = signInWithCamera("SCI-1");
        openSettings(camera(devcode));
        openPage(R.id.notifications_scheduler_item);
        await(() -> list().getAdapter() != null);
        // A new camera has no schedule entries.
        assertEquals(0, list().getAdapter().getItemCount());
        ((SwitchCompat) settings.findViewById(R.id.push_switch)).setChecked(true);

        // the week editor: a new entry, 08:30 - 20:00 on Monday and Friday
        settings.findViewById(R.id.scheduler_container).performClick();
        SettingsSchedulerActivity week = (SettingsSchedulerActivity) next();
        // Every child's right edge must be within the list's width, so the seven day tabs fit
        // without scrolling.
        RecyclerView days = week.findViewById(R.id.rv_week);   // all seven day tabs within the row
        assertEquals(7, days.getChildCount());
        for (int i = 0; i < 7; i++) assertTrue(days.getChildAt(i).getRight() <= days.getWidth());
        week.findViewById(R.id.scheduler_btn).performClick();
        // The add button asks for a new item; the editor screen is built from that request.
        TimeTableActivity item = editItem(week);
        pickTime(item, R.id.start_container, 8, 30);
        pickTime(item, R.id.end_container, 20, 0);
        item.findViewById(R.id.day_container).performClick();
        // All boxes are cleared first so only Monday and Friday are checked, whatever the defaults
        // were.
        for (int day : new int[]{R.id.mon, R.id.tue, R.id.wen, R.id.thu, R.id.fri, R.id.sat, R.id.sun}) {
            ((CheckBox) item.findViewById(day)).setChecked(false);
        }
        ((CheckBox) item.findViewById(R.id.mon)).setChecked(true);
        ((CheckBox) item.findViewById(R.id.fri)).setChecked(true);
        // The day label joins the checked days' short names with ", ".
        assertEquals("Пн, Пт", ((TextView) item.findViewById(R.id.day_label)).getText().toString());
        // Done sets the item's result; finishItem then hands it to the week editor.
        item.findViewById(R.id.toolbar_done).performClick();
        finishItem(week, item);
        week.findViewById(R.id.toolbar_done).performClick();
        // Done on the week editor closes it at once; the save to the camera finishes after.
        assertTrue(week.isFinishing());
        // 08:30 is 8 × 3600 + 30 × 60 = 30600 seconds and 20:00 is 72000, with Monday and Friday
        // as days 1 and 5.
        await(() -> "[[30600,72000,[1,5]]]".equals(server.cameraField(devcode, "time_scheduler_alarm")));
        // The push switch turned on earlier is stored as "1".
        assertEquals("1", server.cameraField(devcode, "enable_scheduler_alarm"));

        returnToSettings();
        // After the resume re-read, the list shows the one saved entry.
        await(() -> list().getAdapter().getItemCount() == 1);
        assertTrue(((SwitchCompat) settings.findViewById(R.id.push_switch)).isChecked());
        RecyclerView.ViewHolder row = list().findViewHolderForAdapterPosition(0);
        assertEquals("08:30 - 20:00", ((TextView) row.itemView.findViewById(R.id.scheduler_time)).getText().toString());

        // an entry opened from the list and deleted is gone on the next read
        row.itemView.findViewById(R.id.scheduler_container_one_item).performClick();
        // Tapping a list row starts the same editor for result from the settings screen itself,
        // not from the week editor.
        TimeTableActivity opened = editItem(settings);
        opened.findViewById(R.id.delete).performClick();
        finishItem(settings, opened);
        await(() -> "[]".equals(server.cameraField(devcode, "time_scheduler_alarm")));
        // Reopening the page proves the empty table is what the camera now returns.
        back();
        openPage(R.id.notifications_scheduler_item);
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 0);
        assertEquals(0, list().getAdapter().getItemCount());
    }
}
