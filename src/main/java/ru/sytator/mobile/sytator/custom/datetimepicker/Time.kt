/*
 * A plain value holder pairing an hour and a minute with an optional format string.
 */
package ru.sytator.mobile.sytator.custom.datetimepicker

data class Time(
        val hour: Int,
        val minute: Int,
        val format: String? = null
)
