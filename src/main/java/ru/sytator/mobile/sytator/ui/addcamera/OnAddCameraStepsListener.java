/*
 * Two calls join each wizard step to its host: one announces the step, and the other hands back
 * its result tagged with the sending step.
 */
package ru.sytator.mobile.sytator.ui.addcamera;

import android.os.Bundle;

/**
 * What a step of the add-camera wizard reports to its host (AddCameraActivity). Every step calls
 * setCurrentStep when its view is created, so Back knows where the wizard is, and onStepComplete
 * when the user is done with it. Keys AddCameraActivity reads from the bundle, per step:
 * <pre>
 *   MODEL_INFO     "isWifi" (boolean, true = Wi-Fi, false = Ethernet cable)
 *   POWER_SCREEN   AddCameraActivity.OPEN_RESET (boolean, open the reset hint on the next step)
 *   WIFI_SCREEN    "wifi_name_ssId", "wifi_pass" (router network), "manual_mode" (boolean);
 *                  the bundle must not be null
 *   CAMERA_CONNECT "devcode" of the added camera, or "change_connection" (+ "change_manual")
 *                  to restart the connect step in another Wi-Fi mode
 * </pre>
 * The other steps send no data (null or an empty bundle).
 */
public interface OnAddCameraStepsListener {
    void setCurrentStep(AddCameraActivity.STEPS step);

    /**
     * BaseStepViewHolder passes its own getStep() as stepId and calls this only while the fragment
     * is added. A late reply that arrives after the step is gone therefore never reaches the host.
     */
    void onStepComplete(AddCameraActivity.STEPS stepId, Bundle data);
}
