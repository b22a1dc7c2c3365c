/*
 * Lets the user pick one of five sound-detection thresholds for a camera, from 50 to 90 dB in
 * steps of 10. The starting value comes from the intent extra "sensitive_value" (50 when missing),
 * and the camera address comes from "url". Each tap moves the check mark, updates the dB text, its
 * colour and the description, then sends the value to the camera control API at that address.
 * While the request runs a progress bar is shown, and a toast reports the result. Demo accounts
 * are refused and reset to the default. sensitiveValue holds the current choice and is applied to
 * the views again on every resume.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.CameraControlRetrofitService;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;

public class SoundDetectionSensitiveActivity extends AppCompatActivity {
    /**
     * Used when the intent has no value, and as the value restored for demo users.
     */
    private static final int DEFAULT_SOUND_SENSITIVE = 50;

    /**
     * Base address for the camera control API; when it is null or empty, taps change only the
     * screen and nothing is sent.
     */
    private String cameraUrl;

    private TextView currentVolumeText;
    private TextView sensitiveText;

    /**
     * The five icons stand, in order, for 50, 60, 70, 80 and 90 dB.
     */
    private ImageView firstSense;
    private ImageView secondSense;
    private ImageView thirdSense;
    private ImageView fourSense;
    private ImageView fiveSense;

    /**
     * Loaded once in viewInit. Every icon shows the unchecked circle except the selected one, and
     * each level has its own coloured check.
     */
    private Drawable uncheckDrawable;
    private Drawable checkGreenDrawable;
    private Drawable checkLimeDrawable;
    private Drawable checkYellowDrawable;
    private Drawable checkOrangeDrawable;
    private Drawable checkRedDrawable;

    private ProgressBar progressBar;

    //чувствительность
    private int sensitiveValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_detect_sensitive);

        // Read once in onCreate; later changes are kept only in the sensitiveValue field.
        sensitiveValue = getIntent().getIntExtra("sensitive_value", DEFAULT_SOUND_SENSITIVE);
        cameraUrl = getIntent().getStringExtra("url");

        toolbarInit();
        viewInit();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Views already exist because onCreate ran viewInit. Only 50, 60, 70, 80 or 90 get a check
        // mark; any other value leaves all five icons unchecked.
        selectSensitive(sensitiveValue);
        setVolumeText(sensitiveValue);
    }



    private void toolbarInit() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView title = findViewById(R.id.toolbar_title);
        title.setSelected(true);
        title.setText(R.string.settings_volume_text);
        // Pads the app bar's top by the status bar height. It returns CONSUMED so the insets are
        // not passed on to child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.appBar), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(0, insets.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });
        ImageView backArrow = findViewById(R.id.toolbar_back_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow uses the same back handling as the system back action.
                onBackPressed();
            }
        });

        setSupportActionBar(toolbar);
    }

    private void viewInit() {
        progressBar = findViewById(R.id.progress_bar_audio_sensitive);

        uncheckDrawable = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_unchecked_circle);
        checkGreenDrawable = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_check_green_stroke);
        checkLimeDrawable = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_check_lime_stroke);
        checkYellowDrawable = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_check_yellow_stroke);
        checkOrangeDrawable = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_check_orange_stroke);
        checkRedDrawable = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_check_red_stroke);

        currentVolumeText = findViewById(R.id.current_db);
        sensitiveText = findViewById(R.id.sensitive_desc);

        firstSense = findViewById(R.id.sense_one);
        // Each handler updates the screen before sending, so the new choice is shown even if the
        // request later fails or is never sent.
        firstSense.setOnClickListener(v -> {
            selectSensitive(50);
            setVolumeText(50);
            setSensitiveOnCamera(50);
        });

        secondSense = findViewById(R.id.sense_two);
        secondSense.setOnClickListener(v -> {
            selectSensitive(60);
            setVolumeText(60);
            setSensitiveOnCamera(60);
        });

        thirdSense = findViewById(R.id.sense_three);
        thirdSense.setOnClickListener(v -> {
            selectSensitive(70);
            setVolumeText(70);
            setSensitiveOnCamera(70);
        });

        fourSense = findViewById(R.id.sense_four);
        fourSense.setOnClickListener(v -> {
            selectSensitive(80);
            setVolumeText(80);
            setSensitiveOnCamera(80);
        });

        fiveSense = findViewById(R.id.sense_five);
        fiveSense.setOnClickListener(v -> {
            selectSensitive(90);
            setVolumeText(90);
            setSensitiveOnCamera(90);
        });
    }

    /**
     * Called before one icon is set, so at most one check mark is visible at a time.
     */
    private void uncheckAll() {
        firstSense.setImageDrawable(uncheckDrawable);
        secondSense.setImageDrawable(uncheckDrawable);
        thirdSense.setImageDrawable(uncheckDrawable);
        fourSense.setImageDrawable(uncheckDrawable);
        fiveSense.setImageDrawable(uncheckDrawable);
    }

    /**
     * The parameter shadows the field; it is stored explicitly through this.
     */
    private void selectSensitive(int sensitiveValue) {
        uncheckAll();

        this.sensitiveValue = sensitiveValue;
        switch (sensitiveValue) {
            case 50:
                firstSense.setImageDrawable(checkGreenDrawable);
                break;
            case 60:
                secondSense.setImageDrawable(checkLimeDrawable);
                break;
            case 70:
                thirdSense.setImageDrawable(checkYellowDrawable);
                break;
            case 80:
                fourSense.setImageDrawable(checkOrangeDrawable);
                break;
            case 90:
                fiveSense.setImageDrawable(checkRedDrawable);
                break;
        }
    }

    /**
     * Text uses the default locale, so 70 shows as "70 дБ" in yellow with its description. For a
     * value outside the five cases the number is set, but the colour and description keep their
     * previous state.
     */
    private void setVolumeText(int sensitiveValue) {
        if(currentVolumeText != null) {
            currentVolumeText.setText(String.format(Locale.getDefault(), "%d дБ", sensitiveValue));
        }
        switch (sensitiveValue) {
            case 50:
                if(currentVolumeText != null) {
                    currentVolumeText.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.sensitive_green));
                }
                if(sensitiveText != null) {
                    sensitiveText.setText("Обычная речь");
                }
                break;
            case 60:
                if(currentVolumeText != null) {
                    currentVolumeText.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.sensitive_lime));
                }
                if(sensitiveText != null) {
                    sensitiveText.setText("Громкая речь");
                }
                break;
            case 70:
                if(currentVolumeText != null) {
                    currentVolumeText.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.sensitive_yellow));
                }
                if(sensitiveText != null) {
                    sensitiveText.setText("Раздражающая громкость");
                }
                break;
            case 80:
                if(currentVolumeText != null) {
                    currentVolumeText.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.sensitive_orange));
                }
                if(sensitiveText != null) {
                    sensitiveText.setText("Опасная громкость");
                }
                break;
            case 90:
                if(currentVolumeText != null) {
                    currentVolumeText.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.sensitive_red));
                }
                if(sensitiveText != null) {
                    sensitiveText.setText("Очень опасная громкость");
                }
                break;
        }
    }

    /**
     * The caller has already updated the screen before this runs; this method only decides whether
     * and how the value reaches the camera.
     */
    private void setSensitiveOnCamera(final int sensitive) {
        if(cameraUrl != null && !cameraUrl.isEmpty()) {

            // Demo users get a toast, the screen is reset to the 50 dB default, and no request is
            // made.
            if(MobileRetrofitService.getInstance().isDemo()) {
                Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_demo_user_access, Toast.LENGTH_SHORT).show();

                selectSensitive(DEFAULT_SOUND_SENSITIVE);
                setVolumeText(DEFAULT_SOUND_SENSITIVE);
                sensitiveValue = DEFAULT_SOUND_SENSITIVE;
                return;
            }

            // The analytics event is sent before the request, so it is recorded whether or not the
            // camera accepts the value.
            MetricaManager.getInstance().sendEvent("Cam.Settings.SoundDetect.SaveSensitive");

            progressBar.setVisibility(View.VISIBLE);

            // The API is obtained for cameraUrl on each call, and the chosen value is the only
            // parameter.
            Call<String> call = CameraControlRetrofitService.getApi(cameraUrl).setAudioSensitive(sensitive);

            // The request runs asynchronously, and Retrofit on Android delivers its callbacks on
            // the main thread, which is why views are touched there directly. Both paths hide the
            // progress bar.
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    progressBar.setVisibility(View.GONE);

                    // Success is judged only by the HTTP status; the body is ignored. On an error
                    // status the selection on screen is not rolled back.
                    if (response.isSuccessful()) {
                        Toast.makeText(SYTATORApplication.getAppContext(), "Новое состояние чувствительности установлено.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось установить новое состояние чувствительности.", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    progressBar.setVisibility(View.GONE);

                    Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось установить новое состояние чувствительности.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
