/*
 * Renders one row of a lazy day list: the index picks a day number from daysEnd, and that number
 * is shown as end-aligned text in colorText at fontSize sp.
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

internal class DaysEndItemContent(
    private val daysEnd: List<Int>,
    private val fontSize: Int
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within daysEnd, or the list lookup throws IndexOutOfBoundsException.
        Text(
            modifier = Modifier.wrapContentWidth(),
            text = daysEnd[index].toString(),
            color = colorText,
            textAlign = TextAlign.End,
            fontSize = fontSize.sp
        )
    }
}
