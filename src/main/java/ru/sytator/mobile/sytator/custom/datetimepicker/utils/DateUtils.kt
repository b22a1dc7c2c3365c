/*
 * Keeps the single time zone that every WheelsData computation reads, plus a wall-clock getter.
 * Because this is a process-wide object, a zone set for one picker stays in force for every later
 * one.
 */
package ru.sytator.mobile.sytator.custom.datetimepicker.utils

import java.util.TimeZone
import ru.sytator.mobile.sytator.ClientBuildConfig

/**
 * Shared clock and zone of the date-time picker. WheelsData splits a timestamp into wheel fields
 * in timeZone; DateTimePickerDialog sets it to the camera's zone before the picker is built.
 */
object DateUtils {

    var timeZone: TimeZone = ClientBuildConfig.SERVICE_TIMEZONE

    /**
     * Epoch milliseconds now.
     */
    val currentTime: Long
        get() = System.currentTimeMillis()
}
