/*
 * Renders one row of a lazy month list: the index picks a month number from monthsEnd and shows
 * the first three letters of its name, start-aligned in colorText at fontSize sp.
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

internal class MonthsEndItemContent(
    private val monthsEnd: List<Int>,
    private val fontSize: Int
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Entries are zero-based indices into DateFormatSymbols().months for the default locale,
        // so 0 gives the first month; in English take(3) cuts "January" to "Jan".
        Text(
            modifier = Modifier.wrapContentWidth(),
            text = DateFormatSymbols().months[monthsEnd[index]].take(3),
            color = colorText,
            textAlign = TextAlign.Start,
            fontSize = fontSize.sp
        )
    }
}
