/*
 * Renders one year entry of a lazily listed column. The year list and font size are fixed at
 * construction, and invoke draws the year at the given item index as centred text in the theme
 * colour.
 */
package ru.sytator.mobile.sytator.custom.datetimepicker

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.sytator.mobile.sytator.custom.datetimepicker.theme.colorText

internal class YearsStartItem(
    private val years: List<Int>,
    private val fontSize: Int
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The text sits in a fixed 300 dp slot, the same as YearsEndItem. The index must lie
        // within years, or the lookup throws IndexOutOfBoundsException.
        val modifier = Modifier
            .width(300.dp)
        Text(
            text = years[index].toString(),
            modifier = modifier,
            color = colorText,
            fontSize = fontSize.sp,
            textAlign = TextAlign.Center
        )
    }
}
