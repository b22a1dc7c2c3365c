/*
 * Renders one minute entry of a lazily listed column. The class holds the minute values and font
 * size, and invoke looks up the value at the given item index and draws it centred in the theme
 * colour.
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

internal class MinutesEndItem(
    private val minutesEnd: List<Int>,
    private val fontSize: Int
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
    val modifier = Modifier
        .wrapContentWidth()
    // Padding gives two digits below 10: 5 becomes "05" and 45 stays "45". The index must fall
    // inside minutesEnd.
    Text(
        text = if (minutesEnd[index] < 10) "0" + minutesEnd[index] else minutesEnd[index]
            .toString(),
        modifier = modifier,

        color = colorText,
        fontSize = fontSize.sp,
        textAlign = TextAlign.Center
    )
}
}
