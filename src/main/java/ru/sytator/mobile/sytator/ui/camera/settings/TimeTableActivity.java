/*
 * Lets the user add or edit one schedule entry received in the launching intent under "item", with
 * an optional "position" (default -1), by choosing start and end times of day and a set of
 * weekdays. onCreate reads the extras, then toolbarInit and viewInit wire the views; each time and
 * day control writes straight into mItem and refreshes its label. Done returns RESULT_OK with the
 * item and position, delete returns result code 1, and back opens an exit dialog that jumps to
 * MainActivity. onResume may show an onboarding hint; its OK button sets a flag that doneSuccess
 * forwards to the caller as "onboardingFinish".
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/**
 * Add/edit [SchedulerItem]
 */
public class TimeTableActivity extends AppCompatActivity {

    /**
     * Labels showing the chosen start time, end time and weekday list; viewInit fills them from
     * mItem, and the listeners update them.
     */
    private TextView startTimeField;
    private TextView endTimeField;
    private TextView dayField;

    /**
     * Day boxes map in order to day numbers 1 through 7; their listeners add or remove that number
     * in mItem.
     */
    private CheckBox mon;
    private CheckBox tue;
    private CheckBox wen;
    private CheckBox thu;
    private CheckBox fri;
    private CheckBox sat;
    private CheckBox sun;
    /**
     * Checking this box selects every day, and unchecking it clears every day, through onAllClick.
     */
    private CheckBox all;

    /**
     * The entry being edited, changed in place by every listener and returned whole by both the
     * done and delete paths.
     */
    private SchedulerItem mItem;
    /**
     * Stays -1 when the caller passes no position; any negative value hides the delete button.
     */
    private int mPosition;

    private LinearLayout chooseContainer;

    private final PreferencesController prefController = PreferencesController.getInstance();
    /**
     * Every Calendar here uses this zone, so the midnight base and the hour and minute fields are
     * read in it.
     */
    private final TimeZone timezone = ClientBuildConfig.SERVICE_TIMEZONE;

    /**
     * Whether the weekday chooser is expanded; it starts false and flips on each tap of the day
     * row.
     */
    private boolean isChooseShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_table);
        // Without an item the screen cannot work, because toolbarInit and viewInit attach
        // listeners that dereference mItem.
        mItem = getIntent().getParcelableExtra("item");
        mPosition = getIntent().getIntExtra("position", -1);
        if (mItem == null) {
            Log.e("TimeTableActivity", "SchedulerItem is NULL");
            Toast.makeText(SYTATORApplication.getAppContext(), "SchedulerItem is NULL", Toast.LENGTH_SHORT).show();
            // finish runs 1.5 s later instead of at once, and the return skips all view setup, so
            // no handler is wired to the null item.
            new Handler(Looper.getMainLooper()).postDelayed(this::finish, 1500);
            return;
        }
        toolbarInit();
        viewInit();
    }

    private void toolbarInit() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) findViewById(R.id.toolbar_title)).setSelected(true);
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.add_scheduler_text);
        AppBarLayout appBarLayout = findViewById(R.id.toolbar_layout);
        // Pads the app bar's top by the status bar height and consumes the insets, so child views
        // don't apply them again.
        ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (view, windowInsets) -> {
            Insets inset = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            view.setPadding(0, inset.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });
        ImageView toolbarBackArrow = findViewById(R.id.toolbar_back_arrow);
        toolbarBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed, so the arrow shows the exit dialog rather than
                // closing the screen.
                onBackPressed();
            }
        });
        ImageView doneButton = findViewById(R.id.toolbar_done);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneSuccess();
            }
        });
        setSupportActionBar(toolbar);
    }

    private void viewInit() {
        startTimeField = findViewById(R.id.start_time);
        endTimeField = findViewById(R.id.end_time);
        dayField = findViewById(R.id.day_label);

        Button deleteButton = findViewById(R.id.delete);
        // Delete is offered only for an existing entry, one whose position is zero or more.
        deleteButton.setVisibility(mPosition < 0 ? View.GONE : View.VISIBLE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("item", mItem);
                returnIntent.putExtra("position", mPosition);
                MetricaManager.getInstance().sendEvent("Cam.Settings.NotificationsSchedule.Item.Delete");
                // Result code 1 marks a deletion and differs from the RESULT_OK used by
                // doneSuccess, so the caller can tell the two apart by code.
                setResult(1, returnIntent);
                finish();
            }
        });

        RelativeLayout startContainer = findViewById(R.id.start_container);
        startContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker always opens at 00:00 in the service zone, not at the stored start
                // time.
                Calendar calendar = Calendar.getInstance(timezone);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                TimePickerDialog timePickerDialog = new TimePickerDialog(
                        TimeTableActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // Stores seconds since midnight; for example 07:30 becomes 7*3600
                                // + 30*60 = 27000.
                                mItem.setStartTime(hourOfDay * 3600 + minute * 60);
                                startTimeField.setText(String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute));
                            }
                        },
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        true
                );
                timePickerDialog.setTitle("Время начала");
                timePickerDialog.show();
            }
        });

        RelativeLayout endContainer = findViewById(R.id.end_container);
        endContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with the start picker, this opens at 00:00 whatever end time is stored.
                Calendar calendar = Calendar.getInstance(timezone);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                TimePickerDialog timePickerDialog = new TimePickerDialog(
                        TimeTableActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // Same seconds-since-midnight encoding as the start time; nothing
                                // here compares end against start.
                                mItem.setEndTime(hourOfDay * 3600 + minute * 60);
                                endTimeField.setText(String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute));
                            }
                        },
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        true
                );
                timePickerDialog.setTitle("Время окончания");
                timePickerDialog.show();
            }
        });

        RelativeLayout dayContainer = findViewById(R.id.day_container);
        chooseContainer = findViewById(R.id.day_choose_container);
        dayContainer.setOnClickListener(view -> {
            // Each tap flips the flag, so the chooser alternates between visible and gone.
            isChooseShown = !isChooseShown;
            chooseContainer.setVisibility(isChooseShown ? View.VISIBLE : View.GONE);
        });

        // days are numbered 1 (Monday) to 7 (Sunday)
        mon = findViewById(R.id.mon);
        // setChecked calls this listener only when the state really changes, so the checks below
        // don't re-add a day on a repeated set.
        mon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mItem.addDay(1);
                } else {
                    mItem.removeDay(1);
                }
                // Rebuilt from mItem after each change, so the label follows the stored days in
                // their stored order.
                dayField.setText(getHumanReadableDays());
            }
        });

        tue = findViewById(R.id.tue);
        tue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mItem.addDay(2);
                } else {
                    mItem.removeDay(2);
                }
                dayField.setText(getHumanReadableDays());
            }
        });

        wen = findViewById(R.id.wen);
        wen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mItem.addDay(3);
                } else {
                    mItem.removeDay(3);
                }
                dayField.setText(getHumanReadableDays());
            }
        });

        thu = findViewById(R.id.thu);
        thu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mItem.addDay(4);
                } else {
                    mItem.removeDay(4);
                }
                dayField.setText(getHumanReadableDays());
            }
        });

        fri = findViewById(R.id.fri);
        fri.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mItem.addDay(5);
                } else {
                    mItem.removeDay(5);
                }
                dayField.setText(getHumanReadableDays());
            }
        });

        sat = findViewById(R.id.sat);
        sat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mItem.addDay(6);
                } else {
                    mItem.removeDay(6);
                }
                dayField.setText(getHumanReadableDays());
            }
        });

        sun = findViewById(R.id.sun);
        sun.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mItem.addDay(7);
                } else {
                    mItem.removeDay(7);
                }
                dayField.setText(getHumanReadableDays());
            }
        });

        all = findViewById(R.id.all);
        all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Fills mItem first. onAllClick then checks each day box, which also runs that
                    // box's addDay listener for any box that was unchecked.
                    mItem.addAllDays();
                } else {
                    mItem.removeAllDays();
                }
                // Its final setText replaces the day list that the individual box listeners wrote
                // while being checked.
                onAllClick(isChecked);
            }
        });

        // check boxes
        if (mItem.getDays().size() < 7) {
            // With fewer than seven days, only the matching boxes are checked. Numbers outside 1
            // to 7 match no case and are ignored.
            for (int i : mItem.getDays()) {
                switch (i) {
                    case 1:
                        mon.setChecked(true);
                        break;
                    case 2:
                        tue.setChecked(true);
                        break;
                    case 3:
                        wen.setChecked(true);
                        break;
                    case 4:
                        thu.setChecked(true);
                        break;
                    case 5:
                        fri.setChecked(true);
                        break;
                    case 6:
                        sat.setChecked(true);
                        break;
                    case 7:
                        sun.setChecked(true);
                        break;
                }
            }
        } else {
            // With seven or more days, all seven boxes are checked and the label shows the all
            // box's text; this path does not check the all box itself.
            onAllClick(true);
        }

        // time
        Calendar calendar = Calendar.getInstance(timezone);
        // Midnight today in the service zone acts as the base to which stored second offsets are
        // added.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long start = calendar.getTimeInMillis();
        // Offset in seconds becomes milliseconds; for example 27000 s gives 27,000,000 ms past
        // midnight, shown as 07:30.
        calendar.setTimeInMillis(start + mItem.getStartTime() * 1000L);
        startTimeField.setText(String.format(
                Locale.getDefault(),
                "%02d:%02d",
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE)
        ));
        // A new Calendar is used, but it is set from the same midnight base, so the end offset is
        // measured from the same day.
        calendar = Calendar.getInstance(timezone);
        calendar.setTimeInMillis(start + mItem.getEndTime() * 1000L);
        endTimeField.setText(String.format(
                Locale.getDefault(),
                "%02d:%02d",
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE)
        ));
        // Runs after the box setup, so it replaces any label set during it, including the all-days
        // text, with the joined day names.
        dayField.setText(getHumanReadableDays());
    }

    /**
     * Sets all seven boxes in one go; each box that changes fires its own listener and updates
     * mItem a second time alongside addAllDays or removeAllDays.
     */
    private void onAllClick(boolean isChecked) {
        mon.setChecked(isChecked);
        tue.setChecked(isChecked);
        wen.setChecked(isChecked);
        thu.setChecked(isChecked);
        fri.setChecked(isChecked);
        sat.setChecked(isChecked);
        sun.setChecked(isChecked);
        // Unchecking gives an empty label, not the joined list of whatever days remain.
        dayField.setText(isChecked ? all.getText() : "");
    }

    /**
     * Maps each stored day number to its localized name in mItem's order and skips unknown
     * numbers. For example days 1 and 3 give the monday and wednesday strings joined by ", ". No
     * days gives an empty string.
     */
    private String getHumanReadableDays() {
        List<String> days = new ArrayList<>();
        for (int i : mItem.getDays()) {
            switch (i) {
                case 1:
                    days.add(SYTATORApplication.getAppContext().getString(R.string.monday));
                    break;
                case 2:
                    days.add(SYTATORApplication.getAppContext().getString(R.string.tuesday));
                    break;
                case 3:
                    days.add(SYTATORApplication.getAppContext().getString(R.string.wednesday));
                    break;
                case 4:
                    days.add(SYTATORApplication.getAppContext().getString(R.string.thursday));
                    break;
                case 5:
                    days.add(SYTATORApplication.getAppContext().getString(R.string.friday));
                    break;
                case 6:
                    days.add(SYTATORApplication.getAppContext().getString(R.string.saturday));
                    break;
                case 7:
                    days.add(SYTATORApplication.getAppContext().getString(R.string.sunday));
                    break;
            }
        }
        return TextUtils.join(", ", days);
    }

    /**
     * Used for both new and existing entries. The caller tells them apart by the returned
     * position.
     */
    private void doneSuccess() {
        MetricaManager.getInstance()
                .sendEvent("Cam.Settings.NotificationsSchedule.Item.Create");
        Intent returnIntent = new Intent();
        returnIntent.putExtra("item", mItem);
        returnIntent.putExtra("position", mPosition);
        // True only if the onboarding hint was confirmed with OK in this session; it is cleared
        // once forwarded, so the extra is sent at most once.
        if (readyOnboardingFinish){
            returnIntent.putExtra("onboardingFinish", true);
            readyOnboardingFinish = false;
        }
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Set by the hint's OK button and cleared by its close button and by doneSuccess.
     */
    private boolean readyOnboardingFinish = false;

    @Override
    public void onResume(){
        super.onResume();

        // The ready flag is cleared right after the hint is shown, so later resumes don't show it
        // again.
        if (PreferencesController.getInstance().isOnboardingNotificationSchedulerReady()){
            showOnboardingHintDialog();
            PreferencesController.getInstance().setNotificationScheduleOnboardingReadyToShow(false);
        }
    }

    private void showOnboardingHintDialog(){
        final Dialog dialog = new Dialog(this, R.style.FullScreenOnboardingHintStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // NO Header
        dialog.setContentView(R.layout.onboarding_hint_alert_dialog);

        ImageView closeBtn = dialog.findViewById(R.id.hint_btn_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the hint marks the schedule onboarding as done right here. OK leaves
                // that to the caller through the onboardingFinish extra.
                PreferencesController.getInstance().setSomeOnboardingShowingNow(false);
                PreferencesController.getInstance().setNotificationScheduleOnboardingDone(true);
                readyOnboardingFinish = false;
                dialog.dismiss();
            }
        });

        Button okBtn = dialog.findViewById(R.id.hint_dlg_btn_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only sets the flag. The onboarding preferences are left as they are until the
                // entry is saved.
                readyOnboardingFinish = true;
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly. Leaving goes through the exit dialog's
        // buttons.
        showExitDialog();
    }

    private void showExitDialog(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.BaseDialogStyle);
        final View customTitle = View.inflate(this, R.layout.before_exit_alert_dialog, null);
        dialogBuilder.setCustomTitle(customTitle);
        final AlertDialog dialog = dialogBuilder.create();
        ((TextView) customTitle.findViewById(R.id.dlg_btn_exit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit is dropped. No result is set before finish, so the caller gets the
                // default RESULT_CANCELED, and MainActivity is started.
                finishNotificationOnboarding();
                Intent mainActIntent = new Intent(TimeTableActivity.this, MainActivity.class);
                startActivity(mainActIntent);
                dialog.dismiss();
                finish();
            }
        });
        ((TextView) customTitle.findViewById(R.id.dlg_btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog and keeps the user on the edit screen with mItem
                // unchanged.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Marks the schedule onboarding as done and no longer pending. It also clears the app-wide
     * flag saying that some onboarding is on screen.
     */
    private void  finishNotificationOnboarding(){
        prefController.setSomeOnboardingShowingNow(false);
        prefController.setNotificationScheduleOnboardingReadyToShow(false);
        prefController.setNotificationScheduleOnboardingDone(true);
    }
}
