package ru.sytator.mobile.sytator.api.pojo;

import java.util.HashMap;
import java.util.List;

/**
 * Answer of CameraFirmwareAPI firmwares: firmwares by camera type ("bullet", "home").
 */
public class AvailableFirmwaresResponse {

    public HashMap<String, List<Message>> message;

    public static class Message {
        public String name;
        // yyMMdd
        public String date;
    }
}
