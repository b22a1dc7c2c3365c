/*
 * Shows the cable instruction through inflateSimpleStep with the router picture. The base class
 * announces ETHERNET_CONNECT once the view exists. The "next" button completes the step with null
 * data, so the host gets no bundle from this step.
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
 * Cable connection: asks the user to connect the camera to the router with a network cable.
 */
public class StepEthernetConnectViewHolder extends BaseStepViewHolder {

    /**
     * The listener is set directly and the bundle becomes the arguments. A step recreated later
     * keeps the arguments but not the listener.
     */
    public static StepEthernetConnectViewHolder newInstance(Bundle data, OnAddCameraStepsListener stepsListener) {
        StepEthernetConnectViewHolder holder = new StepEthernetConnectViewHolder();
        holder.setOnAddStepsListener(stepsListener);
        holder.setArguments(data);
        return holder;
    }

    @Override
    protected AddCameraActivity.STEPS getStep() {
        return AddCameraActivity.STEPS.ETHERNET_CONNECT;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflateSimpleStep(inflater, container, R.drawable.connect_camera_to_router_img,
                R.string.add_camera_ethernet_title, getString(R.string.add_camera_ethernet_description), null);
    }
}
