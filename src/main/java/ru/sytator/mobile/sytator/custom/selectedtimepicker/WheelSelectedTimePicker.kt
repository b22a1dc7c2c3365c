/*
 * Shows a three-wheel hour, minute and second picker and reports the picked moment as epoch
 * milliseconds in a given time zone. The composable keeps one WheelsData in remembered state. Each
 * wheel's onSelected writes back a copy with one field replaced. That write recomposes the picker,
 * which rebuilds the value lists and restarts the effect that calls onTimeChanged.
 * getSelectedTimestamp turns the stored calendar fields into a timestamp through a Calendar in the
 * caller's zone, and the gradient and SelectorView are drawn over the wheels.
 */
package ru.sytator.mobile.sytator.custom.selectedtimepicker

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.max
import ru.sytator.mobile.sytator.custom.selectedtimepicker.component.SelectorView
import ru.sytator.mobile.sytator.custom.selectedtimepicker.theme.colorText
import ru.sytator.mobile.sytator.custom.selectedtimepicker.theme.lightPallet
import ru.sytator.mobile.sytator.custom.selectedtimepicker.utils.DateUtils
import ru.sytator.mobile.sytator.custom.selectedtimepicker.wheelview.SelectorOptions
import ru.sytator.mobile.sytator.custom.selectedtimepicker.wheelview.WheelView

/**
 * timestamp seeds the state only on first composition, and timeZone is applied only when a picked
 * value is turned back into milliseconds. onTimeChanged also runs once at start, so callers get an
 * initial value without any wheel moving.
 */
@Composable
fun WheelSelectedTimePicker(
    timestamp: Long = DateUtils.getCurrentTime(),
    isEnabled: Boolean = true,
    timeZone: TimeZone,
    onTimeChanged: (WheelsData) -> Unit = {},
) {
    // remember has no key, so a new timestamp argument passed on a later recomposition leaves the
    // wheels where the user put them. This state is the single source of truth the three wheels
    // read from and write to.
    val wheelsData =
        remember {
            // Writing a new WheelsData into this state triggers the recomposition and effect
            // restart below, so wheel callbacks must assign a new value.
            mutableStateOf(
                WheelsData(
                    timestamp = timestamp,
                ),
            )
        }

    // Each list gives a wheel its item count and its labels, and onSelected maps the chosen index
    // back through it. If the current hour is not in the list, indexOf returns -1 and max turns it
    // into 0, so the wheel starts on the first item.
    val dateHours = wheelsData.value.hoursOfDate()
    // The minute list is read the same way; the withMinute copy is what the minute wheel writes
    // back.
    val dateMinutes = wheelsData.value.minutesOfDate()
    // The second list is read the same way; the withSeconds copy is what the second wheel writes
    // back.
    val dateSeconds = wheelsData.value.secondsOfDate()

    // The effect is keyed on the whole WheelsData value. It restarts whenever a wheel stores a
    // value that differs from the current one, cancelling any run still in progress.
    LaunchedEffect(wheelsData.value) {
        // The callback receives a fresh WheelsData built from the computed milliseconds, not the
        // state object. The fields therefore reach the caller already resolved in timeZone.
        onTimeChanged(
            WheelsData(
                timestamp = getSelectedTimestamp(wheelsData.value, timeZone),
            ),
        )
    }

    // IntrinsicSize.Max makes this Box as tall as the wheel row, so the gradient's fillMaxSize
    // covers only the wheels. Later children draw over earlier ones: the row first, then the
    // gradient, then SelectorView on top.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Max),
    ) {
        // Wheels selectors
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Hours
            WheelView(
                modifier =
                    Modifier.padding(
                        start = 8.dp,
                        end = 16.dp,
                        top = 8.dp,
                        bottom = 8.dp,
                    ),
                itemSize = DpSize(width = 70.dp, height = 32.dp),
                selectorOptions =
                    SelectorOptions().copy(
                        isCyclable = false,
                        isEnabled = isEnabled,
                    ),
                count = dateHours.size,
                startIndex = max(dateHours.indexOf(wheelsData.value.hour), 0),
                onSelected = { index ->
                    wheelsData.value =
                        wheelsData.value.withHour(dateHours[index])
                },
                content = { index ->
                    val item =
                        if (dateHours[index] < 10) {
                            "0${dateHours[index]}"
                        } else {
                            // Values of 10 or more print as is; values under 10 get a leading zero
                            // in the branch above, so 7 shows as 07.
                            dateHours[index].toString()
                        }

                    Text(
                        text = item,
                        textAlign = TextAlign.Center,
                        fontSize = 20.sp,
                        color = colorText,
                        modifier = Modifier.wrapContentWidth(),
                    )
                },
            )

            // fillMaxHeight followed by wrapContentHeight stretches the slot to the row height and
            // then centres the colon inside it.
            Text(
                text = ":",
                textAlign = TextAlign.Center,
                fontSize = 16.sp,
                color = colorText,
                modifier = Modifier
                    .fillMaxHeight()
                    .wrapContentWidth()
                    .wrapContentHeight(),
            )

            // Minute wheel, with the same item size and options as the hour wheel and even padding
            // on both sides.
            WheelView(
                modifier =
                    Modifier.padding(
                        start = 16.dp,
                        end = 16.dp,
                        top = 8.dp,
                        bottom = 8.dp,
                    ),
                itemSize = DpSize(width = 70.dp, height = 32.dp),
                selectorOptions =
                    SelectorOptions().copy(
                        isCyclable = false,
                        isEnabled = isEnabled,
                    ),
                count = dateMinutes.size,
                startIndex = max(dateMinutes.indexOf(wheelsData.value.minute), 0),
                onSelected = { index ->
                    wheelsData.value =
                        wheelsData.value.withMinute(dateMinutes[index])
                },
                content = { index ->
                    val item =
                        if (dateMinutes[index] < 10) {
                            "0${dateMinutes[index]}"
                        } else {
                            // Same zero padding as the hours, so a minute of 5 shows as 05.
                            dateMinutes[index].toString()
                        }

                    Text(
                        text = item,
                        textAlign = TextAlign.Center,
                        fontSize = 20.sp,
                        color = colorText,
                        modifier = Modifier.wrapContentWidth(),
                    )
                },
            )

            // Second colon, laid out like the first so both stay centred against the wheels.
            Text(
                text = ":",
                textAlign = TextAlign.Center,
                fontSize = 16.sp,
                color = colorText,
                modifier = Modifier
                    .fillMaxHeight()
                    .wrapContentWidth()
                    .wrapContentHeight(),
            )

            // Second wheel, with end padding reduced to 8dp to mirror the hour wheel's start
            // padding.
            WheelView(
                modifier =
                    Modifier.padding(
                        start = 16.dp,
                        end = 8.dp,
                        top = 8.dp,
                        bottom = 8.dp,
                    ),
                itemSize = DpSize(width = 70.dp, height = 32.dp),
                selectorOptions =
                    SelectorOptions().copy(
                        isCyclable = false,
                        isEnabled = isEnabled,
                    ),
                count = dateSeconds.size,
                startIndex = max(dateSeconds.indexOf(wheelsData.value.second), 0),
                onSelected = { index ->
                    wheelsData.value =
                        wheelsData.value.withSeconds(dateSeconds[index])
                },
                content = { index ->
                    val item =
                        if (dateSeconds[index] < 10) {
                            "0${dateSeconds[index]}"
                        } else {
                            // Same zero padding, so a second of 9 shows as 09.
                            dateSeconds[index].toString()
                        }

                    Text(
                        text = item,
                        textAlign = TextAlign.Center,
                        fontSize = 20.sp,
                        color = colorText,
                        modifier = Modifier.wrapContentWidth(),
                    )
                },
            )
        }
        // Gradient over the wheels
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = lightPallet,
                    ),
                ),
        )

        // Drawn last, so it sits above both the wheels and the gradient.
        SelectorView()
    }
}

/**
 * Builds the instant from WheelsData's calendar fields as read in tZ. Calendar.MONTH counts from
 * 0, so data.month is taken with 0 as January.
 */
fun getSelectedTimestamp(data: WheelsData, tZ: TimeZone): Long {
    // getInstance starts at the current moment in tZ, and each set overwrites one field. A default
    // Calendar is lenient, so an out-of-range value rolls over; for example, second 60 becomes
    // second 0 of the next minute.
    val mCalendar = Calendar.getInstance(tZ).apply {
        set(Calendar.YEAR, data.year)
        set(Calendar.MONTH, data.month)
        set(Calendar.DAY_OF_MONTH, data.day)
        set(Calendar.HOUR_OF_DAY, data.hour)
        set(Calendar.MINUTE, data.minute)
        set(Calendar.SECOND, data.second)
    }
    // Reading timeInMillis makes the calendar recompute its time from the fields that were set.
    return mCalendar.timeInMillis
}
