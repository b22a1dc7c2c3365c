/*
 * Checks the day's events listed under the player of a camera with three events yesterday. The
 * camera is opened as the events tab or a push opens it, with startOf (ms) and duration (ms)
 * extras. The test then checks the archive address played, row taps, and the long-press actions
 * through what the server fixture and DownloadManager record. The list shows the latest event
 * first, so starts[2] is at position 0 and starts[0] at position 2. A demo session sees the same
 * actions refused with a toast and nothing changed on the server.
 */
package ru.sytator.mobile.sytator.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.utils.adapters.CameraAlertListAdapter;

/** The events under the player: the day's alerts of the camera, played, bookmarked, deleted, downloaded. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class EventsTest extends CameraTest {

    private String devcode;
    private final long[] starts = {yesterdayAt(10, 0), yesterdayAt(12, 0), yesterdayAt(14, 0)};

    private CameraInfo cameraWithEventsYesterday(String phone) {
        devcode = signInWithCamera(phone, true);
        for (long start : starts) server.addAlert(devcode, start, 30, "motion");
        // Looked up after the alerts are added, from the same camera list the app uses.
        return camera(devcode);
    }

    /** MainEventsFragment.navigateToAlert: the camera on the interval of the chosen event. */
    private void openFromEvents(CameraInfo info, long start) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class);
        intent.putExtra("source", "events");
        intent.putExtra("startOf", start);
        // Duration is in milliseconds here, while archive addresses carry it in seconds (30).
        intent.putExtra("duration", 30_000L);
        intent.putExtra("camera_info", info);
        open(intent);
    }

    private RecyclerView list() {
        return camera.findViewById(R.id.alerts_view_rv);
    }

    /** A row of the list as shown (latest first). */
    private View row(int position) {
        // Scrolling first makes sure the row gets bound; findViewHolderForAdapterPosition returns
        // null for a row that isn't laid out.
        list().scrollToPosition(position);
        advance(20); // a frame: the list lays its rows out
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long press on a row opens its actions; then the action is tapped. */
    private void rowAction(int position, int action) {
        row(position).findViewById(R.id.alert_one_item_container).performLongClick();
        View actions = row(position).findViewById(R.id.alert_details_container_bottom);
        assertEquals(View.VISIBLE, actions.getVisibility());
        actions.findViewById(action).performClick();
        idle();
    }

    @Test
    public void eventFromTheEventsTabPlaysWithItsDayListedAndATapPlaysAnother() {
        openFromEvents(cameraWithEventsYesterday("9123451321"), starts[1]);
        // the chosen event, or the day's first when the ruler's clock ticked (1 s) before the
        // day's events came: the screen matches the event by its start to the second
        String played = awaitMainSource(s -> s.contains("/archive/"));
        // Either address is accepted, for the reason given above.
        assertTrue(played, played.equals(archive(devcode, starts[1], 30)) || played.equals(archive(devcode, starts[0], 30)));
        assertEquals(3, list().getAdapter().getItemCount());

        // Position 0 is the latest event, starts[2].
        row(0).performClick(); // the list shows the latest first
        assertEquals(archive(devcode, starts[2], 30), awaitMainSource(archive(devcode, starts[2], 30)));
    }

    @Test
    public void pushOpensItsEventAndBackLeadsToTheMainScreen() {
        CameraInfo info = cameraWithEventsYesterday("9123451323");
        // LoginActivity.goToCameraFromPush
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class);
        // The extras a push hands the screen, pointing at the last event.
        intent.putExtra("userid", 0).putExtra("devcode", devcode).putExtra("camera_info", info)
                .putExtra("isFromPush", true).putExtra("startOf", starts[2]).putExtra("duration", 30_000L);
        open(intent);
        assertEquals(archive(devcode, starts[2], 30), awaitMainSource(archive(devcode, starts[2], 30)));

        // Back from a push starts MainActivity and finishes the camera screen.
        camera.onBackPressed();
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void eventIsBookmarkedDownloadedAndDeleted() {
        openFromEvents(cameraWithEventsYesterday("9123451322"), starts[0]);
        awaitMainSource(archive(devcode, starts[0], 30));

        // Position 2 is the earliest event, starts[0], the one being played.
        rowAction(2, R.id.bookmark_container);
        await(() -> !server.bookmarks("9123451322").isEmpty());
        Map<String, String> bookmark = server.bookmarks("9123451322").get(0);
        // The bookmark stores the start in whole seconds and the duration as "30".
        assertEquals(String.valueOf(starts[0] / 1000), bookmark.get("start"));
        assertEquals("30", bookmark.get("duration"));

        rowAction(2, R.id.download_container);
        DownloadManager dm = (DownloadManager) camera.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download request has been enqueued.
        assertEquals(1, shadowOf(dm).getRequestCount());
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            c.moveToFirst();
            CameraInfo info = camera(devcode);
            // The end in the file name is the start plus 30 s: a start of 1000 s gives
            // .../nvr/mp4/1000/30/archive-1030-30.mp4.
            assertEquals("https://" + info.getStorageDomain() + "/api/v1/stream/" + devcode + "/nvr/mp4/"
                    + starts[0] / 1000 + "/30/archive-" + (starts[0] / 1000 + 30) + "-30.mp4",
                    c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));
        }

        rowAction(2, R.id.delete_container);
        // Both the server count and the list have to drop from three to two.
        await(() -> server.alertCount(devcode) == 2 && list().getAdapter().getItemCount() == 2);
        assertEquals(2, server.alertCount(devcode));
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void demoUserCanNeitherBookmarkNorDelete() {
        demoSession();
        CameraInfo hall = camera("Прихожая");
        // Taken before the attempts, to show afterwards that nothing was deleted.
        int before = server.alertCount(hall.getDevcode());
        // yesterday: a day with events on the demo camera
        openFromEvents(hall, yesterdayAt(12, 0));
        // Waits until the alert adapter is attached and has at least one row.
        await(() -> list().getAdapter() instanceof CameraAlertListAdapter && list().getAdapter().getItemCount() > 0);

        rowAction(0, R.id.delete_container);
        // Both refusals show the error_demo_user_access text as a toast.
        assertEquals(camera.getString(R.string.error_demo_user_access), ShadowToast.getTextOfLatestToast());
        rowAction(0, R.id.bookmark_container);
        assertEquals(camera.getString(R.string.error_demo_user_access), ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.alertCount(hall.getDevcode()));
    }
}
