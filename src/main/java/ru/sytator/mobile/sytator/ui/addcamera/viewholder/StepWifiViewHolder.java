/*
 * Collects the router network for the add-camera wizard and hands it on. onCreateView binds the
 * fields and fills them once, from the current or last-used network name and the password stored
 * under that name. onNextClick checks the input, stores the name and password in
 * PreferencesController, and passes a Bundle with the keys wifi_name_ssId, wifi_pass and
 * manual_mode to completeStep. Nothing is stored or passed on unless both checks pass.
 */
package ru.sytator.mobile.sytator.ui.addcamera.viewholder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.ui.addcamera.AddCameraActivity;
import ru.sytator.mobile.sytator.ui.addcamera.OnAddCameraStepsListener;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/**
 * Wi-Fi connection: the home router's network (name and password) that the camera is to join.
 * The name starts as the network the phone is on (or the one entered last time) and the password
 * as the one saved for that name; both are saved again on Next. "Manual mode" makes the connect
 * step let the user join the camera's own network in the phone's settings instead of joining it
 * automatically.
 */
public class StepWifiViewHolder extends BaseStepViewHolder {
    /**
     * WPA needs at least 8 characters; an open network has no password at all.
     */
    private static final int MIN_PASSWORD_LENGTH = 8;

    /**
     * Passwords are read and written per network name, so each network entered keeps its own
     * password for later runs.
     */
    private final PreferencesController prefController = PreferencesController.getInstance();

    private EditText wifiNameField;
    private EditText wifiPassField;
    private TextView errorField;
    private CheckBox manualModeCheckBox;

    /**
     * Sets the listener and arguments on a new holder before its view exists; the view fields stay
     * null until onCreateView runs.
     */
    public static StepWifiViewHolder newInstance(Bundle data, OnAddCameraStepsListener stepsListener) {
        StepWifiViewHolder holder = new StepWifiViewHolder();
        holder.setOnAddStepsListener(stepsListener);
        holder.setArguments(data);
        return holder;
    }

    @Override
    protected AddCameraActivity.STEPS getStep() {
        return AddCameraActivity.STEPS.WIFI_SCREEN;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_addcamera_wifi, container, false);

        wifiNameField = rootView.findViewById(R.id.wifi_name_edit_text);
        wifiPassField = rootView.findViewById(R.id.wifi_pass_edit_text);
        errorField = rootView.findViewById(R.id.wifi_error_field);
        manualModeCheckBox = rootView.findViewById(R.id.manual_mode_checkbox);

        String ssid = getCurrentWifiSsid();
        // An empty current name falls back to the last saved name, with an empty string as the
        // default when none was saved.
        if (ssid.isEmpty()) {
            ssid = prefController.getLastWifiName("");
        }
        wifiNameField.setText(ssid);
        // The password is looked up only for a known name; with no name the password field is left
        // as the layout has it.
        if (!ssid.isEmpty()) {
            wifiPassField.setText(prefController.getWifiPass(ssid));
        }

        Button nextButton = rootView.findViewById(R.id.wifi_next_button);
        nextButton.setOnClickListener(v -> onNextClick());

        return rootView;
    }

    private void onNextClick() {
        // The name is trimmed but the password is not, since spaces can be part of a Wi-Fi
        // password.
        String ssid = wifiNameField.getText().toString().trim();
        String pass = wifiPassField.getText().toString();

        if (ssid.isEmpty()) {
            showError(getString(R.string.add_camera_wifi_name_empty));
            return;
        }
        // An empty password passes; a non-empty one needs 8 or more characters, so "1234567" is
        // rejected and "12345678" accepted.
        if (!pass.isEmpty() && pass.length() < MIN_PASSWORD_LENGTH) {
            showError(getString(R.string.add_camera_wifi_pass_short));
            return;
        }
        // A valid entry clears any error left from an earlier attempt.
        errorField.setVisibility(View.GONE);

        prefController.setLastWifiName(ssid);
        prefController.setWifiPass(ssid, pass);

        // Readers of the result look the values up by these exact keys, including the mixed-case
        // wifi_name_ssId.
        Bundle result = new Bundle();
        result.putString("wifi_name_ssId", ssid);
        result.putString("wifi_pass", pass);
        result.putBoolean("manual_mode", manualModeCheckBox.isChecked());
        completeStep(result);
    }

    private void showError(String text) {
        errorField.setText(text);
        errorField.setVisibility(View.VISIBLE);
    }
}
