/*
 * Declares the callbacks a time ruler and its label raise toward their host: long presses, alert
 * selection, the end of alert playback, chosen times, an empty archive, taps on the time and
 * timestamp updates. None of the methods has a default, so every implementer must supply all
 * seven.
 */
package ru.sytator.mobile.sytator.custom;

import ru.sytator.mobile.sytator.api.pojo.Alert;

/**
 * Callbacks of the time ruler (TimeRuler) and of the time label above it (UpSelectorTimeView).
 */
public interface TimeSeekerListener {
    /**
     * Long press on the ruler; scale is the current scale resolution in seconds.
     */
    void onLongPress(int scale);

    void onAlertSelect(Alert alert, int position);

    void lastAlertWasPlayed();

    /**
     * secondsOfDay is the chosen time of day; isCurrentTime is true when it reached the present;
     * alertPosition is the alert that covers it, or -1.
     */
    void onTimeSend(int secondsOfDay, boolean isCurrentTime, int alertPosition);

    void onArchiveEmpty();

    void onClickByTime();

    /**
     * The selected moment, in milliseconds.
     */
    void onUpdateTimeStamp(long timestamp);
}
