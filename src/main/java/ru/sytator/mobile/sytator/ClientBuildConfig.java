package ru.sytator.mobile.sytator;

import java.util.TimeZone;

/**
 * Client build constants: the service time zone and the service hosts.
 *
 * The hosts are the ones the code names. One setting, the system property "sytator.server"
 * (e.g. "http://127.0.0.1:8089/"), points all of them at one server instead:
 *   mobile API   -> <server>
 *   service API  -> <server>service/
 *   firmware API -> <server>firmware/
 * The camera's own HTTP interface is not set here: it is the camera URL handed out by the server.
 */
public class ClientBuildConfig {

    /**
     * Time zone the service keeps its days and schedules in.
     */
    public static final TimeZone SERVICE_TIMEZONE = TimeZone.getTimeZone("Europe/Moscow");

    public static final String SERVER_PROPERTY = "sytator.server";

    private static final String DEFAULT_MOBILE_BASE_URL = "https://video.vendor.example/";
    private static final String DEFAULT_SERVICE_BASE_URL = "https://api.camservice.example/";
    private static final String DEFAULT_FIRMWARE_BASE_URL = "http://firmware-service.example/demo/";

    /**
     * Base URL of MobileAPI (mobile.php?request=...).
     */
    public static String getMobileBaseUrl() {
        String server = getServer();
        return server != null ? server : DEFAULT_MOBILE_BASE_URL;
    }

    /**
     * Base URL of ServiceAPI (stream, archive, alarms, cloud).
     */
    public static String getServiceBaseUrl() {
        String server = getServer();
        return server != null ? server + "service/" : DEFAULT_SERVICE_BASE_URL;
    }

    /**
     * Base URL of CameraFirmwareAPI.
     */
    public static String getFirmwareBaseUrl() {
        String server = getServer();
        return server != null ? server + "firmware/" : DEFAULT_FIRMWARE_BASE_URL;
    }

    /**
     * The server from the system property, always ending with "/", or null when it is not set.
     */
    private static String getServer() {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.trim().isEmpty()) {
            return null;
        }
        server = server.trim();
        return server.endsWith("/") ? server : server + "/";
    }
}
