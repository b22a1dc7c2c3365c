/*
 * Shows one month entry of a lazily listed column as a short name. invoke takes an item index,
 * reads the month number stored there and turns it into a name from the default locale's
 * DateFormatSymbols.
 */
package ru.sytator.mobile.sytator.custom.datetimepicker

import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import java.text.DateFormatSymbols
import ru.sytator.mobile.sytator.custom.datetimepicker.theme.colorText

internal class MonthsStartItem(
    private val monthsStart: List<Int>,
    private val fontSize: Int
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // monthsStart holds zero-based month numbers, because months[0] is January. In an English
        // locale a stored 0 renders "Jan" and 11 renders "Dec". A new DateFormatSymbols is built
        // on each composition, so names follow the locale current at that time.
        val modifier = Modifier
            .wrapContentWidth()
    // Default-locale names cut to three characters: "January" becomes "Jan"; a shorter name
    // is kept whole.
    Text(
        text = DateFormatSymbols().months[monthsStart[index]].take(3),
        modifier = modifier,

        color = colorText,
        fontSize = fontSize.sp,
        textAlign = TextAlign.Start
    )
}
}
