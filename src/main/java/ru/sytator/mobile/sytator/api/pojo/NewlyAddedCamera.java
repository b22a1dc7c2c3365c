package ru.sytator.mobile.sytator.api.pojo;

import ru.sytator.mobile.sytator.R;

/**
 * The camera being added, as check_cam described it: model name and whether it has an Ethernet
 * port (street cameras do, indoor Wi-Fi cameras don't), with the picture and factory credentials
 * the add-camera steps use.
 */
public class NewlyAddedCamera {

    // factory login of the cameras' HTTP/SDK account (Dahua-family devices)
    private static final String DEFAULT_LOGIN = "admin";
    // no reserved e-mail is set on the camera during init
    private static final String DEFAULT_EMAIL = "";

    private final String cameraModelName;
    private final boolean cameraHasEthernetPort;

    public NewlyAddedCamera(String cameraModelName, boolean cameraHasEthernetPort) {
        this.cameraModelName = cameraModelName;
        this.cameraHasEthernetPort = cameraHasEthernetPort;
    }

    public String getCameraModelName() {
        return cameraModelName;
    }

    public boolean isCameraHasEthernetPort() {
        return cameraHasEthernetPort;
    }

    /**
     * Picture of the camera: street camera (group5982) or indoor camera (group5978), the same
     * pictures SettingsAboutCameraFragment shows.
     */
    public int getImage() {
        return cameraHasEthernetPort ? R.drawable.group5982 : R.drawable.group5978;
    }

    public String getDefaultLogin() {
        return DEFAULT_LOGIN;
    }

    public String getDefaultEmail() {
        return DEFAULT_EMAIL;
    }
}
