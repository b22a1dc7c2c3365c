/*
 * Builds the finish screen from its arguments, showing the camera picture, and shows the name
 * field only when a devcode came with them. The finish button either completes at once or sends
 * editDeviceName and completes from its callback. The button and progress bar are fields so that
 * the callback can reset them. Either way the host receives null data for this step.
 */
package ru.sytator.mobile.sytator.ui.addcamera.viewholder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.addcamera.AddCameraActivity;
import ru.sytator.mobile.sytator.ui.addcamera.OnAddCameraStepsListener;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/**
 * Last step: the camera is added. The user may give it a name (sent with editDeviceName for the
 * new camera's devcode, with the user's time zone, as the camera settings do); the wizard then
 * closes back to the cameras list whatever the rename gives.
 */
public class StepFinishViewHolder extends BaseStepViewHolder {
    private EditText cameraNameField;
    private ProgressBar progressBar;
    private Button finishButton;

    public static StepFinishViewHolder newInstance(Bundle data, OnAddCameraStepsListener stepsListener) {
        StepFinishViewHolder holder = new StepFinishViewHolder();
        holder.setOnAddStepsListener(stepsListener);
        holder.setArguments(data);
        return holder;
    }

    @Override
    protected AddCameraActivity.STEPS getStep() {
        return AddCameraActivity.STEPS.FINISH_SCREEN;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_addcamera_finish, container, false);
        Bundle data = getData();

        ImageView image = rootView.findViewById(R.id.finish_camera_image);
        // 0 means no picture was passed, and the layout's default image is left in place.
        int cameraImage = data.getInt("camera_image", 0);
        if (cameraImage != 0) {
            image.setImageResource(cameraImage);
        }

        String devcode = data.getString("devcode");
        cameraNameField = rootView.findViewById(R.id.finish_camera_name_edit_text);
        // Without a devcode there is no camera to rename.
        cameraNameField.setVisibility(devcode != null ? View.VISIBLE : View.GONE);
        progressBar = rootView.findViewById(R.id.finish_progress_bar);

        finishButton = rootView.findViewById(R.id.finish_button);
        // devcode is captured once here, so the click uses the value from when the view was built.
        finishButton.setOnClickListener(v -> onFinishClick(devcode));

        return rootView;
    }

    private void onFinishClick(String devcode) {
        String name = cameraNameField.getText().toString().trim();
        // No request is sent without a devcode, with a blank name or in demo mode. An empty name
        // field completes the step without renaming anything.
        if (devcode == null || name.isEmpty() || MobileRetrofitService.getInstance().isDemo()) {
            completeStep(null);
            return;
        }

        // Disabling the button stops a second tap from sending another request while this one
        // runs.
        finishButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        String timezone = PreferencesController.getInstance().getUserTimeZoneId();
        MobileRetrofitService.getInstance().editDeviceName(devcode, name, timezone,
                new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
            @Override
            public void onCallback(RestState restState, String response) {
                progressBar.setVisibility(View.GONE);
                finishButton.setEnabled(true);
                // A failed rename only shows a message; the step still completes, so the wizard
                // never stays on this screen.
                if (restState != RestState.SUCCESS) {
                    // The application context is used so the toast can be shown even when the
                    // fragment is no longer attached.
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.rename_camera_failed, Toast.LENGTH_SHORT).show();
                }
                // If the fragment was removed in the meantime, completeStep drops this call
                // through its isAdded check.
                completeStep(null);
            }
        });
    }
}
