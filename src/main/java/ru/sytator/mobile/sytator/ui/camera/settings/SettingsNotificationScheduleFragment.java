/*
 * Shows and edits one camera's notification schedule. On each resume it fetches the camera's
 * settings and sets the push switch from the enable flag. It also rebuilds schedulerItems from the
 * JSON schedule string and rebinds the list. A row tap goes through TimeTableActivity, whose
 * result replaces, appends or removes an entry, after which the whole list is sent back. The
 * container opens SettingsSchedulerActivity with the last fetched string, and a two-step
 * walk-through can run over the switch row and then the container.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.main.onboarding.WalkThroughDialog;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class SettingsNotificationScheduleFragment extends Fragment {

    private SchedulerAdapter schedulerAdapter;

    /**
     * Taken from the "camera_info" argument; its devcode keys every server call, and the fetch and
     * enable paths do nothing while it is null.
     */
    private CameraInfo cameraInfo;
    /**
     * Raw schedule string from the last successful fetch; it stays null until a reply contains
     * "time_scheduler_alarm".
     */
    private String scheduler;

    private RecyclerView schedulerRv;
    private ProgressBar scheduleProgressBar;
    private SwitchCompat pushSwitch;
    private RelativeLayout enableSchedulerContainer;
    private RelativeLayout schedulerContainer;

    private final PreferencesController prefController = PreferencesController.getInstance();

    /**
     * Working copy that parseScheduler clears and refills, the result handler edits in place, and
     * sendToServer serializes whole.
     */
    private final List<SchedulerItem> schedulerItems = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_notification_schedule, container, false);
        viewInit(view);

        if (getArguments() != null) {
            cameraInfo = getArguments().getParcelable("camera_info");
        }
        return view;
    }

    private void viewInit(View view) {
        schedulerRv = view.findViewById(R.id.scheduler_rv);
        scheduleProgressBar = view.findViewById(R.id.schedule_progress_bar);
        pushSwitch = view.findViewById(R.id.push_switch);
        // setChecked calls elsewhere also fire this listener when the state changes, so they too
        // send the flag and log an event.
        pushSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> setSchedulerEnable(isChecked));

        enableSchedulerContainer = view.findViewById(R.id.enable_scheduler_container);

        schedulerContainer = view.findViewById(R.id.scheduler_container);
        schedulerContainer.setOnClickListener((View v) -> onSchedulerContainerClick());
    }

    private void initSchedulerId() {
        if (getContext() == null) {
            return;
        }

        schedulerRv.setLayoutManager(new LinearLayoutManager(getContext()));
        // A new adapter replaces the old one after every parse. indexOf gives the entry's slot,
        // which the result handler uses to replace or remove it.
        schedulerAdapter = new SchedulerAdapter((position, schedulerItem) -> openSchedulerDialog(schedulerItems.indexOf(schedulerItem), schedulerItem)
                , schedulerItems);

        // Called on every resume; add the divider only once
        if (schedulerRv.getItemDecorationCount() == 0) {
            schedulerRv.addItemDecoration(new DividerItemDecoration(SYTATORApplication.getAppContext(), DividerItemDecoration.VERTICAL));
        }
        schedulerRv.setAdapter(schedulerAdapter);
        schedulerAdapter.setSelected(8);

        if (prefController.isOnboardingNotificationSchedulerReady()) {
            showOnboarding(1);
        }
    }

    /**
     * request code 4321 routes the result to onActivityResult, which reads back a "position" extra
     * to pick the slot.
     */
    private void openSchedulerDialog(int index, SchedulerItem schedulerItem) {
        Intent intent = new Intent(getContext(), TimeTableActivity.class);
        intent.putExtra("item", schedulerItem);
        intent.putExtra("position", index);
        startActivityForResult(intent, 4321);
    }

    private void onSchedulerContainerClick() {
        if (MobileRetrofitService.getInstance().isDemo()) {
            Toast.makeText(getContext(), R.string.error_demo_user_access, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(getContext(), SettingsSchedulerActivity.class);
        intent.putExtra("devcode", cameraInfo.getDevcode());
        // When no fetch has filled this yet, it is null and the activity starts with an empty
        // list.
        intent.putExtra("scheduler", scheduler);

        if (prefController.isOnboardingNotificationSchedulerReady()) {
            // Tells the activity to continue the walk-through once its add button is laid out.
            intent.putExtra("onboarding", 6871);
        }

        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A position of -1 appends the returned item; any other value replaces that slot. Example:
        // position 2 removes the third entry and inserts the edited one at index 2, keeping the
        // order.
        if (resultCode == Activity.RESULT_OK && requestCode == 4321) {
            if (data == null) return;
            SchedulerItem item = (SchedulerItem) data.getParcelableExtra("item");
            int position = data.getIntExtra("position", -1);

            if (position != -1) {
                schedulerItems.remove(position);
                schedulerItems.add(position, item);
            } else {
                schedulerItems.add(item);
            }

            schedulerAdapter.updateItems(schedulerItems);
            // Each edit is saved at once by sending the full list, not only the changed entry.
            sendToServer();
        }

        // Result code 1 is treated as a delete. A negative or missing position removes nothing but
        // still redraws and resends the list.
        if (resultCode == 1 && requestCode == 4321) {
            if (data == null)
                return;

            int position = data.getIntExtra("position", -1);

            if (position >= 0) {
                schedulerItems.remove(position);
            }
            schedulerAdapter.updateItems(schedulerItems);
            sendToServer();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the format parseScheduler reads: one array per entry of start, end and a day array.
     * Example: (10, 20, [1,3]) and (30, 40, [7]) give "[[10,20,[1,3]],[30,40,[7]]]", and an empty
     * list sends "[]".
     */
    private void sendToServer() {
        JsonArray schedulerArray = new JsonArray();
        for (SchedulerItem item: schedulerItems) {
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

    private void setScheduler(String scheduler) {
        MobileRetrofitService.OnMobileRestHandler.OnStringCallback callback = (restState, result) -> {};
        MobileRetrofitService.getInstance().setScheduler(cameraInfo.getDevcode(), scheduler, callback);
    }

    private void setSchedulerEnable(boolean state) {
        if (cameraInfo == null) {
            return;
        }

        if (state) {
            MetricaManager.getInstance().sendEvent("Cam.Settings.NotificationsSchedule.On");
        } else {
            MetricaManager.getInstance().sendEvent("Cam.Settings.NotificationsSchedule.Off");
        }

        MobileRetrofitService.OnMobileRestHandler.OnStringCallback callback = (restState, result) -> {};
        MobileRetrofitService.getInstance().setSchedulerEnable(cameraInfo.getDevcode(), state ? "1" : "0", callback);
    }

    private void getSchedulerInfo() {
        if (cameraInfo == null) {
            return;
        }
        if (scheduleProgressBar != null) {
            scheduleProgressBar.setVisibility(View.VISIBLE);
        }
        // The bar is hidden on any reply, but only a success is parsed.
        MobileRetrofitService.OnMobileRestHandler.OnStringCallback callback = (restState, result) -> {
            if (scheduleProgressBar != null) {
                scheduleProgressBar.setVisibility(View.GONE);
            }
            if (restState == RestState.SUCCESS) {
                parseSchedulerResponse(result);
            }
        };
        MobileRetrofitService.getInstance().getSchedulerInfo(cameraInfo.getDevcode(), callback);
    }

    /**
     * Expects an object whose "success" member may hold "enable_scheduler_alarm" and
     * "time_scheduler_alarm". Without "success" nothing changes, and a missing schedule key keeps
     * the previous list and adapter. For the flag, only "1" counts as enabled.
     */
    private void parseSchedulerResponse(String schedulerInfo) {
        JsonObject object = (new JsonParser()).parse(schedulerInfo).getAsJsonObject();
        if (!object.has("success"))
            return;
        object = object.getAsJsonObject("success");

        if (object.has("enable_scheduler_alarm")) {
            if (pushSwitch != null) {
                pushSwitch.setChecked(object.get("enable_scheduler_alarm").getAsString().equals("1"));
            }
        }
        if (object.has("time_scheduler_alarm")) {
            scheduler = object.get("time_scheduler_alarm").getAsString();
            parseScheduler();
        }
    }

    private void parseScheduler() {
        // A non-array string makes Gson throw here. Like the activity's parser, null or empty
        // input is treated as no entries.
        JsonArray array = (scheduler == null || scheduler.isEmpty())
                ? new JsonArray() : (new JsonParser()).parse(scheduler).getAsJsonArray();

        // Cleared first so repeated resumes do not duplicate entries.
        schedulerItems.clear();

        Iterator<JsonElement> iterator = array.iterator();
        while (iterator.hasNext()) {
            // Each element is read by position: [10,20,[1,3]] becomes SchedulerItem(10, 20, [1,
            // 3]).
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

            schedulerItems.add(new SchedulerItem(startTime, endTime, days));
        }

        initSchedulerId();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetching on every resume picks up schedules saved in SettingsSchedulerActivity when
        // the user returns.
        getSchedulerInfo();
    }

    /**
     * Type 1 highlights the switch row; its next step turns notifications on and chains to type 2.
     * Type 2 highlights the schedule row and opens the editor with the onboarding extra.
     * Cancelling either step clears the showing-now flag and records a choice to see it later.
     * Other values show nothing.
     */
    private void showOnboarding(int type) {
        // With no activity no dialog can be shown, so the showing-now flag is cleared rather than
        // left set.
        if (getActivity() == null) {
            prefController.setSomeOnboardingShowingNow(false);
            return;
        }

        if (type == 1) {
            WalkThroughDialog dialog = new WalkThroughDialog(getActivity(), enableSchedulerContainer,
                    6871, 1,
                    safeString(R.string.onboarding_notification_schedule_step_3), false);
            dialog.setListener(new WalkThroughDialog.BubbleShowCaseListener() {
                @Override
                public void onClickNextStep() {
                    if (!pushSwitch.isChecked()) {
                        pushSwitch.setChecked(true);
                    }
                    // Sends the flag even when the switch was already on and setChecked fired no
                    // listener.
                    setSchedulerEnable(true);

                    showOnboarding(2);
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    prefController.setSomeOnboardingShowingNow(false);
                    prefController.setUserClickedShowLaterNotificationScheduleOnboarding(true);
                }
            });
            dialog.show();
        } else if (type == 2) {
            WalkThroughDialog dialog = new WalkThroughDialog(getActivity(), schedulerContainer,
                    6871, 1,
                    safeString(R.string.onboarding_notification_schedule_step_4), false);
            dialog.setListener(new WalkThroughDialog.BubbleShowCaseListener() {
                @Override
                public void onClickNextStep() {
                    onSchedulerContainerClick();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    prefController.setSomeOnboardingShowingNow(false);
                    prefController.setUserClickedShowLaterNotificationScheduleOnboarding(true);
                }
            });
            dialog.show();
        }
    }

    /**
     * Fragment.getString throws when the fragment is not attached; the application context yields
     * the same resource then.
     */
    private String safeString(int id) {
        if (isAdded()) {
            return getString(id);
        }
        return SYTATORApplication.getAppContext().getString(id);
    }
}
