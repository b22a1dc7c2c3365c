/*
 * Draws one minute entry of a lazily listed column as centred, two-digit text. The stored list and
 * font size are fixed at construction, and invoke, called with an item index, picks the value to
 * show.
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

internal class MinutesStartItem(
    private val minutesStart: List<Int>,
    private val fontSize: Int
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val modifier = Modifier
            .wrapContentWidth()
        // Numbers under 10 are prefixed with "0", so 3 reads "03" and 30 reads "30". An index
        // outside minutesStart throws IndexOutOfBoundsException.
        Text(
        text = if (minutesStart[index] < 10) "0" + minutesStart[index] else minutesStart[index]
            .toString(),
        modifier = modifier,

        color = colorText,
        fontSize = fontSize.sp,
        textAlign = TextAlign.Center
    )
}
}
