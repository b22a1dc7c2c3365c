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
 * Asks the user to plug the camera in and wait for it to start.
 */
public class StepPowerViewHolder extends BaseStepViewHolder {

    public static StepPowerViewHolder newInstance(Bundle data, OnAddCameraStepsListener stepsListener) {
        StepPowerViewHolder holder = new StepPowerViewHolder();
        holder.setOnAddStepsListener(stepsListener);
        holder.setArguments(data);
        return holder;
    }

    @Override
    protected AddCameraActivity.STEPS getStep() {
        return AddCameraActivity.STEPS.POWER_SCREEN;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_addcamera_simple_step, container, false);

        ImageView image = rootView.findViewById(R.id.step_image);
        image.setImageResource(R.drawable.add_camera_power_img);
        TextView title = rootView.findViewById(R.id.step_title);
        title.setText(R.string.add_camera_power_title);
        TextView description = rootView.findViewById(R.id.step_description);
        description.setText(R.string.add_camera_power_description);

        Button nextButton = rootView.findViewById(R.id.step_next_button);
        // Going on from here never opens the reset hint; only the connect step's error does.
        nextButton.setOnClickListener(v -> completeStep(new Bundle()));

        return rootView;
    }
}
