package ru.sytator.mobile.sytator.api.pojo;

import java.util.List;

/**
 * Answer of dev_get_tv_visible: {"message": [{"id": devcode, "name": ..., "tvVisible": "1"|"0"}]}.
 */
public class DevGetTvVisibleResponse {

    public List<FinalMessageItem> message;

    public static class FinalMessageItem {
        // devcode of the camera
        public String id;
        public String name;
        // "1" shown on TV, "0" hidden
        public String tvVisible;
    }
}
