package ru.sytator.mobile.sytator.custom.datetimepicker

import android.os.Parcel
import android.os.Parcelable
import java.util.Calendar
import ru.sytator.mobile.sytator.custom.datetimepicker.utils.DateUtils

/**
 * One wheel selection: an instant (epoch ms) and its fields in DateUtils.timeZone. month counts
 * from 0 (January), as Calendar.MONTH does. A day that a newly picked month or year lacks (31 in
 * April) becomes that month's last day, as the day wheel then shows.
 */
data class WheelsData(
    var timestamp: Long,
    val year: Int = fieldOf(timestamp, Calendar.YEAR),
    val month: Int = fieldOf(timestamp, Calendar.MONTH),
    val day: Int = fieldOf(timestamp, Calendar.DAY_OF_MONTH),
    val hour: Int = fieldOf(timestamp, Calendar.HOUR_OF_DAY),
    val minute: Int = fieldOf(timestamp, Calendar.MINUTE)
) : Parcelable {

    fun withYear(year: Int): WheelsData = rebuild(year = year)

    fun withMonth(month: Int): WheelsData = rebuild(month = month)

    fun withDay(day: Int): WheelsData = rebuild(day = day)

    fun withHour(hour: Int): WheelsData = rebuild(hour = hour)

    fun withMinute(minute: Int): WheelsData = rebuild(minute = minute)

    /**
     * Copies with one field changed; the timestamp follows the fields (seconds cleared), a day
     * past the month's end kept to its last day.
     */
    private fun rebuild(
        year: Int = this.year,
        month: Int = this.month,
        day: Int = this.day,
        hour: Int = this.hour,
        minute: Int = this.minute
    ): WheelsData {
        val calendar = Calendar.getInstance(DateUtils.timeZone)
        calendar.clear()
        calendar.set(year, month, 1, hour, minute, 0)
        val dayInMonth = minOf(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
        calendar.set(Calendar.DAY_OF_MONTH, dayInMonth)
        return WheelsData(calendar.timeInMillis, year, month, dayInMonth, hour, minute)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(timestamp)
        parcel.writeInt(year)
        parcel.writeInt(month)
        parcel.writeInt(day)
        parcel.writeInt(hour)
        parcel.writeInt(minute)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<WheelsData> {
            override fun createFromParcel(parcel: Parcel): WheelsData = WheelsData(
                parcel.readLong(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt()
            )

            override fun newArray(size: Int): Array<WheelsData?> = arrayOfNulls(size)
        }

        private fun fieldOf(timestamp: Long, field: Int): Int {
            val calendar = Calendar.getInstance(DateUtils.timeZone)
            calendar.timeInMillis = timestamp
            return calendar.get(field)
        }
    }
}

/**
 * Month wheel options, 0 (January) to 11.
 */
fun monthsOfDate(data: WheelsData): List<Int> = (0..11).toList()

/**
 * Day wheel options: 1 to the length of the selected month of the selected year.
 */
fun daysOfDate(data: WheelsData): List<Int> {
    val calendar = Calendar.getInstance(DateUtils.timeZone)
    calendar.clear()
    calendar.set(Calendar.YEAR, data.year)
    calendar.set(Calendar.MONTH, data.month)
    return (1..calendar.getActualMaximum(Calendar.DAY_OF_MONTH)).toList()
}

/**
 * Hour wheel options, 0 to 23.
 */
fun hoursOfDate(data: WheelsData): List<Int> = (0..23).toList()

/**
 * Minute wheel options, 0 to 59.
 */
fun minutesOfDate(data: WheelsData): List<Int> = (0..59).toList()
