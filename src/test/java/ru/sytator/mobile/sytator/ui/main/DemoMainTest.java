/*
 * Gives main-screen tests a demo user and the events tab. openDemo goes from the login screen's
 * demo button to MainActivity and closes the welcome dialog if it is shown. The other helpers
 * switch bottom tabs, fetch list rows, read the events badge and simulate a pull-to-refresh drag.
 * openEvents must run before position, eventsAdapter or the events field are used, since it fills
 * the field and waits until the expected alert is listed.
 */
package ru.sytator.mobile.sytator.ui.main;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.dinuscxj.refresh.RecyclerRefreshLayout;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import ru.sytator.mobile.sytator.AppTest;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.Alert;
import ru.sytator.mobile.sytator.ui.main.login.LoginActivity;
import ru.sytator.mobile.sytator.utils.adapters.EventsListAdapter;

/**
 * The main screen as a demo user reaches it past the service cut-off: "Смотреть демо" on the
 * login screen, then the welcome sheet closed.
 */
public abstract class DemoMainTest extends AppTest {

    /**
     * Set by openDemo; every other helper reads views from it.
     */
    protected MainActivity main;

    protected MainActivity openDemo() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        login.findViewById(R.id.watch_demo_btn).performClick();
        // next() returns the activity the demo button started, which must be MainActivity for the
        // cast to succeed.
        main = (MainActivity) next();
        // The welcome sheet is found by the tag "TAG". When it is absent, nothing is closed.
        DialogFragment welcome = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TAG");
        if (welcome != null) {
            welcome.getDialog().findViewById(R.id.btn_close).performClick();
            idle();
        }
        return main;
    }

    /**
     * Clicks the bottom-navigation item view at that position and idles so its fragment is shown.
     */
    protected void tab(int position) {
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation_bar)).getViewAtPosition(position).performClick();
        idle();
    }

    protected Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_activity_container);
    }

    /** The row at the position, scrolled into view. */
    protected static View row(RecyclerView list, int position) {
        // Scrolling first makes sure a holder is bound for the position. When none is bound even
        // so, the result is null instead of a view.
        list.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Throws ClassCastException when the id is not a TextView.
     */
    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A finger pulling the list down from its top. */
    protected static void pull(View layout) {
        // All events share one down time; event times grow by 10 ms so the layout sees a drag, not
        // a tap.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // The finger goes down near the top at 5 px, then moves to 60 and 700 px, a long downward
        // pull before it lifts.
        float[] ys = {5, 60, 700};
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, ys[0], 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, ys[1], 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, ys[2], 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, ys[2], 0));
        idle();
    }

    // ---- the events tab

    protected RecyclerView events;

    /** A moment of today (in the service's zone) a little before now. */
    protected static long earlierToday(long secondsBefore) {
        // Example with 60 seconds: at 10:00 Moscow time, now - 60000 beats dayStart + 1060 and is
        // returned. At 00:00:05, now - 60000 falls on yesterday, so dayStart + 1060 is returned,
        // keeping the moment within today.
        long now = System.currentTimeMillis();
        long dayStart = ZonedDateTime.now(ZoneId.of("Europe/Moscow")).toLocalDate()
                .atStartOfDay(ZoneId.of("Europe/Moscow")).toInstant().toEpochMilli();
        // The inner min stops the result from being later than one second before now; the outer
        // max prefers the plain offset whenever it is still later.
        return Math.max(now - secondsBefore * 1000, Math.min(now - 1000, dayStart + 1000 + secondsBefore));
    }

    /** The events tab, once the alert that starts at expectedStart is listed. */
    protected void openEvents(long expectedStart) {
        // Must come before any events-tab helper.
        openDemo();
        // the cameras tab has fetched the days with records, which set the calendar's left edge
        await(() -> ActiveDaysManager.Companion.getInstance().getEarliestActiveDayTimestamp() > 1);
        // The events list is looked up only after its tab is shown.
        tab(MainActivity.BOTTOM_NAV_EVENTS_INDEX);
        events = main.findViewById(R.id.events_list_rv);
        // listed, and no load still running (a day picked meanwhile would be dropped)
        RecyclerRefreshLayout refresh = main.findViewById(R.id.events_refresh_layout);
        // The wait needs both the alert present and the refresh spinner gone.
        await(() -> position(expectedStart) >= 0 && !refresh.isRefreshing());
    }

    /**
     * Cast is valid only after position has seen an EventsListAdapter; before that the list may
     * hold another adapter.
     */
    protected EventsListAdapter eventsAdapter() {
        return (EventsListAdapter) events.getAdapter();
    }

    /** The row of the alert that starts then, or -1 (also while the placeholders show). */
    protected int position(long start) {
        // Another adapter type shows placeholders, so the alert cannot be listed yet.
        if (!(events.getAdapter() instanceof EventsListAdapter)) return -1;
        for (int i = 0; i < eventsAdapter().getItemCount(); i++) {
            Alert alert = eventsAdapter().getAlert(i);
            // Null alerts at some positions are skipped, so only rows holding an alert can match.
            if (alert != null && alert.getStartTime() == start) return i;
        }
        return -1;
    }

    /** The number on the events tab, "" when none. */
    protected String badge() {
        // The badge is found by reading every visible text inside the tab's view, not through the
        // navigation widget's own state.
        View tab = ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation_bar))
                .getViewAtPosition(MainActivity.BOTTOM_NAV_EVENTS_INDEX);
        List<String> texts = new ArrayList<>();
        collect(tab, texts);
        // The tab's title "События" is removed, so the first remaining text is the badge number.
        texts.remove("События");
        return texts.isEmpty() ? "" : texts.get(0);
    }

    /**
     * Depth-first walk that skips hidden views and all their children and keeps only non-empty
     * texts.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** A tap on the toolbar's menu item. */
    protected void menu(int id) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // performIdentifierAction runs the menu item's action with no flags; idle lets its effects
        // finish.
        idle();
    }
}
