/*
 * Reads the phone's current network name when the view is built and uses it to choose between two
 * texts, which it then shows through inflateSimpleStep. "next" completes the step with null data.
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
 * Cable connection: the phone must be on the Wi-Fi of the router the camera is cabled to, so the
 * camera search can reach it. Shows the network the phone is on now.
 */
public class StepSameRouterViewHolder extends BaseStepViewHolder {

    public static StepSameRouterViewHolder newInstance(Bundle data, OnAddCameraStepsListener stepsListener) {
        StepSameRouterViewHolder holder = new StepSameRouterViewHolder();
        holder.setOnAddStepsListener(stepsListener);
        holder.setArguments(data);
        return holder;
    }

    @Override
    protected AddCameraActivity.STEPS getStep() {
        return AddCameraActivity.STEPS.SAME_ROUTER;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Read once per view, so if the user switches network while this screen is open, the text
        // stays the same until the view is rebuilt.
        String ssid = getCurrentWifiSsid();
        // An empty name, meaning no readable network, gives the generic text. A name such as Home
        // is formatted into the current-Wi-Fi text.
        CharSequence description = ssid.isEmpty() ? getString(R.string.add_camera_same_router_description)
                : getString(R.string.add_camera_same_router_current_wifi, ssid);
        return inflateSimpleStep(inflater, container, R.drawable.connect_camera_to_router_img,
                R.string.add_camera_same_router_title, description, null);
    }
}
