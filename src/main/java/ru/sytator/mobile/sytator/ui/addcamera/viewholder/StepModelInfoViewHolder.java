/*
 * Fills the model screen from the arguments "camera_image", "model_name", "serial_name" and
 * "has_ethernet", each with a fallback when missing. The "has_ethernet" flag decides which
 * controls are shown. Every control ends in chooseConnection, which completes the step with a
 * bundle holding only "isWifi".
 */
package ru.sytator.mobile.sytator.ui.addcamera.viewholder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.ui.addcamera.AddCameraActivity;
import ru.sytator.mobile.sytator.ui.addcamera.OnAddCameraStepsListener;

/**
 * First step: the camera found by its serial number (picture, model, serial). A camera with an
 * Ethernet port may be connected by Wi-Fi or by cable, so it gets both choices; any other camera
 * goes on by Wi-Fi. The choice goes back as "isWifi".
 */
public class StepModelInfoViewHolder extends BaseStepViewHolder {

    public static StepModelInfoViewHolder newInstance(Bundle data, OnAddCameraStepsListener stepsListener) {
        StepModelInfoViewHolder holder = new StepModelInfoViewHolder();
        holder.setOnAddStepsListener(stepsListener);
        holder.setArguments(data);
        return holder;
    }

    @Override
    protected AddCameraActivity.STEPS getStep() {
        return AddCameraActivity.STEPS.MODEL_INFO;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_addcamera_model_info, container, false);
        Bundle data = getData();

        ImageView modelImage = rootView.findViewById(R.id.model_image);
        int image = data.getInt("camera_image", 0);
        if (image != 0) {
            modelImage.setImageResource(image);
        }

        TextView modelName = rootView.findViewById(R.id.model_name);
        // A missing model name shows an empty label rather than null.
        modelName.setText(data.getString("model_name", ""));

        TextView serialName = rootView.findViewById(R.id.model_serial);
        // The serial is formatted into the add_camera_serial_number string; a missing serial is
        // formatted as an empty string.
        serialName.setText(getString(R.string.add_camera_serial_number, data.getString("serial_name", "")));

        boolean hasEthernet = data.getBoolean("has_ethernet", false);
        View choiceContainer = rootView.findViewById(R.id.connection_choice_container);
        Button nextButton = rootView.findViewById(R.id.next_button);
        // Exactly one of the two is visible: a camera with an Ethernet port gets the Wi-Fi and
        // cable buttons, and any other camera gets the single next button.
        choiceContainer.setVisibility(hasEthernet ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(hasEthernet ? View.GONE : View.VISIBLE);

        Button wifiButton = rootView.findViewById(R.id.wifi_connect_button);
        wifiButton.setOnClickListener(v -> chooseConnection(true));
        Button ethernetButton = rootView.findViewById(R.id.ethernet_connect_button);
        ethernetButton.setOnClickListener(v -> chooseConnection(false));
        // The single next button gives the same result as the Wi-Fi button, with isWifi true.
        nextButton.setOnClickListener(v -> chooseConnection(true));

        return rootView;
    }

    private void chooseConnection(boolean isWifi) {
        // A new bundle is made for each tap, so results from earlier taps are never shared.
        Bundle result = new Bundle();
        result.putBoolean("isWifi", isWifi);
        completeStep(result);
    }
}
