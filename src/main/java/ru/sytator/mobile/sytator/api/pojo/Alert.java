package ru.sytator.mobile.sytator.api.pojo;

import java.util.Locale;

import ru.sytator.mobile.sytator.ClientBuildConfig;

/**
 * One camera event (alert). Built from the service's alarm edges and from pushes, and kept locally
 * by utils.db.AlertsDB.
 *
 * Time units: the constructor takes the service's nanoseconds (UTC epoch); the object keeps and
 * returns epoch milliseconds (getStartTime, getDetectTime, getEndTime).
 *
 * Identity: getUuid() is devcode + "_" + start time in milliseconds, so the same event built again
 * (from the service or from the local store) is equal to the stored one.
 */
public class Alert {

    private static final long NANOS_IN_MILLI = 1_000_000L;

    private String devcode;
    private String cameraName;
    // epoch milliseconds
    private long startTime;
    private long detectTime;
    private long endTime;
    private boolean read;
    // an event made up for a camera without a tariff (blurred, no bookmark, no download)
    private boolean fakeMode;
    // text shown for the detector ("Движение", ...)
    private String who;
    // stored detector tag, EventType.getDbValue()
    private String whoTag;

    /**
     * @param startTimeNanos  start of the event's record, nanoseconds
     * @param detectTimeNanos detection moment, nanoseconds
     * @param endTimeNanos    end of the event, nanoseconds
     * @param read            whether the user has already seen it
     */
    public Alert(String devcode, String cameraName, long startTimeNanos, long detectTimeNanos, long endTimeNanos, boolean read) {
        this.devcode = devcode;
        this.cameraName = cameraName;
        this.startTime = startTimeNanos / NANOS_IN_MILLI;
        this.detectTime = detectTimeNanos / NANOS_IN_MILLI;
        this.endTime = endTimeNanos / NANOS_IN_MILLI;
        this.read = read;
    }

    public String getUuid() {
        return devcode + "_" + startTime;
    }

    public String getDevcode() {
        return devcode;
    }

    public String getCameraName() {
        return cameraName;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDetectTime() {
        return detectTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isFakeMode() {
        return fakeMode;
    }

    public void setFakeMode() {
        this.fakeMode = true;
    }

    public String getWho() {
        return who;
    }

    public void setWho(String who) {
        this.who = who;
    }

    public String getWhoTag() {
        return whoTag;
    }

    public void setWhoTag(String whoTag) {
        this.whoTag = whoTag;
    }

    /**
     * Frame at the detection moment, from the service (ServiceAPI base, "thumb").
     */
    public String getThumbUrl() {
        return String.format(Locale.ENGLISH, "%sthumb?devcode=%s&time=%d",
                ClientBuildConfig.getServiceBaseUrl(), devcode, detectTime / 1000);
    }

    /**
     * A camera without a tariff has no recorded frame: its poster stands in (shown blurred).
     */
    public String getThumbUrlForFakeAlert() {
        return String.format(Locale.ENGLISH, "%sthumb/poster?devcode=%s",
                ClientBuildConfig.getServiceBaseUrl(), devcode);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Alert)) return false;
        return getUuid().equals(((Alert) o).getUuid());
    }

    @Override
    public int hashCode() {
        return getUuid().hashCode();
    }
}
