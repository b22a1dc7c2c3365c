package ru.sytator.mobile.sytator.api.pojo;

/**
 * Answer of CameraFirmwareAPI flash: status 0 failed (message says why), otherwise flashed.
 */
public class FlashFirmwareResponse {

    public int status;
    public String message;
}
