/*
 * Shows a camera's editable name, model, serial number and firmware version, taken from the
 * CameraInfo passed in the fragment arguments. onCreateView reads that argument and fills the
 * views, with placeholder texts for demo users or missing values. Each onResume asks the camera
 * for its firmware through CameraControlRetrofitService and shows the result or an error text. On
 * onPause, an edited name is sent through MobileRetrofitService and reported with a toast. The
 * keyboard and touch listeners only adjust the name field's focus and icons.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.CameraControlRetrofitService;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.main.CamerasRepository;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class SettingsAboutCameraFragment extends Fragment {

    //Информация о камере
    private CameraInfo cameraInfo;
    //Название камеры
    private EditText nameEditText;
    //Модель камеры
    private TextView modelView;
    //Серийный номер камеры
    private TextView serialView;
    //Номер прошивки камеры
    private TextView firmwareView;
    //Номер прошивки для текущей камеры
    private String firmwareNumber;
    //Прогресс бар для firmware
    private ProgressBar firmwareProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_about_camera, container, false);
        if (getArguments() != null) {
            // viewInit calls cameraInfo.getName() directly, so the fragment has to be created with
            // a camera_info argument.
            cameraInfo = getArguments().getParcelable("camera_info");
        }
        viewInit(view);
        return view;
    }

    private void viewInit(View view) {
        nameEditText = view.findViewById(R.id.camera_name_edit);
        nameEditText.setText(cameraInfo.getName());

        // при нажатии на поле ввода убрать у него иконки
        nameEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(nameEditText != null) {
                    // Passing 0 for all four sides removes every compound icon, and nothing in
                    // this class puts them back. Returning false lets the EditText still handle
                    // the touch, so focus and cursor work as usual.
                    nameEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                return false;
            }
        });

        // Registered on the host activity, so it receives keyboard changes for the whole screen
        // and not just for this field.
        KeyboardVisibilityEvent.setEventListener(
                requireActivity(),
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        if(!isOpen) {
                            // при закрытии клавиатуры убрать курсор ввод у EditText
                            if(nameEditText != null) {
                                nameEditText.clearFocus();
                            }
                        }
                    }
                });
        modelView = view.findViewById(R.id.model);
        // Selecting these TextViews lets long model, serial and firmware text scroll as a marquee.
        modelView.setSelected(true);
        serialView = view.findViewById(R.id.serial);
        serialView.setSelected(true);
        firmwareView = view.findViewById(R.id.firmware);
        firmwareView.setSelected(true);

        firmwareProgressBar = view.findViewById(R.id.firmware_progress_bar);

        ImageView cameraImage = view.findViewById(R.id.camera_image);
        cameraImage.setImageResource(getImage());
        // Firmware is not filled here; getCameraFirmwareSection does that on each onResume.
        setCameraInfo();
    }

    private void setCameraInfo() {
        if (MobileRetrofitService.getInstance().isDemo()) {
            // если текущий пользователь демо, данные камеры не показываем
            // выставляет только не доступен с сервера (для пользователя демо не доступно)
            if (modelView != null) {
                modelView.setText(R.string.not_access);
            }
            if (serialView != null) {
                serialView.setText(R.string.not_access);
            }
            if (firmwareView != null) {
                firmwareView.setVisibility(View.VISIBLE);
                firmwareView.setText(R.string.not_access);
            }
            return;
        }

        // An empty string is treated the same as null and shows not_found; the same applies to the
        // serial below.
        if(cameraInfo.getModel() != null && !cameraInfo.getModel().isEmpty()) {
            modelView.setText(cameraInfo.getModel());
        } else {
            modelView.setText(R.string.not_found);
        }

        if(cameraInfo.getSerial() != null && !cameraInfo.getSerial().isEmpty()) {
            serialView.setText(cameraInfo.getSerial());
        } else {
            serialView.setText(R.string.not_found);
        }
    }

    private void getCameraFirmwareSection() {

        if (MobileRetrofitService.getInstance().isDemo()) {
            // если текущий пользователь демо,
            // выставляет только не доступен с сервера (для пользователя демо не доступно)
            if (firmwareView != null) {
                firmwareView.setVisibility(View.VISIBLE);
                firmwareView.setText(R.string.not_access);
            }
            return;
        }

        // Without a camera URL no request can be made, so the failure text is shown at once.
        if (cameraInfo.getUrl() == null || cameraInfo.getUrl().isEmpty()) {
            if (firmwareView != null) {
                firmwareView.setVisibility(View.VISIBLE);
                firmwareView.setText(R.string.failure_get_camera_firmware);
            }
            return;
        }
        if (firmwareProgressBar != null) {
            firmwareProgressBar.setVisibility(View.VISIBLE);
        }
        // This request repeats on every onResume; both callbacks hide the progress bar first.
        CameraControlRetrofitService.getApi(cameraInfo.getUrl()).requestGetFirmware().enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (firmwareProgressBar != null) {
                    firmwareProgressBar.setVisibility(View.GONE);
                }
                if (response.isSuccessful()) {
                    String responseBody = response.body();
                    if(responseBody != null) {
                        // Only the text between the first and second '=' is kept, trimmed.
                        // Example: "fw = 2.0 " gives "2.0". A body with no '=' leaves the field
                        // unchanged and shows no error text.
                        String[] data = responseBody.split("=");
                        if (firmwareView != null && data.length > 1) {
                            firmwareNumber = data[1].trim();
                            firmwareView.setVisibility(View.VISIBLE);
                            firmwareView.setText(firmwareNumber);
                        }
                    }
                } else {
                    // Any non-2xx status shows the failure text.
                    if (firmwareView != null) {
                        firmwareView.setVisibility(View.VISIBLE);
                        firmwareView.setText(R.string.failure_get_camera_firmware);
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (firmwareProgressBar != null) {
                    firmwareProgressBar.setVisibility(View.GONE);
                }
                if (firmwareView != null) {
                    firmwareView.setVisibility(View.VISIBLE);
                    firmwareView.setText(R.string.failure_get_camera_firmware);
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView and again each time the fragment returns to the foreground.
        getCameraFirmwareSection();
    }

    /*
     * Событие onPause фрагмента вызывается при уничтожении фрагмента средствами Навигации или
     * при закрытии фрагмента на телефоне.
     * */
    @Override
    public void onPause() {
        super.onPause();
        // Compared with cameraInfo's stored name, which changeCameraName updates on success, so
        // unchanged or already saved text sends no request.
        String str = nameEditText.getText().toString();
        if(!cameraInfo.getName().equals(str)) {
            changeCameraName(str);
        }
    }

    //Изменение названия камеры
    private void changeCameraName(final String newName) {
        // Demo users get no toast; the edited text stays in the field but is not saved.
        if (MobileRetrofitService.getInstance().isDemo()) {
            // если текущий пользователь демо пользователь,
            // то переименовать не дает
            return;
        }

        // The user's time zone id from preferences is sent along with the rename.
        String timezone = PreferencesController.getInstance().getUserTimeZoneId();
        MobileRetrofitService.getInstance().editDeviceName(cameraInfo.getDevcode(), newName, timezone,
                new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
            @Override
            public void onCallback(RestState restState, String str) {
                // The reply arrives after onPause has already run, so the toasts use the
                // application context rather than the fragment's.
                if (restState == RestState.SUCCESS) {
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.rename_camera_success, Toast.LENGTH_SHORT).show();
                    CamerasRepository.getInstance().resetCashTime();
                    if (cameraInfo != null) {
                        // Updating the stored name stops the next onPause from sending the same
                        // rename again.
                        cameraInfo.setName(newName);
                    }
                } else {
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.rename_camera_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private int getImage() {

        // group5978 is used both when there is no CameraInfo and for any radio value other than
        // the string "0", including null; group5982 is used only for "0".
        if (cameraInfo == null) {
            return R.drawable.group5978;
        }

        if (cameraInfo.getRadio() != null && cameraInfo.getRadio().equals("0")) {
            return R.drawable.group5982;
        }

        return R.drawable.group5978;
    }
}
