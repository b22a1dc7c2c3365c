/*
 * Draws one entry of a lazily listed day column. The class keeps the day numbers and a font size,
 * and invoke, given an item index, renders that day as plain text in the theme colour.
 */
package ru.sytator.mobile.sytator.custom.datetimepicker

import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import ru.sytator.mobile.sytator.custom.datetimepicker.theme.colorText

internal class DaysStartItem(
    private val daysStart: List<Int>,
    private val fontSize: Int
) {
    /**
     * index must lie within daysStart, or the lookup throws IndexOutOfBoundsException. Days print
     * without padding, so 5 shows as "5".
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val modifier = Modifier.wrapContentWidth()
    Text(
        text = daysStart[index].toString(),
        modifier = modifier,
        color = colorText,
        fontSize = fontSize.sp,
        textAlign = TextAlign.End
    )
}
}
