/*
 * Row clicks report a position, while download and delete pass the Alert object itself.
 */
package ru.sytator.mobile.sytator.utils.adapters;

import ru.sytator.mobile.sytator.api.pojo.Alert;

/**
 * Clicks on an alert row of EventsListAdapter and CameraAlertListAdapter.
 */
public interface OnClickEventListener {
    void onClick(int position);
    void onDownloadClick(Alert alert);
    void onDeleteClick(Alert alert);
}
