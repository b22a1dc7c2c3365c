/*
 * Callback contract for a camera list: four events carry the CameraInfo acted on, while add-device
 * and buy-device carry none.
 */
package ru.sytator.mobile.sytator.utils.adapters;

import ru.sytator.mobile.sytator.api.pojo.CameraInfo;

public interface OnCamerasClickListener {

    void onClick(CameraInfo camera);
    void onOptionClick(CameraInfo camera);
    void onLongClick(CameraInfo camera);
    void onPackShotClick(CameraInfo camera);
    void onAddDeviceClick();
    void onBuyDeviceClick();
}
