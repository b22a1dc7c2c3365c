/*
 * Full-screen editor for one camera's notification schedule, started with its devcode and schedule
 * JSON string. onCreate parses that string into mSchedulerItems before viewInit binds it. A
 * weekday strip picks which day the schedule list highlights and which day a new entry gets.
 * Adding or tapping an entry goes through TimeTableActivity, whose result edits the list in
 * memory. The whole list is sent to the server from the done button, from back, and when the
 * walk-through finishes.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.main.onboarding.OnboardingManager;
import ru.sytator.mobile.sytator.ui.main.onboarding.WalkThroughDialog;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class SettingsSchedulerActivity extends AppCompatActivity {

    /**
     * Camera identifier from the "devcode" extra, used for the save call.
     */
    private String mDevcode;
    /**
     * Schedule string as passed at start and never updated; edits live only in mSchedulerItems.
     */
    private String mScheduler;
    private Button schedulerBtn;
    private DayOfWeekAdapter mDayWeekAdapter;
    private SchedulerAdapter mSchedulerAdapter;
    /**
     * Zone that decides today's weekday, so the preselected day follows it rather than the
     * device's zone.
     */
    private final TimeZone timezone = ClientBuildConfig.SERVICE_TIMEZONE;

    private final PreferencesController prefController = PreferencesController.getInstance();

    private final List<SchedulerItem> mSchedulerItems =
            new ArrayList<>();

    /**
     * Removes itself on the first layout pass, so the walk-through shows once, after schedulerBtn
     * has a size and position to anchor to.
     */
    private ViewTreeObserver.OnGlobalLayoutListener getOnLayoutListener(final View unHookView) {
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                unHookView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                showOnboarding();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduler);

        mDevcode = getIntent().getStringExtra("devcode");
        mScheduler = getIntent().getStringExtra("scheduler");

        toolbarInit();
        // Must run before viewInit, which hands mSchedulerItems to the adapter and selects a day
        // on it.
        parseScheduler();
        viewInit();

        // 6871 is the value the settings fragment puts under "onboarding" during its walk-through.
        if (getIntent().getIntExtra("onboarding", 0) == 6871
                && schedulerBtn != null) {
            schedulerBtn.getViewTreeObserver().addOnGlobalLayoutListener(getOnLayoutListener(schedulerBtn));
        }
    }

    private void toolbarInit() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setSelected(true);
        toolbarTitle.setText(R.string.alarm_scheduler_text);

        AppBarLayout appBarLayout = findViewById(R.id.toolbar_layout);

        // Pads the app bar by the status bar height; returning CONSUMED keeps the insets from
        // reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, windowInsets) -> {
            Insets insets =
                    windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());

            v.setPadding(
                    0,
                    insets.top,
                    0,
                    0
            );

            return WindowInsetsCompat.CONSUMED;
        });

        ImageView toolbarBack = findViewById(R.id.toolbar_back_arrow);
        toolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsSchedulerActivity.this.onBackPressed();
            }
        });

        ImageView toolbarDone = findViewById(R.id.toolbar_done);
        toolbarDone.setVisibility(View.VISIBLE);
        toolbarDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves and closes; back does the same save through onBackPressed.
                sendToServer();
                finish();
            }
        });

        setSupportActionBar(toolbar);
    }

    private void viewInit() {
        schedulerBtn = findViewById(R.id.scheduler_btn);
        schedulerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSchedulerBtnClick();
            }
        });
        RecyclerView weekRv = findViewById(R.id.rv_week);

        RecyclerView schedulerRv = findViewById(R.id.rv_scheduler);
        schedulerRv.setLayoutManager(new LinearLayoutManager(this));
        // indexOf gives the entry's slot, which the result handler uses to replace or remove it.
        mSchedulerAdapter = new SchedulerAdapter(new SchedulerAdapter.OnClick() {
            @Override
            public void onClickListener(int position, SchedulerItem item) {
                int i = mSchedulerItems.indexOf(item);
                openSchedulerDialog(i, item);
            }
        }, mSchedulerItems);

        schedulerRv.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        schedulerRv.setAdapter(mSchedulerAdapter);

        weekRv.setLayoutManager(new SpanningLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mDayWeekAdapter = new DayOfWeekAdapter(new DayOfWeekAdapter.OnClick() {
            @Override
            public void onClickListener(int position) {
                // Strip positions are 0-based while schedule day numbers start at 1, hence
                // position + 1; tapping position 2 highlights day 3.
                mDayWeekAdapter.setSelected(position);
                mSchedulerAdapter.setSelected(position + 1);
            }
        });
        weekRv.setAdapter(mDayWeekAdapter);
        // Convert Calendar's Sunday-first day to a Monday-first index
        int currentDay = Calendar.getInstance(timezone).get(Calendar.DAY_OF_WEEK);
        // Calendar gives Sunday 1, Monday 2 through Saturday 7. Monday 2 becomes 0, Saturday 7
        // becomes 5, and Sunday 1 wraps to 6, so the schedule list receives 1 to 7.
        if (currentDay == 1) {
            currentDay = 6;
        } else {
            currentDay = currentDay - 2;
        }
        mDayWeekAdapter.setSelected(currentDay);
        mSchedulerAdapter.setSelected(currentDay + 1);
    }

    /**
     * Null or empty input leaves the list empty. Each element is [start, end, [days]] read by
     * position, so "[[10,20,[1,3]]]" yields SchedulerItem(10, 20, [1, 3]). It runs once from
     * onCreate, so the list is not cleared first.
     */
    private void parseScheduler() {
        if (mScheduler == null || mScheduler.isEmpty()) {
            return;
        }
        JsonArray array = (new JsonParser()).parse(mScheduler).getAsJsonArray();

        Iterator<JsonElement> iterator = array.iterator();
        while (iterator.hasNext()) {
            JsonArray timeArray = iterator.next().getAsJsonArray();

            int startTime = timeArray.get(0).getAsInt();
            int endTime = timeArray.get(1).getAsInt();

            JsonArray daysArray = timeArray.get(2).getAsJsonArray();
            List<Integer> days = new ArrayList<>();
            int i = 0;
            while (i < daysArray.size()) {
                days.add(daysArray.get(i).getAsInt());
                i++;
            }

            mSchedulerItems.add(new SchedulerItem(startTime, endTime, days));
        }
    }

    private void openSchedulerDialog(int i, SchedulerItem schedulerItem) {
        Intent intent = new Intent(this, TimeTableActivity.class);
        intent.putExtra("item", schedulerItem);
        intent.putExtra("position", i);
        startActivityForResult(intent, 4321);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Position -1, as sent by onSchedulerBtnClick, appends; any other value replaces that
        // slot. Nothing is sent here unless the result carries "onboardingFinish", which saves at
        // once and ends the walk-through through OnboardingManager.
        if (resultCode == Activity.RESULT_OK && requestCode == 4321) {
            if (data == null) return;
            SchedulerItem item = (SchedulerItem) data.getParcelableExtra("item");
            int position = data.getIntExtra("position", -1);
            if (position != -1) {
                mSchedulerItems.remove(position);
                mSchedulerItems.add(position, item);
            } else {
                mSchedulerItems.add(item);
            }

            if (data.getBooleanExtra("onboardingFinish", false)) {
                sendToServer();
                OnboardingManager.getInstance().finishNotificationScheduleOnboarding(SettingsSchedulerActivity.this);
            }

            mSchedulerAdapter.updateItems(mSchedulerItems);
        }
        // Result code 1 deletes the entry at the returned position; done or back saves the change
        // later.
        if (resultCode == 1 && requestCode == 4321) {
            if (data == null)
                return;

            int position = data.getIntExtra("position", -1);
            if (position >= 0) {
                mSchedulerItems.remove(position);
            }
            mSchedulerAdapter.updateItems(mSchedulerItems);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Writes the wire format parseScheduler reads: (10, 20, [1,3]) and (30, 40, [7]) give
     * "[[10,20,[1,3]],[30,40,[7]]]", and an empty list sends "[]".
     */
    private void sendToServer() {
        JsonArray schedulerArray = new JsonArray();
        for (SchedulerItem item: mSchedulerItems) {
            JsonArray itemArray = new JsonArray();
            itemArray.add(item.getStartTime());
            itemArray.add(item.getEndTime());
            JsonArray daysArray = new JsonArray();
            for (Integer day : item.getDays()) {
                daysArray.add(day);
            }
            itemArray.add(daysArray);
            schedulerArray.add(itemArray);
        }

        setScheduler(schedulerArray.toString());
    }

    /**
     * The callback is empty, so the outcome of the save is not reported.
     */
    private void setScheduler(String scheduler) {
        MobileRetrofitService.OnMobileRestHandler.OnStringCallback callback
                = new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {

            @Override
            public void onCallback(RestState restState, String result) {

            }
        };
        MobileRetrofitService.getInstance().setScheduler(mDevcode, scheduler, callback);
    }

    /**
     * Starts a new entry with start and end 0 on the selected day, numbered from 1 as in the
     * schedule list; position -1 makes the result append it.
     */
    private void onSchedulerBtnClick() {
        List<Integer> scheduler = new ArrayList<>();
        int dayIndex = mDayWeekAdapter.getCurrentDay() + 1;
        scheduler.add(dayIndex);

        Intent intent = new Intent(this, TimeTableActivity.class);
        intent.putExtra("item", new SchedulerItem(0, 0, scheduler));
        intent.putExtra("position", -1);
        startActivityForResult(intent, 4321);
    }

    /**
     * Leaving by back also saves the list, and clears the walk-through flags as cancelling does
     * while it is still marked ready.
     */
    @Override
    public void onBackPressed() {
        sendToServer();
        if (prefController.isOnboardingNotificationSchedulerReady()) {
            cancelOnboarding();
        }
        super.onBackPressed();
    }

    /**
     * Walk-through step anchored to the add button. Its next step opens a new entry, and
     * cancelling clears the walk-through flags.
     */
    private void showOnboarding() {
        WalkThroughDialog dialog = new WalkThroughDialog(this, schedulerBtn,
                6871, 1,
                SYTATORApplication.getAppContext().getString(R.string.onboarding_notification_schedule_step_2a), false);
        dialog.setListener(new WalkThroughDialog.BubbleShowCaseListener() {
            @Override
            public void onClickNextStep() {
                onSchedulerBtnClick();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancelOnboarding();
            }
        });
        dialog.show();
    }

    /**
     * Clears the showing-now flag, marks the walk-through as no longer ready and records a choice
     * to see it later.
     */
    private void cancelOnboarding() {
        prefController.setSomeOnboardingShowingNow(false);
        prefController.setNotificationScheduleOnboardingReadyToShow(false);
        prefController.setUserClickedShowLaterNotificationScheduleOnboarding(true);
    }
}
