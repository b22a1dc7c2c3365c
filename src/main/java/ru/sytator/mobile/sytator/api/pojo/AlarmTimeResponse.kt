/*
 * Holds the nested alarms/time answer, navigated through string keys as years, months and days.
 * Each day keeps a list of hour entries that pairs a label with an epoch-millisecond start.
 */
package ru.sytator.mobile.sytator.api.pojo

/**
 * Answer of ServiceAPI alarms/time: the hours with recorded events of a camera, grouped in the
 * service time zone as years["yyyy"].months["MM"].days["dd"] = [HourData("HH", epoch ms), ...].
 */
data class AlarmTimeResponse(
    val years: Map<String, YearData>
)

data class YearData(
    val months: Map<String, MonthData>
)

data class MonthData(
    val days: Map<String, List<HourData>>
)

data class HourData(
    // "05"
    val hour: String,
    // start of the hour, epoch milliseconds
    val timestamp: Long
)
