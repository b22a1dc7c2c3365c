/*
 * Maps each wizard step to a new fragment through that step's newInstance. newInstance stores the
 * bundle as the fragment's arguments and keeps the listener in the fragment for its setCurrentStep
 * and onStepComplete calls. Only fresh steps come from here; a step that the fragment manager
 * recreates skips this path and falls back to its host activity as listener.
 */
package ru.sytator.mobile.sytator.ui.addcamera;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import ru.sytator.mobile.sytator.ui.addcamera.viewholder.StepCameraConnectViewHolder;
import ru.sytator.mobile.sytator.ui.addcamera.viewholder.StepEthernetConnectViewHolder;
import ru.sytator.mobile.sytator.ui.addcamera.viewholder.StepFinishViewHolder;
import ru.sytator.mobile.sytator.ui.addcamera.viewholder.StepGreenLampViewHolder;
import ru.sytator.mobile.sytator.ui.addcamera.viewholder.StepModelInfoViewHolder;
import ru.sytator.mobile.sytator.ui.addcamera.viewholder.StepPowerViewHolder;
import ru.sytator.mobile.sytator.ui.addcamera.viewholder.StepSameRouterViewHolder;
import ru.sytator.mobile.sytator.ui.addcamera.viewholder.StepWifiViewHolder;

/**
 * Builds the screen of each add-camera step with the data AddCameraActivity prepared for it and
 * the listener it reports to. The container is where AddCameraActivity puts the screen; the
 * fragments inflate into it themselves.
 */
public class CameraAddStepFactory {

    /**
     * Private, so the class is used only through its static method.
     */
    private CameraAddStepFactory() {
    }

    public static Fragment createCameraAddStepView(AddCameraActivity.STEPS step,
                                                   Bundle data,
                                                   OnAddCameraStepsListener listener,
                                                   FrameLayout container) {
        // A null step makes this enum switch throw NullPointerException instead of reaching
        // default.
        switch (step) {
            case MODEL_INFO:
                return StepModelInfoViewHolder.newInstance(data, listener);
            case POWER_SCREEN:
                return StepPowerViewHolder.newInstance(data, listener);
            case GREEN_LAMP_SCREEN:
                return StepGreenLampViewHolder.newInstance(data, listener);
            case ETHERNET_CONNECT:
                return StepEthernetConnectViewHolder.newInstance(data, listener);
            case SAME_ROUTER:
                return StepSameRouterViewHolder.newInstance(data, listener);
            case WIFI_SCREEN:
                return StepWifiViewHolder.newInstance(data, listener);
            case CAMERA_CONNECT:
                return StepCameraConnectViewHolder.newInstance(data, listener);
            case FINISH_SCREEN:
                return StepFinishViewHolder.newInstance(data, listener);
            // Any STEPS constant without a case here gives null, so the caller must check the
            // result before showing it.
            default:
                return null;
        }
    }
}
