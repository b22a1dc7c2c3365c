/*
 * Reads the AudioDetect config from the camera on each resume and sets the switch and the
 * threshold label from it; a user toggle sends the new state with setCameraAudioDetect and is
 * undone if the call fails. Every switch change made by code detaches soundDetectionSwitchListener
 * first, so only the user's taps reach the camera. The threshold is only shown here: tapping its
 * row opens SoundDetectionSensitiveActivity with the value and the camera URL, and the next resume
 * reads the value again.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.CameraControlRetrofitService;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;

/**
 * This is the camera settings tab for sound detection: the detection switch and the loudness
 * threshold. Both are read from the camera's AudioDetect config on every resume; the switch is
 * written back to the camera, and the threshold is changed in SoundDetectionSensitiveActivity.
 */
public class SettingsSoundDetectorFragment extends BaseSettingsCameraFragment {
    /**
     * Shown and passed on while the camera has not reported a threshold, the same default
     * SoundDetectionSensitiveActivity uses.
     */
    private static final int DEFAULT_SOUND_SENSITIVE = 50;

    /**
     * Shown or hidden by showUpdateFirmwareProcess; null until the view is created.
     */
    private LinearLayout updateFirmwareProcessContainer;
    private ProgressBar soundDetectionProgressBar;
    private SwitchCompat soundDetectionSwitch;
    private TextView sensitiveValueText;

    /**
     * Kept in a field so it can be detached and put back around setChecked calls made by code;
     * without that each such call would send a new state to the camera.
     */
    private CompoundButton.OnCheckedChangeListener soundDetectionSwitchListener;

    /**
     * The threshold read from the AudioDetect config. It stays 0 until a config containing that key
     * has been parsed.
     */
    private int sensitiveValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_sound_detector, container, false);

        viewInit(view);

        return view;
    }

    private void viewInit(View view) {
        checkUpdateFirmware();

        updateFirmwareProcessContainer = view.findViewById(R.id.sound_detect_layout_update_firmware_process_container);
        soundDetectionProgressBar = view.findViewById(R.id.sound_detection_progress_bar);
        sensitiveValueText = view.findViewById(R.id.sound_sensitive_value);

        soundDetectionSwitch = view.findViewById(R.id.sound_detection_switch);
        soundDetectionSwitchListener = (buttonView, isChecked) -> setSoundDetectionConfig(isChecked);
        soundDetectionSwitch.setOnCheckedChangeListener(soundDetectionSwitchListener);

        RelativeLayout sensitiveContainer = view.findViewById(R.id.sound_sensitive_settings_container);
        // The row is wired only when the layout has it.
        if (sensitiveContainer != null) {
            sensitiveContainer.setOnClickListener(v -> onSensitiveContainerClick());
        }
    }

    /**
     * Проверка включена ли детекция звука
     */
    private void checkEnableSoundDetection() {
        // Without a URL, or for a demo user, nothing is read and the switch and label keep their
        // layout values.
        if (cameraInfo.getUrl() != null && !cameraInfo.getUrl().isEmpty() && !MobileRetrofitService
            .getInstance().isDemo()) {
            CameraControlRetrofitService.getApi(cameraInfo.getUrl()).requestGetConfigByName("AudioDetect")
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                        // Hidden before the success check, so an HTTP error stops the spinner too.
                        hideProgressBar();

                        if (response.isSuccessful()) {
                            // The parse updates views, so it runs on the main thread.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                parseSoundDetectionConfig(response.body());
                            });
                        } else {
                            Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось получить текущее состояние Детекции звука.", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                        hideProgressBar();
                        Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось получить текущее состояние Детекции звука.", Toast.LENGTH_SHORT).show();
                    }
                });
        } else {
            hideProgressBar();
        }
    }

    /**
     * Включить и выключить детекцию звука
     * @param isEnable вкл/выкл
     */
    private void setSoundDetectionConfig(boolean isEnable) {
        // Without a URL the change is sent nowhere and the switch stays as the user set it.
        if (cameraInfo.getUrl() != null && !cameraInfo.getUrl().isEmpty()) {
            // Turning the switch back off with the listener attached calls this method again with
            // false and takes this branch once more; setChecked(false) on a switch already off
            // fires no further change.
            if (MobileRetrofitService.getInstance().isDemo()) {
                Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_demo_user_access, Toast.LENGTH_SHORT).show();
                soundDetectionSwitch.setChecked(false); // если пользователь демо, то вернуть переключатель в нерабочее состояние
                return;
            }
            CameraControlRetrofitService.getApi(cameraInfo.getUrl()).setCameraAudioDetect(isEnable).enqueue(new Callback<String>() {
                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                    // On success the switch already shows the new state, so only a toast is
                    // needed.
                    if (response.isSuccessful()) {
                        Toast.makeText(SYTATORApplication.getAppContext(), "Новое состояние детекции звука установлено.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось установить новое состояние детекции звука.", Toast.LENGTH_SHORT).show();

                        // setChecked would otherwise run the listener and send !isEnable to the
                        // camera, so the listener is detached for the revert and put back after.
                        soundDetectionSwitch.setOnCheckedChangeListener(null);
                        soundDetectionSwitch.setChecked(!isEnable);
                        soundDetectionSwitch.setOnCheckedChangeListener(soundDetectionSwitchListener);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось установить новое состояние детекции звука.", Toast.LENGTH_SHORT).show();

                    // The switch goes back to the state the camera still has.
                    soundDetectionSwitch.setOnCheckedChangeListener(null);
                    soundDetectionSwitch.setChecked(!isEnable);
                    soundDetectionSwitch.setOnCheckedChangeListener(soundDetectionSwitchListener);
                }
            });
        }
    }

    /**
     * Парсинг конфига детекции звука, для получения состояния детекции и порога громкости
     *
     * @param config текстовый конфиг
     **/
    private void parseSoundDetectionConfig(String config) {
        if (config == null) return;
        BufferedReader reader = new BufferedReader(new StringReader(config));
        try {
            String line;
            // Defaults to off, so a config without an Enable line turns the switch off.
            boolean isSoundDetection = false;

            while ((line = reader.readLine()) != null) {
                // Matched with contains, so text before the key does not matter; only the first
                // detector, index 0, is read.
                if (line.contains("table.AudioDetect[0].Enable=")) {
                    line = line.substring(line.indexOf("=") + 1).trim();
                    // Only the exact text true means on.
                    isSoundDetection = line.equals("true");
                } else if (line.contains("table.AudioDetect[0].MutationThreshold=")) {
                    line = line.substring(line.indexOf("=") + 1).trim();
                    try {
                        // A missing or unparsable threshold keeps the previous value, which is 0
                        // before any was read.
                        sensitiveValue = Integer.parseInt(line);
                    } catch (NumberFormatException e) {
                        Log.e("SoundDetectorFragment", "Error parse MutationThreshold", e);
                    }
                }
            }

            reader.close();

            // Set with the listener detached, so showing the camera's state does not send it back
            // to the camera.
            soundDetectionSwitch.setOnCheckedChangeListener(null);
            soundDetectionSwitch.setChecked(isSoundDetection);
            soundDetectionSwitch.setOnCheckedChangeListener(soundDetectionSwitchListener);

            // Reached only when reading finished; after an IOException neither the switch nor the
            // label changes.
            showSensitiveValue();
        } catch (IOException ex) {
            Log.e("SoundDetectorFragment", "Error parseSoundDetectionConfig", ex);
        }
    }

    private void showSensitiveValue() {
        if (sensitiveValueText != null) {
            // Values below 1 show the default: 0 shows "50 дБ" and 60 shows "60 дБ".
            int value = sensitiveValue < 1 ? DEFAULT_SOUND_SENSITIVE : sensitiveValue;
            sensitiveValueText.setText(String.format(Locale.getDefault(), "%d дБ", value));
        }
    }

    /**
     * Обработчик нажатия пользователем настройки порога громкости
     */
    private void onSensitiveContainerClick() {
        // No context means the fragment is not attached, so no activity can be started.
        if (getContext() == null) return;

        // Stored back into the field, so the activity always gets at least 1 and later taps send
        // 50 until a config brings a value.
        if (sensitiveValue < 1) {
            sensitiveValue = DEFAULT_SOUND_SENSITIVE;
        }

        Intent intent = new Intent(getContext(), SoundDetectionSensitiveActivity.class);
        intent.putExtra("sensitive_value", sensitiveValue);
        // The activity gets the camera URL along with the value to start from.
        intent.putExtra("url", cameraInfo.getUrl());
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-read on every resume, so a threshold changed in SoundDetectionSensitiveActivity shows
        // on return.
        if (soundDetectionProgressBar != null) {
            soundDetectionProgressBar.setVisibility(View.VISIBLE);
        }
        checkEnableSoundDetection();
    }

    /**
     * Показать или скрыть блок процесса обновления прошивки
     */
    @Override
    void showUpdateFirmwareProcess(boolean isVisible) {
        // Ignored until the view is created.
        if (updateFirmwareProcessContainer != null) {
            updateFirmwareProcessContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void hideProgressBar() {
        if (soundDetectionProgressBar != null) {
            soundDetectionProgressBar.setVisibility(View.GONE);
        }
    }
}
