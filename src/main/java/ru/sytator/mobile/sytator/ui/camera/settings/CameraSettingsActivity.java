/*
 * Hosts the camera settings screen. It sets up a toolbar with a back arrow and passes the
 * "camera_info" intent extra to the first settings fragment. On back it clears the cache
 * timestamps of the camera and active-days stores and closes any pending onboarding notification
 * prompt.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.ui.main.ActiveDaysManager;
import ru.sytator.mobile.sytator.ui.main.CamerasRepository;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class CameraSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_settings);

        initToolbar();

        // An empty bundle is passed when the intent has no "camera_info" extra, so the fragment
        // then gets no camera info.
        Bundle cameraInfoParcelable = new Bundle();
        if (getIntent().hasExtra("camera_info")) {
            CameraInfo cameraInfo = getIntent().getParcelableExtra("camera_info");
            cameraInfoParcelable.putParcelable("camera_info", cameraInfo);
        }

        // Runs only on first creation; after recreation the fragment manager restores the existing
        // fragment, and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.camera_settings_fragment_container_view, CameraSettingsItemsFragment.class, cameraInfoParcelable)
                    .commit();
        }
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        // Pads the toolbar container by the status bar height so its content sits below it, and
        // consumes the insets so child views do not apply them again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.camera_settings_toolbar), (toolbarLayout, windowInsets) -> {
            toolbarLayout.setPadding(0, windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, 0);

            return WindowInsetsCompat.CONSUMED;
        });

        TextView title = findViewById(R.id.toolbar_title);
        // A TextView must be selected for a marquee ellipsize to scroll its text.
        title.setSelected(true);
        title.setText(R.string.camera_settings_text);

        ImageView backImageView = findViewById(R.id.toolbar_back_arrow);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the arrow through onBackPressed so the arrow and system back both run the
                // same resets.
                CameraSettingsActivity.this.onBackPressed();
            }
        });

        setSupportActionBar(toolbar);
    }

    @Override
    public void onBackPressed() {
        // super runs first, so the resets happen while the activity is already finishing; they
        // touch only shared singletons, not this activity's views.
        super.onBackPressed();

        // Both cache times are reset, so the next reader of the cached camera and active-day data
        // does not rely on the old timestamp.
        CamerasRepository.getInstance().resetCashTime();
        ActiveDaysManager.Companion.getInstance().resetCacheTime();
        cancelNotificationSchedulerOnboarding();
    }

    /**
     * Acts only when the scheduler onboarding is ready: it is marked not ready to show, no
     * onboarding counts as showing now, and the user is recorded as having chosen to see it later.
     */
    private void cancelNotificationSchedulerOnboarding() {
        PreferencesController preferencesController = PreferencesController.getInstance();
        if (preferencesController.isOnboardingNotificationSchedulerReady()) {
            preferencesController.setNotificationScheduleOnboardingReadyToShow(false);
            preferencesController.setSomeOnboardingShowingNow(false);
            preferencesController.setUserClickedShowLaterNotificationScheduleOnboarding(true);
        }
    }
}
