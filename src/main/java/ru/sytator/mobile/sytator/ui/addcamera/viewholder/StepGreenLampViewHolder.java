/*
 * Builds the green-lamp question with a reset hint that showReset hides or shows, and picks the
 * hint text from the "hasEthernet" argument. "Yes" and "reset done" both complete the step with
 * null data. "No" only reveals the hint, so the user stays here until one of the other two buttons
 * is used.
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
 * The camera is ready for setup when its lamp blinks green. If it does not, the user is shown how
 * to reset the camera; the same hint opens at once when the wizard comes back here after a failed
 * connection (AddCameraActivity.OPEN_RESET). Street cameras (the ones with an Ethernet port) and
 * home cameras have their reset button in different places, so the hint differs.
 */
public class StepGreenLampViewHolder extends BaseStepViewHolder {
    /**
     * Kept as a field so the "No" button's listener can show the hint after onCreateView has
     * returned.
     */
    private View resetContainer;

    public static StepGreenLampViewHolder newInstance(Bundle data, OnAddCameraStepsListener stepsListener) {
        StepGreenLampViewHolder holder = new StepGreenLampViewHolder();
        holder.setOnAddStepsListener(stepsListener);
        holder.setArguments(data);
        return holder;
    }

    @Override
    protected AddCameraActivity.STEPS getStep() {
        return AddCameraActivity.STEPS.GREEN_LAMP_SCREEN;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_addcamera_green_lamp, container, false);
        Bundle data = getData();
        // A missing "hasEthernet" reads as false, which selects the home-camera hint.
        boolean hasEthernet = data.getBoolean("hasEthernet", false);
        boolean openReset = data.getBoolean(AddCameraActivity.OPEN_RESET, false);

        ImageView image = rootView.findViewById(R.id.green_lamp_image);
        image.setImageResource(R.drawable.add_camera_green_lamp_img);

        resetContainer = rootView.findViewById(R.id.reset_container);
        TextView resetDescription = rootView.findViewById(R.id.reset_description);
        resetDescription.setText(hasEthernet ? R.string.add_camera_reset_street_description : R.string.add_camera_reset_home_description);

        Button yesButton = rootView.findViewById(R.id.green_lamp_yes_button);
        // Confirming the green lamp skips the hint and goes on exactly as finishing the reset
        // does.
        yesButton.setOnClickListener(v -> completeStep(null));

        TextView noButton = rootView.findViewById(R.id.green_lamp_no_button);
        noButton.setOnClickListener(v -> showReset(true));

        Button resetDoneButton = rootView.findViewById(R.id.reset_done_button);
        resetDoneButton.setOnClickListener(v -> completeStep(null));

        // Must run after resetContainer is assigned above. With openReset false, the hint starts
        // hidden whatever the layout's own visibility is.
        showReset(openReset);
        return rootView;
    }

    private void showReset(boolean show) {
        // GONE rather than INVISIBLE, so the hidden hint takes up no space.
        resetContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
