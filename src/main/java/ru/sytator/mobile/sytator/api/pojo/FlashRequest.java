package ru.sytator.mobile.sytator.api.pojo;

/**
 * Body of CameraFirmwareAPI flash: firmware name and the camera's serial and credentials.
 */
public class FlashRequest {

    public String firmware;
    public String login;
    public String password;
    public String serial;
}
