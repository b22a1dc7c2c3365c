/*
 * Lets the user pick a start and an end date-time on two matching rows of scroll wheels and
 * reports both as timestamps. Each row keeps its own WheelsData in Compose state. On every
 * recomposition the month, day, hour and minute option lists are rebuilt from that state, and each
 * wheel's callback writes one field back through a with* copy. Whenever either state changes, a
 * LaunchedEffect converts both selections through getSelectedTimestamp in the caller's time zone
 * and passes them to onDateChanged. The year list is fixed to the previous and current calendar
 * year; the other lists come from helpers that take the current selection.
 */
package ru.sytator.mobile.sytator.custom.datetimepicker

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import java.util.TimeZone
import ru.sytator.mobile.sytator.custom.datetimepicker.component.SelectorView
import ru.sytator.mobile.sytator.custom.datetimepicker.theme.colorText
import ru.sytator.mobile.sytator.custom.datetimepicker.theme.lightPallet
import ru.sytator.mobile.sytator.custom.datetimepicker.utils.DateUtils
import ru.sytator.mobile.sytator.custom.datetimepicker.wheelview.SelectorOptions
import ru.sytator.mobile.sytator.custom.datetimepicker.wheelview.WheelView

/**
 * The start selection defaults to one minute before timestamp and the end selection to timestamp
 * itself. Both are remembered without keys, so passing a different timestamp later does not reset
 * a selection already made. timeZone is used only when converting selections in
 * getSelectedTimestamp, not for the year list. isRedLine is only forwarded to the two SelectorView
 * overlays.
 */
@Composable
fun WheelDateTimePicker(
    timestamp: Long = DateUtils.currentTime,
    selectorEffectEnabled: Boolean = true,
    timeZone: TimeZone,
    onDateChanged: (startDate: WheelsData, endDate: WheelsData) -> Unit = { _, _ -> },
    isRedLine: Boolean = false

) {
    // A plain Int, turned into sp for every wheel's item text; the section labels use 16.sp
    // directly and the colons 20.sp.
    val fontSize = 16
    // Passed as the height part of the DpSize given to every wheel, so all ten wheels (five per
    // row) share one item height.
    val height = 27.dp
    // 60000 ms is one minute, so with default arguments the start wheels open one minute before
    // the end wheels, e.g. 10:29 against 10:30.
    var selectedStartDate by remember { mutableStateOf(WheelsData(timestamp - 60000)) }
    // These lists are recomputed on every recomposition from the current selection, so changing
    // one field can change the options offered for the others. Each list is also the remember key
    // of its wheel's callback.
    val startMonths = monthsOfDate(selectedStartDate)
    val startDays = daysOfDate(selectedStartDate)
    val startHours = hoursOfDate(selectedStartDate)
    val startMinutes = minutesOfDate(selectedStartDate)

    // The end selection is derived the same way but independently of the start. Nothing in this
    // function compares the two dates or keeps end after start.
    var selectedEndDate by remember { mutableStateOf(WheelsData(timestamp)) }
    val endMonths = monthsOfDate(selectedEndDate)
    val endDays = daysOfDate(selectedEndDate)
    val endHours = hoursOfDate(selectedEndDate)
    val endMinutes = minutesOfDate(selectedEndDate)

    // Read from the device's default calendar and zone, not from timeZone, and read again on every
    // recomposition.
    val currentYear = Calendar.getInstance().get(Calendar.YEAR)
    // This list always has exactly two entries, [Y-1, Y]. A default start that falls one minute
    // before midnight at New Year lands in Y-1, which is still listed.
    val years = (currentYear - 1..currentYear).toList()

    // Keyed on the start value, so it relaunches each time a start wheel stores a new WheelsData.
    // It still sends both dates, so the callback always receives a complete pair. On first
    // composition this effect and the next one both launch, so onDateChanged runs twice with the
    // same pair.
    LaunchedEffect(selectedStartDate) {
        onDateChanged(
            WheelsData(getSelectedTimestamp(selectedStartDate, timeZone)),
            WheelsData(getSelectedTimestamp(selectedEndDate, timeZone))
        )
    }

    // Mirror of the start effect for changes to the end date; the argument order stays start
    // first, then end.
    LaunchedEffect(selectedEndDate) {
        onDateChanged(
            WheelsData(getSelectedTimestamp(selectedStartDate, timeZone)),
            WheelsData(getSelectedTimestamp(selectedEndDate, timeZone))
                    )
    }

    // Stacked from top to bottom: start label, start card, an 8 dp spacer, end label, end card.
    Column {
        Text(
            stringResource(id = ru.sytator.mobile.sytator.R.string.weels_start),
            color = Color.Black,
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )

        // IntrinsicSize.Max sizes the card to its tallest content, the row of wheels, so the
        // fillMaxSize overlays further down cover exactly that height.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Max),
            shape = RoundedCornerShape(10.dp),
        ) {
            // A Box draws its children in order, so the gradient and the selector placed after the
            // Row appear above the wheels.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Max)
                    .background(Color.White)
            ) {
                // The wheels run year, day, month, hour, a colon, then minute. The year wheel gets
                // weight 1.1 and the others 1.0.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                ) {
                    // With only two years in the list, curved is always false. The wheel position
                    // comes from years.indexOf, and the callback turns a position back into a year
                    // through the same list.
                    WheelView(
                        modifier = Modifier
                            .weight(1.1f)
                            .padding(8.dp),
                        size = DpSize(300.dp, height),
                        selectedIndex = years.indexOf(selectedStartDate.year),
                        indexCount = years.size,
                        curved = years.size > 2,
                        onWheelViewChange = remember(years) {
                            { index: Int ->
                                selectedStartDate =
                                    selectedStartDate.withYear(years[index])
                            }
                        },
                        selectorOptions = SelectorOptions()
                            .copy(enabled = false, selectEffectEnabled = selectorEffectEnabled),
                        content = { index ->
                            Text(
                                text = years[index].toString(),
                                fontSize = fontSize.sp
                            )
                        }
                    )

                    // Keyed by the day count so the wheel is rebuilt when the month length changes
                    key(startDays.size) {
                        // A day the new month lacks, e.g. 31 after moving to a 30-day month, has
                        // become its last day, so indexOf finds it; -1 would fall back to index 0.
                        // The callback is remembered per list, so an index always maps into the
                        // list it was built from.
                        WheelView(
                            modifier = Modifier
                                .weight(1.0f)
                                .padding(8.dp),
                            size = DpSize(50.dp, height),
                            selectedIndex = startDays.indexOf(selectedStartDate.day)
                                .takeIf { it >= 0 } ?: 0,
                            indexCount = startDays.size,
                            onWheelViewChange = remember(startDays) {
                                { index: Int ->
                                    selectedStartDate =
                                        selectedStartDate.withDay(startDays[index])
                                }
                            },
                            selectorOptions = SelectorOptions().copy(
                                enabled = false,
                                selectEffectEnabled = selectorEffectEnabled
                            ),
                            content = { index ->
                                Text(
                                    text = startDays[index].toString(),
                                    fontSize = fontSize.sp
                                )
                            }
                        )
                    }


                    // Months are zero-based, like Calendar.MONTH, which getSelectedTimestamp feeds
                    // them into, so the label adds one: a stored 0 shows as 1 and a stored 11
                    // shows as 12. A month missing from startMonths shows index 0, but within this
                    // code the stored month changes only when this wheel's callback runs.
                    WheelView(
                        modifier = Modifier
                            .weight(1.0f)
                            .padding(8.dp),
                        size = DpSize(50.dp, height),
                        selectedIndex = startMonths.indexOf(selectedStartDate.month)
                            .takeIf { it >= 0 } ?: 0,
                        indexCount = startMonths.size,
                        onWheelViewChange = remember(startMonths) {
                            { index: Int ->
                                selectedStartDate =
                                    selectedStartDate.withMonth(startMonths[index])
                            }
                        },
                        selectorOptions = SelectorOptions()
                            .copy(enabled = false, selectEffectEnabled = selectorEffectEnabled),
                        content = { index ->
                            Text(
                                text = (startMonths[index] + 1).toString(),
                                fontSize = fontSize.sp
                            )
                        }
                    )

                    // Only a start padding of 16 dp, against 8 dp on every side of the date
                    // wheels, which widens the gap between the date and the time. A fallback to
                    // index 0 affects only what is displayed; selectedStartDate keeps its hour
                    // until the callback writes a new one.
                    WheelView(
                        modifier = Modifier
                            .weight(1.0f)
                            .padding(start = 16.dp),
                        size = DpSize(50.dp, height),
                        selectedIndex = startHours.indexOf(selectedStartDate.hour)
                            .takeIf { it >= 0 } ?: 0,
                        indexCount = startHours.size,
                        onWheelViewChange = remember(startHours) {
                            { index: Int ->
                                selectedStartDate =
                                    selectedStartDate.withHour(startHours[index])
                            }
                        },
                        selectorOptions = SelectorOptions()
                            .copy(enabled = false, selectEffectEnabled = selectorEffectEnabled),
                        content = { index ->
                            Text(
                                text = startHours[index].toString(),
                                fontSize = fontSize.sp
                            )
                        }
                    )

                    // fillMaxHeight takes the row's height, and wrapContentHeight then centres the
                    // colon inside it, so it lines up with the wheel items instead of sitting at
                    // the top.
                    Text(
                        text = ":",
                        modifier = Modifier
                            .fillMaxHeight()
                            .wrapContentWidth()
                            .wrapContentHeight(),
                        color = colorText,
                        fontSize = 20.sp,
                        textAlign = TextAlign.Center
                    )

                    // Values are shown with plain toString(), so minute 5 reads "5", not "05"; the
                    // hour wheel above works the same way.
                    WheelView(
                        modifier = Modifier
                            .weight(1.0f)
                            .padding(8.dp),
                        size = DpSize(50.dp, height),
                        selectedIndex = startMinutes.indexOf(selectedStartDate.minute)
                            .takeIf { it >= 0 } ?: 0,
                        indexCount = startMinutes.size,
                        onWheelViewChange = remember(startMinutes) {
                            { index: Int ->
                                selectedStartDate =
                                    selectedStartDate.withMinute(startMinutes[index])
                            }
                        },
                        selectorOptions = SelectorOptions()
                            .copy(enabled = false, selectEffectEnabled = selectorEffectEnabled),
                        content = { index ->
                            Text(
                                text = startMinutes[index].toString(),
                                fontSize = fontSize.sp
                            )
                        }
                    )
                }

                // A full-size overlay drawn above the wheels using a vertical gradient from
                // lightPallet. It fills only the row's height because the card is sized
                // intrinsically.
                Box(
                    modifier = Modifier.fillMaxSize().background(
                        brush = Brush.verticalGradient(colors = lightPallet)
                    )
                )
                // Drawn last, above the gradient; isRedLine is passed through unchanged.
                SelectorView(isRedLine)
            }
        }
        // An 8 dp spacer between the start card and the end label.
        Box(
            Modifier.height(8.dp)
        )

        // The end section repeats the start layout, but every wheel below reads and writes
        // selectedEndDate only.
        Text(
            stringResource(id = ru.sytator.mobile.sytator.R.string.weels_end),
            color = Color.Black,
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Max),
            shape = RoundedCornerShape(10.dp),

            ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Max)
                    .background(Color.White)
            ) {

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                ) {
                    // Uses the same two-year list as the start row, so both selections are limited
                    // to the same pair of years.
                    WheelView(
                        modifier = Modifier
                            .weight(1.1f)
                            .padding(8.dp),
                        size = DpSize(300.dp, height),
                        selectedIndex = years.indexOf(selectedEndDate.year),
                        indexCount = years.size,
                        curved = years.size > 2,
                        onWheelViewChange = remember(years) {
                            { index: Int ->
                                selectedEndDate =
                                    selectedEndDate.withYear(years[index])
                            }
                        },
                        selectorOptions = SelectorOptions()
                            .copy(enabled = false, selectEffectEnabled = selectorEffectEnabled),
                        content = { index ->
                            Text(
                                text = years[index].toString(),
                                fontSize = fontSize.sp
                            )
                        }
                    )

                    // Keyed by the day count so the wheel is rebuilt when the month length changes
                    key(endDays.size) {
                        // Handled like the start day wheel, but over endDays: a day not in the
                        // list falls back to the first listed day, and the callback writes only to
                        // selectedEndDate.
                        WheelView(
                            modifier = Modifier
                                .weight(1.0f)
                                .padding(8.dp),
                            size = DpSize(50.dp, height),
                            selectedIndex = endDays.indexOf(selectedEndDate.day)
                                .takeIf { it >= 0 } ?: 0,
                            indexCount = endDays.size,
                            onWheelViewChange = remember(endDays) {
                                { index: Int ->
                                    selectedEndDate =
                                        selectedEndDate.withDay(endDays[index])
                                }
                            },
                            selectorOptions = SelectorOptions()
                                .copy(enabled = false, selectEffectEnabled = selectorEffectEnabled),
                            content = { index ->
                                Text(
                                    text = endDays[index].toString(),
                                    fontSize = fontSize.sp
                                )
                            }
                        )
                    }


                    // The label shows endMonths[index] + 1, for the same zero-based reason as the
                    // start month wheel.
                    WheelView(
                        modifier = Modifier
                            .weight(1.0f)
                            .padding(8.dp),
                        size = DpSize(50.dp, height),
                        selectedIndex = endMonths.indexOf(selectedEndDate.month)
                            .takeIf { it >= 0 } ?: 0,
                        indexCount = endMonths.size,
                        onWheelViewChange = remember(endMonths) {
                            { index: Int ->
                                selectedEndDate =
                                    selectedEndDate.withMonth(endMonths[index])
                            }
                        },
                        selectorOptions = SelectorOptions()
                            .copy(enabled = false, selectEffectEnabled = selectorEffectEnabled),
                        content = { index ->
                            Text(
                                text = (endMonths[index] + 1).toString(),
                                fontSize = fontSize.sp
                            )
                        }
                    )

                    // Carries the same 16 dp start padding as the start hour wheel, so both rows
                    // keep the same gap between date and time.
                    WheelView(
                        modifier = Modifier
                            .weight(1.0f)
                            .padding(start = 16.dp),
                        size = DpSize(50.dp, height),
                        selectedIndex = endHours.indexOf(selectedEndDate.hour)
                            .takeIf { it >= 0 } ?: 0,
                        indexCount = endHours.size,
                        onWheelViewChange = remember(endHours) {
                            { index: Int ->
                                selectedEndDate =
                                    selectedEndDate.withHour(endHours[index])
                            }
                        },
                        selectorOptions = SelectorOptions()
                            .copy(enabled = false, selectEffectEnabled = selectorEffectEnabled),
                        content = { index ->
                            Text(
                                text = endHours[index].toString(),
                                fontSize = fontSize.sp
                            )
                        }
                    )

                    Text(
                        text = ":",
                        modifier = Modifier
                            .fillMaxHeight()
                            .wrapContentWidth()
                            .wrapContentHeight(),
                        color = colorText,
                        fontSize = 20.sp,
                        textAlign = TextAlign.Center
                    )

                    // The callback and the labels index endMinutes, so a minute written to
                    // selectedEndDate always comes from the end list.
                    WheelView(
                        modifier = Modifier
                            .weight(1.0f)
                            .padding(8.dp),
                        size = DpSize(50.dp, height),
                        selectedIndex = endMinutes.indexOf(selectedEndDate.minute)
                            .takeIf { it >= 0 } ?: 0,
                        indexCount = startMinutes.size,
                        onWheelViewChange = remember(endMinutes) {
                            { index: Int ->
                                selectedEndDate =
                                    selectedEndDate.withMinute(endMinutes[index])
                            }
                        },
                        selectorOptions = SelectorOptions()
                            .copy(enabled = false, selectEffectEnabled = selectorEffectEnabled),
                        content = { index ->
                            Text(
                                text = endMinutes[index].toString(),
                                fontSize = fontSize.sp
                            )
                        }
                    )
                }

                // The gradient overlay for the end card, drawn above its wheels in the same way as
                // for the start card.
                Box(
                    modifier = Modifier.fillMaxSize().background(
                        brush = Brush.verticalGradient(colors = lightPallet)
                    )
                )
                // The selector for the end card, drawn last so it sits above the gradient.
                SelectorView(isRedLine)
            }
        }
    }
}

/**
 * Turns a WheelsData into epoch milliseconds by reading its fields as local time in tZ. All five
 * fields must be non-null, or the !! operators throw NullPointerException. Calendar.getInstance
 * starts from the current instant and MILLISECOND is never set, so the result keeps the current
 * millisecond, a value from 0 to 999.
 */
fun getSelectedTimestamp(data: WheelsData, tZ: TimeZone): Long {
    val calendar = Calendar.getInstance(tZ)
    // The calendar returned by getInstance is lenient by default, so out-of-range combinations
    // roll over: month 1 (February) with day 30 in a non-leap year resolves to 2 March.
    calendar.set(Calendar.YEAR, data.year!!)
    calendar.set(Calendar.MONTH, data.month!!)
    calendar.set(Calendar.DAY_OF_MONTH, data.day!!)
    // HOUR_OF_DAY takes values 0 to 23, so hour 13 means 1 p.m. whatever the AM_PM field holds.
    calendar.set(Calendar.HOUR_OF_DAY, data.hour!!)
    calendar.set(Calendar.MINUTE, data.minute!!)
    // Zeroing the seconds puts the result on the selected minute. For example, hour 10 and minute
    // 30 in a zone at UTC+3 give 07:30:00 UTC plus the leftover milliseconds.
    calendar.set(Calendar.SECOND, 0)
    // timeInMillis recomputes the instant from the fields just set, reading them in tZ, which is
    // where any lenient roll-over takes effect.
    return calendar.timeInMillis
}
