/*
 * Shows the power instruction through inflateSimpleStep. The base class announces POWER_SCREEN
 * once the view exists, and "next" completes the step with the bundle made in onCreateView.
 */
package ru.sytator.mobile.sytator.ui.addcamera.viewholder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.ui.addcamera.AddCameraActivity;
import ru.sytator.mobile.sytator.ui.addcamera.OnAddCameraStepsListener;

/**
 * Asks the user to plug the camera in and wait for it to start.
 */
public class StepPowerViewHolder extends BaseStepViewHolder {

    /**
     * Sets the listener directly and stores the bundle as arguments. After recreation, the base
     * class uses the host activity as listener.
     */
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

    /**
     * The empty bundle is made once per view, so repeated taps send the same instance.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Going on from here never opens the reset hint; only the connect step's error does.
        return inflateSimpleStep(inflater, container, R.drawable.add_camera_power_img,
                R.string.add_camera_power_title, getString(R.string.add_camera_power_description), new Bundle());
    }
}
