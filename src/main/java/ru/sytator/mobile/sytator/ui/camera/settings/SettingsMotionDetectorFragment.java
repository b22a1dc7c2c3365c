/*
 * Drives a camera settings screen for motion detection: switches for motion detection, human
 * detection and an alarm siren, plus rows that open the sensitivity and detection-area screens. On
 * every resume it shows spinners and reads the "MotionDetect" and "SmartMotionDetect" configs from
 * the camera's control API at the camera URL. It parses their key=value lines and sets the
 * switches with their listeners detached, so no write is sent back. A user toggle sends a write
 * request, and if that request fails the switch is put back without firing its listener. The
 * motion and human switches are linked, demo sessions are refused, and any HTTP response to the
 * motion read may lead to a delayed onboarding hint that points at the area row.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.content.DialogInterface;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.SwitchCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.CameraControlRetrofitService;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.main.onboarding.WalkThroughDialog;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/**
 * Uses cameraInfo, typeCamera and checkUpdateFirmware from the base class; the views and listeners
 * below are assigned only in viewInit, which onCreateView runs.
 */
public class SettingsMotionDetectorFragment extends BaseSettingsCameraFragment {

    /**
     * Preferences singleton used only for the onboarding flags read and written near the end of
     * the class.
     */
    private final PreferencesController prefController = PreferencesController.getInstance();

    private LinearLayout humanDetectionContainer;
    private LinearLayout sirenDetectionContainer;
    private LinearLayout updateFirmwareProcessContainer;
    private ProgressBar motionDetectionProgressBar;
    private ProgressBar humanDetectionProgressBar;
    private RelativeLayout motionDetectAreaContainer;

    private SwitchCompat motionDetectionSwitch;
    private SwitchCompat humanDetectionSwitch;
    private SwitchCompat alarmSirenSwitch;

    /**
     * Kept in fields so a listener can be detached around a programmatic setChecked and the same
     * instance reattached afterwards; without this, syncing or restoring a switch would fire
     * another write request to the camera.
     */
    private CompoundButton.OnCheckedChangeListener motionDetectionSwitchListener;
    private CompoundButton.OnCheckedChangeListener alarmSirenSwitchListener;
    private CompoundButton.OnCheckedChangeListener humanDetectionSwitchListener;

    /**
     * Last sensitivity parsed from the MotionDetect config. It is 0 until a parse finds the key
     * and keeps its value across resumes, because parsing assigns it only when the key is present.
     */
    private int sensitiveValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings_motion_detector, container, false);

        viewInit(view);

        return view;
    }

    private void viewInit(View view) {
        checkUpdateFirmware();

        updateFirmwareProcessContainer = view.findViewById(R.id.motion_detect_layout_update_firmware_process_container);

        motionDetectionProgressBar = view.findViewById(R.id.motion_detection_progress_bar);
        humanDetectionProgressBar = view.findViewById(R.id.human_detection_progress_bar);

        motionDetectionSwitch = view.findViewById(R.id.motion_detection_switch);

        // Детекция движения
        motionDetectionSwitchListener = (buttonView, isChecked) -> setMotionDetectionConfig(isChecked);
        // The listener is attached before any state is read; values that come from the camera are
        // applied later with the listener removed.
        motionDetectionSwitch.setOnCheckedChangeListener(motionDetectionSwitchListener);

        // Детекция людей
        humanDetectionContainer = view.findViewById(R.id.human_detection_container);
        humanDetectionSwitch = view.findViewById(R.id.human_detection_switch);
        humanDetectionSwitchListener = (buttonView, isChecked) -> setHumanDetectionConfig(isChecked);
        humanDetectionSwitch.setOnCheckedChangeListener(humanDetectionSwitchListener);


        // Тревожная сирена при начале движения
        sirenDetectionContainer = view.findViewById(R.id.siren_container);
        // The siren row is shown only for type "home" and hidden for any other type; when
        // typeCamera is null the layout's own visibility is left as it is.
        if (typeCamera != null) {
            boolean isHome = typeCamera.equals("home");
            sirenDetectionContainer.setVisibility(isHome ? View.VISIBLE : View.GONE);
        }
        alarmSirenSwitch = view.findViewById(R.id.siren_switch);
        alarmSirenSwitchListener = (buttonView, isChecked) -> setAlarmSirenConfig(isChecked);
        alarmSirenSwitch.setOnCheckedChangeListener(alarmSirenSwitchListener);

        // Чувствительность детекции
        RelativeLayout sensitiveContainer = view.findViewById(R.id.sensitive_settings_container);
        // These rows are looked up with null checks, so a layout without them simply gets no click
        // handlers.
        if (sensitiveContainer != null) {
            sensitiveContainer.setOnClickListener(v -> onSensitiveContainerClick());
        }

        // Зона детекции
        motionDetectAreaContainer = view.findViewById(R.id.motion_detect_area_container);
        if (motionDetectAreaContainer != null) {
            motionDetectAreaContainer.setOnClickListener(v -> startSettingsMotionAreaActivity());
        }

    }

    /**
     * Проверка включена ли детекция движения
     */
    private void checkEnableMotionDetection() {

        // State is read only for a non-empty URL outside demo mode; otherwise the spinner is
        // hidden and the switches keep whatever state they already show.
        if (cameraInfo.getUrl() != null && !cameraInfo.getUrl().isEmpty() && !MobileRetrofitService
            .getInstance().isDemo()) {
            CameraControlRetrofitService.getApi(cameraInfo.getUrl()).requestGetConfigByName("MotionDetect")
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {

                        // The spinner is hidden on every response, successful or not, before the
                        // result is handled.
                        hideMotionProgressBar();

                        if (response.isSuccessful()) {
                            // Parsing and the switch updates are queued on the main looper so they
                            // run on the UI thread.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                parseMotionDetectionConfig(response.body());
                            });
                        } else {
                            Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось получить текущее состояние Детекции движения.", Toast.LENGTH_SHORT).show();
                        }

                        // Runs for any HTTP response, error codes included, but not from
                        // onFailure, so a network failure never leads to the onboarding hint.
                        startOnboardingIfNeed();
                    }

                    @Override
                    public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                        // On a transport failure only a message is shown; the switches keep their
                        // current state.
                        hideMotionProgressBar();
                        Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось получить текущее состояние Детекции движения.", Toast.LENGTH_SHORT).show();
                    }
                });
        } else {
            hideMotionProgressBar();
        }
    }

    /**
     * Проверка включена ли детекция людей
     */
    private void checkEnableHumanDetection() {

        // Same URL and demo guard as the motion read; in demo mode or without a URL the human row
        // keeps its layout visibility.
        if (cameraInfo.getUrl() != null && !cameraInfo.getUrl().isEmpty() && !MobileRetrofitService
            .getInstance().isDemo()) {

            // For type "bullet" no request is made and the human row is left as the layout defines
            // it.
            if (typeCamera.equals("bullet")) {
                // если пуля то детекции людей нету
                hideHumanProgressBar();
                return;
            }

            CameraControlRetrofitService.getApi(cameraInfo.getUrl()).requestGetConfigByName("SmartMotionDetect")
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {

                        hideHumanProgressBar();

                        if (response.isSuccessful()) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                // The human row is revealed only after a successful read. A
                                // transport failure hides it, and an HTTP error leaves it
                                // unchanged.
                                humanDetectionContainer.setVisibility(View.VISIBLE);
                                // Detaching first keeps setChecked from calling
                                // setHumanDetectionConfig and sending the value just read straight
                                // back to the camera.
                                humanDetectionSwitch.setOnCheckedChangeListener(null);
                                humanDetectionSwitch.setChecked(isHumanDetectionEnabled(response.body()));
                                humanDetectionSwitch.setOnCheckedChangeListener(humanDetectionSwitchListener);
                            });
                        } else {
                            Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось получить текущее состояние Детекции людей.", Toast.LENGTH_SHORT).show();
                        }
                    }

                    /**
                     * Если не удалось получить состояние детекции на камере - вероятно она не поддерживается - пока скрываем блок
                     */
                    @Override
                    public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                        hideHumanProgressBar();
                        new Handler(Looper.getMainLooper()).post(() -> {
                            humanDetectionContainer.setVisibility(View.GONE);
                        });
                    }
                });
        } else {
            hideHumanProgressBar();
        }
    }

    /**
     * Включить и выключить детекцию движения
     * @param isEnable вкл/выкл
     */
    private void setMotionDetectionConfig(boolean isEnable) {
        // Without a URL nothing is sent, and the switch stays where the user put it.
        if (cameraInfo.getUrl() != null && !cameraInfo.getUrl().isEmpty()) {
            if (MobileRetrofitService.getInstance().isDemo()) {
                Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_demo_user_access, Toast.LENGTH_SHORT).show();
                // The listener is still attached here. When this call actually unchecks the
                // switch, it re-enters this method with false, shows the message once more, and
                // then stops because the switch is already off.
                motionDetectionSwitch.setChecked(false); // если пользователь демо, то вернуть переключатель в нерабочее состояние
                return;
            }
            CameraControlRetrofitService.getApi(cameraInfo.getUrl()).setCameraMotion(isEnable).enqueue(new Callback<String>() {
                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                    if (response.isSuccessful()) {
                        Toast.makeText(SYTATORApplication.getAppContext(), "Новое состояние детекции движения установлено.", Toast.LENGTH_SHORT).show();
                        // A successful disable also unchecks the human switch with its listener
                        // attached, which sends a human-detection disable request. If the human
                        // switch was already off, setChecked changes nothing and no request
                        // follows.
                        if (!isEnable) {
                            humanDetectionSwitch.setChecked(false);
                        }
                    } else {
                        Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось установить новое состояние детекции движения.", Toast.LENGTH_SHORT).show();

                        // On an HTTP error the switch goes back to its previous position, which is
                        // !isEnable because the user toggled it from that state. The listener is
                        // removed meanwhile so the rollback sends nothing.
                        motionDetectionSwitch.setOnCheckedChangeListener(null);
                        motionDetectionSwitch.setChecked(!isEnable);
                        motionDetectionSwitch.setOnCheckedChangeListener(motionDetectionSwitchListener);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось установить новое состояние детекции движения.", Toast.LENGTH_SHORT).show();

                    // После ошибки нужно вернуть в свойство Checked переключателя прежнее значение, не вызывая слушатель
                    motionDetectionSwitch.setOnCheckedChangeListener(null);
                    motionDetectionSwitch.setChecked(!isEnable);
                    motionDetectionSwitch.setOnCheckedChangeListener(motionDetectionSwitchListener);
                }
            });
        }
    }

    /**
     * Включить и выключить тревожную сирену
     * @param isEnable вкл/выкл
     */
    private void setAlarmSirenConfig(boolean isEnable) {
        if (cameraInfo.getUrl() != null && !cameraInfo.getUrl().isEmpty()) {
            if (MobileRetrofitService.getInstance().isDemo()) {
                Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_demo_user_access, Toast.LENGTH_SHORT).show();
                // Same demo handling as the motion switch: a real uncheck re-enters this method
                // once with false and then stops.
                alarmSirenSwitch.setChecked(false); // если пользователь демо, то вернуть переключатель в нерабочее состояние
                return;
            }
            // The siren is not linked to the other switches; its success path only shows a
            // message.
            CameraControlRetrofitService.getApi(cameraInfo.getUrl()).setCameraAlarmMotionEnable(isEnable).enqueue(new Callback<String>() {
                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                    if (response.isSuccessful()) {
                        Toast.makeText(SYTATORApplication.getAppContext(), "Новое состояние сирены установлено.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось установить новое состояние сирены.", Toast.LENGTH_SHORT).show();

                        alarmSirenSwitch.setOnCheckedChangeListener(null);
                        alarmSirenSwitch.setChecked(!isEnable);
                        alarmSirenSwitch.setOnCheckedChangeListener(alarmSirenSwitchListener);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось установить новое состояние сирены.", Toast.LENGTH_SHORT).show();

                    // После ошибки нужно вернуть в свойство Checked переключателя прежнее значение, не вызывая слушатель
                    alarmSirenSwitch.setOnCheckedChangeListener(null);
                    alarmSirenSwitch.setChecked(!isEnable);
                    alarmSirenSwitch.setOnCheckedChangeListener(alarmSirenSwitchListener);
                }
            });
        }
    }

    /**
     * Включить и выключить детекцию людей
     * @param isEnable вкл/выкл
     */
    private void setHumanDetectionConfig(boolean isEnable) {
        if (cameraInfo.getUrl() != null && !cameraInfo.getUrl().isEmpty()) {
            if (MobileRetrofitService.getInstance().isDemo()) {
                Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_demo_user_access, Toast.LENGTH_SHORT).show();
                // Same demo handling as above: a real uncheck re-enters this method once with
                // false.
                humanDetectionSwitch.setChecked(false); // если пользователь демо, то вернуть переключатель в нерабочее состояние
                return;
            }
            CameraControlRetrofitService.getApi(cameraInfo.getUrl()).setCameraHumanDetect(isEnable, isEnable).enqueue(new Callback<String>() {
                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                    if (response.isSuccessful()) {
                        Toast.makeText(SYTATORApplication.getAppContext(), "Новое состояние детекции людей установлено.", Toast.LENGTH_SHORT).show();
                        // A successful enable checks the motion switch with its listener attached,
                        // so if motion was off, a motion-enable request is sent as well. Disabling
                        // human detection leaves motion untouched.
                        if (isEnable) {
                            motionDetectionSwitch.setChecked(true);
                        }
                    } else {
                        Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось установить новое состояние детекции людей.", Toast.LENGTH_SHORT).show();

                        // Rolled back the same way as the motion switch, with the listener
                        // detached so the restored state is not written to the camera.
                        humanDetectionSwitch.setOnCheckedChangeListener(null);
                        humanDetectionSwitch.setChecked(!isEnable);
                        humanDetectionSwitch.setOnCheckedChangeListener(humanDetectionSwitchListener);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось установить новое состояние детекции людей.", Toast.LENGTH_SHORT).show();

                    humanDetectionSwitch.setOnCheckedChangeListener(null);
                    humanDetectionSwitch.setChecked(!isEnable);
                    humanDetectionSwitch.setOnCheckedChangeListener(humanDetectionSwitchListener);
                }
            });
        }
    }

    /**
     * Парсинг конфига движения, для получения значений состояний детекции, сирены и чувствительности
     *
     * @param config текстовый конфиг
     **/
    private void parseMotionDetectionConfig(String config) {
        // Expects one key=value pair per line, for example "table.MotionDetect[0].Enable=true".
        // The value is everything after the first '=', so that line yields "true" and sets the
        // flag.
        BufferedReader reader = new BufferedReader(new StringReader(config));
        try {
            String line;

            boolean isMotionDetection = false;
            boolean isSirenEnable = false;

            // StringReader reports ready until it is closed, so the loop actually ends on the null
            // that readLine returns at the end of the text.
            while (reader.ready()) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                if (line.contains("table.MotionDetect[0].Enable=")) {
                    // Values are compared exactly with "true", so "True" or a value with a
                    // trailing space counts as off.
                    line = line.substring(line.indexOf("=") + 1);
                    isMotionDetection = line.equals("true");
                } else if (line.contains("table.MotionDetect[0].EventHandler.VoiceEnable=")) {
                    line = line.substring(line.indexOf("=") + 1);
                    isSirenEnable = line.equals("true");
                } else if (line.contains("table.MotionDetect[0].MotionDetectWindow[0].Sensitive=")) {
                    line = line.substring(line.indexOf("=") + 1);
                    // A line ending in "Sensitive=75" stores 75; if the key is absent, the
                    // previous sensitiveValue is kept.
                    sensitiveValue = Integer.parseInt(line);
                }
            }

            reader.close();

            // A key missing from the config leaves its flag false, so the matching switch is shown
            // off. Both switches are set with their listeners detached so the camera's own state
            // is not written back.
            motionDetectionSwitch.setOnCheckedChangeListener(null);
            motionDetectionSwitch.setChecked(isMotionDetection);
            motionDetectionSwitch.setOnCheckedChangeListener(motionDetectionSwitchListener);

            alarmSirenSwitch.setOnCheckedChangeListener(null);
            alarmSirenSwitch.setChecked(isSirenEnable);
            alarmSirenSwitch.setOnCheckedChangeListener(alarmSirenSwitchListener);

        } catch (IOException ex) {
            Log.e("MotionDetectorFragment", "Error parseMotionDetectionConfig", ex);
        }
    }

    /**
     * Парсинг конфига умной детекции, для получения значений состояний детекции людей
     *
     * @param config текстовый конфиг
     **/
    private boolean isHumanDetectionEnabled(String config) {
        // Reads the same key=value line format as parseMotionDetectionConfig, here from the
        // SmartMotionDetect config.
        BufferedReader reader = new BufferedReader(new StringReader(config));
        try {
            String line;

            boolean isMotionDetection = false;
            boolean isSmartMotionDetection = false;
            boolean isHumanDetection = false;

            while (reader.ready()) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                if (line.contains("table.SmartMotionDetect[0].Enable=")) {
                    line = line.substring(line.indexOf("=") + 1);
                    isSmartMotionDetection = line.equals("true");
                } else if (line.contains("table.SmartMotionDetect[0].ObjectTypes.Human=")) {
                    line = line.substring(line.indexOf("=") + 1);
                    isHumanDetection = line.equals("true");
                }
            }

            reader.close();

            // Returns true only when both the SmartMotionDetect Enable value and the Human object
            // type value are "true"; every other case gives false.
            return isSmartMotionDetection && isHumanDetection ? true : isMotionDetection;

        } catch (IOException ex) {
            Log.e("MotionDetectorFragment", "Error isHumanDetectionEnabled", ex);
        }
        // Reached only when reading the text throws IOException.
        return false;
    }

    /**
     * Обработчик нажатия пользователем настройка чувствительности детекции
     */
    private void onSensitiveContainerClick() {

        // getContext is null once the fragment is detached, and the Intent below needs a context.
        if (getContext() == null) return;

        // A value below 1 means either no sensitivity has been parsed yet (the field starts at 0)
        // or the camera reported 0 or less. In both cases 60 is sent instead and kept in the
        // field.
        if (sensitiveValue < 1) {
            // значение ещё не получено, используем 60
            sensitiveValue = 60;
        }

        // Passes the sensitivity and the camera URL as the "sensitive_value" and "url" extras;
        // this screen picks up any change through the re-read in onResume.
        Intent intent = new Intent(getContext(), MotionDetectionSensitiveActivity.class);
        intent.putExtra("sensitive_value", sensitiveValue);
        intent.putExtra("url", cameraInfo.getUrl());
        startActivity(intent);
    }

    @Override
    public void onResume() {
        // Runs on every resume, including the return from the sensitivity or area screens.
        // Spinners are shown first; the two reads then run side by side, and each hides only its
        // own spinner, in whatever order the responses arrive.
        super.onResume();

        // Состояние детекций запрашивается у api-сервиса камеры, поэтому показываем анимацию ожидания
        showProgressBars();

        // Проверка включена ли детекция движения // Выполняется при каждом проявлении вкладки
        checkEnableMotionDetection();

        // Проверка включена ли детекция людей // Выполняется при каждом проявлении вкладки
        checkEnableHumanDetection();
    }

    /**
     * Показать или скрыть блок процесса обновления прошивки
     */
    @Override
    void showUpdateFirmwareProcess(boolean isVisible) {
        if (isVisible) { // показываем блок обновления
            updateFirmwareProcessContainer.setVisibility(View.VISIBLE);
        } else { // скрываем блок обновления
            updateFirmwareProcessContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Показать анимации загрузки в блоке детекции и подблоке детекции людей (RU: Прогресс бары ожидания)
     */
    private void showProgressBars() {
        if (motionDetectionProgressBar != null) {
            motionDetectionProgressBar.setVisibility(View.VISIBLE);
        }
        if (humanDetectionProgressBar != null) {
            humanDetectionProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Убрать анимации ожидания в блоке детекции
     */
    private void hideMotionProgressBar() {
        if (motionDetectionProgressBar != null) {
            motionDetectionProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Убрать анимации ожидания в подблоке детекции людей
     */
    private void hideHumanProgressBar() {
        if (humanDetectionProgressBar != null) {
            humanDetectionProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Hands the whole cameraInfo to the area screen under "camera_info". Both the area row and the
     * onboarding next button use this method.
     */
    private void startSettingsMotionAreaActivity() {

        Intent intent = new Intent(getContext(), SettingsMotionAreaActivity.class);
        intent.putExtra("camera_info", cameraInfo);
        startActivity(intent);
    }

    /**
     * Проверка на то, что нужно показать онбоардинг
     */
    private void startOnboardingIfNeed() {
        // The hint is scheduled only when the detection-zones onboarding flag is set, to run 1000
        // ms later on the main looper. Nothing cancels the delayed task, so showOnboarding checks
        // getActivity before building the dialog.
        if (prefController.isOnboardingDetectionZonesReady()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    showOnboarding();
                }
            }, 1000);
        }
    }

    /**
     * Показать онбоардинг
     */
    private void showOnboarding() {
        // If the fragment is no longer attached to an activity, the onboarding-showing flag is
        // cleared and nothing is shown.
        if (getActivity() == null) {
            prefController.setSomeOnboardingShowingNow(false);
            return;
        }
        // The dialog highlights the detection-area row; the remaining constructor arguments are
        // passed through as they stand.
        WalkThroughDialog dialog = new WalkThroughDialog(
            getActivity(),
            motionDetectAreaContainer,
            6872,
            1,
            safeString(R.string.onboarding_detection_zones_step_3),
            false
        );
        // Pressing next opens the area screen; the onboarding-showing flag is not cleared on this
        // path.
        dialog.setListener(new WalkThroughDialog.BubbleShowCaseListener() {
            @Override
            public void onClickNextStep() {
                startSettingsMotionAreaActivity();
            }
        });
        // Cancelling clears the onboarding-showing flag and records that the user chose to see the
        // detection-zones hint later.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                prefController.setSomeOnboardingShowingNow(false);
                prefController.setUserClickedShowLaterDetectionZonesOnboarding(true);
            }
        });
        dialog.show();
    }

    private String safeString(@StringRes int id) {
        // Fragment.getString needs the fragment attached to a context and throws otherwise, so a
        // call made after detaching, such as from the delayed onboarding task, falls back to the
        // application context.
        if (isAdded()) return getString(id); else return SYTATORApplication.getAppContext().getString(id);
    }
}
