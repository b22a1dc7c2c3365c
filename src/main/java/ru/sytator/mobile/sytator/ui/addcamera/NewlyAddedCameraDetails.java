/*
 * Gson fills the three fields by reflection from the keys named in @SerializedName. The getters
 * trim the values and never return null, and getSSID falls back to a name built from the serial.
 */
package ru.sytator.mobile.sytator.ui.addcamera;

import com.google.gson.annotations.SerializedName;

/**
 * The camera being added, as read from its QR code or typed in ActivitySerialAdd, both parsed with
 * Gson: the serial number ("SN"), the security code ("SC", the password of the camera's own Wi-Fi
 * network and of its device account) and, when the code carries it, the name of the camera's own
 * Wi-Fi network ("SSID"). Without it the network is named after the serial number, as the camera
 * names it.
 */
public class NewlyAddedCameraDetails {
    /**
     * Prefix of the camera's own Wi-Fi network name; the serial number follows it.
     */
    private static final String CAMERA_SSID_PREFIX = "IPC-";

    @SerializedName("SN")
    private String serialNumber;

    @SerializedName("SC")
    private String sc;

    @SerializedName("SSID")
    private String ssid;

    /**
     * Never null: a code without "SN" gives "".
     */
    public String getSerialNumber() {
        return serialNumber != null ? serialNumber.trim() : "";
    }

    public String getSc() {
        // A missing "SC" and a blank one both give "", so callers cannot tell the two apart.
        return sc != null ? sc.trim() : "";
    }

    /**
     * The camera's own Wi-Fi network. For serial "7J0ABCD" without "SSID" in the code this is
     * "IPC-7J0ABCD".
     */
    public String getSSID() {
        // A blank "SSID", such as " ", counts as missing and falls back to the prefixed serial.
        if (ssid != null && !ssid.trim().isEmpty()) return ssid.trim();
        // With no serial either, the result is just "IPC-".
        return CAMERA_SSID_PREFIX + getSerialNumber();
    }
}
