/*
 * Holds the parsed answer of a device-add request. The error checks look only at danger, so a
 * present, non-empty danger means failure whatever devcode holds.
 */
package ru.sytator.mobile.sytator.api.pojo;

import java.util.List;

/**
 * Answer of add_dev_by_sn: the new camera's devcode and whether a trial can be activated; on
 * failure "danger" holds the error texts.
 */
public class AddDeviceResponse {

    public String devcode;
    public boolean isTrialAvailable;
    public List<String> danger;

    public boolean isError() {
        return danger != null && !danger.isEmpty();
    }

    /**
     * Only the first error text is returned; the result is null when there are no errors.
     */
    public String getErrorMessage() {
        return isError() ? danger.get(0) : null;
    }
}
