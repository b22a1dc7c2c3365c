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
 * Cable connection: asks the user to connect the camera to the router with a network cable.
 */
public class StepEthernetConnectViewHolder extends BaseStepViewHolder {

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
        View rootView = inflater.inflate(R.layout.fragment_addcamera_simple_step, container, false);

        ImageView image = rootView.findViewById(R.id.step_image);
        image.setImageResource(R.drawable.connect_camera_to_router_img);
        TextView title = rootView.findViewById(R.id.step_title);
        title.setText(R.string.add_camera_ethernet_title);
        TextView description = rootView.findViewById(R.id.step_description);
        description.setText(R.string.add_camera_ethernet_description);

        Button nextButton = rootView.findViewById(R.id.step_next_button);
        nextButton.setOnClickListener(v -> completeStep(null));

        return rootView;
    }
}
