/*
 * Models the alarms answer that Gson parses from JSON. The map turns the string keys into Long
 * nanosecond times. Each edge holds its detector code and an optional pre-record start.
 */
package ru.sytator.mobile.sytator.api.pojo;

import java.util.HashMap;

/**
 * Answer of ServiceAPI alarms: detector edges keyed by time in nanoseconds (UTC epoch),
 * {"alarmExternalV2": {"<ns>": {"alarmEdge": 1, "who": 11, "preTimestamp": <ns>}, ...}}.
 * An edge of 1 opens an event, 0 closes it.
 */
public class AlarmResponse {

    /**
     * The map is null when the JSON has no alarmExternalV2 member.
     */
    public HashMap<Long, AlarmExternalV2> alarmExternalV2;

    public static class AlarmExternalV2 {

        // detector kinds in "who"
        public static final int WHO_MOTION = 11;
        public static final int WHO_HUMAN = 12;
        public static final int WHO_SOUND = 13;

        // 1 - event begins, 0 - event ends
        public int alarmEdge;
        /**
         * The detector code is compared against the WHO_ constants by getWhoString.
         */
        public int who;
        // start of the pre-record in nanoseconds; absent means the key itself
        public Long preTimestamp;

        /**
         * Gson can use this no-argument constructor to create each entry before filling its
         * fields.
         */
        public AlarmExternalV2() {
        }

        /**
         * "motion", "human", "sound", or "unknown" for any other detector.
         */
        public String getWhoString() {
            // For example, who=12 gives "human", while a value such as 14 falls to "unknown".
            switch (who) {
                case WHO_MOTION:
                    return "motion";
                case WHO_HUMAN:
                    return "human";
                case WHO_SOUND:
                    return "sound";
                default:
                    return "unknown";
            }
        }
    }
}
