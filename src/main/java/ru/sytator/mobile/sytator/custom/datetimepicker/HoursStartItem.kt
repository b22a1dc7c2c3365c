/*
 * Draws one hour entry of a lazily listed column as text. The class keeps the hour list and font
 * size, and invoke, given an item index, reads that hour and renders it centred in the theme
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

internal class HoursStartItem(
    private val hoursStart: List<Int>,
    private val fontSize: Int
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val modifier = Modifier
            .wrapContentWidth()

    // Values under 10 get a leading zero, so 7 becomes "07" and 14 stays "14". An index outside
    // hoursStart throws IndexOutOfBoundsException.
    Text(
        text = if (hoursStart[index] < 10) "0" + hoursStart[index] else hoursStart[index]
            .toString(),
        modifier = modifier,

        color = colorText,
        fontSize = fontSize.sp,
        textAlign = TextAlign.Center
    )
}
}
