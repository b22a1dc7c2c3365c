/*
 * Renders one row of a lazy hour list: the index picks an hour from hoursEnd, and that hour is
 * shown zero-padded and centered in colorText at fontSize sp.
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

internal class HoursEndItemContent(
    private val hoursEnd: List<Int>,
    private val fontSize: Int
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Values below 10 get a leading "0", so 7 shows as "07" while 13 stays "13".
        Text(
            modifier = Modifier.wrapContentWidth(),
            text = ( if( hoursEnd[index] < 10) "0" + hoursEnd[index].toString() else hoursEnd[index].toString()),
            color = colorText,
            textAlign = TextAlign.Center,
            fontSize = fontSize.sp
        )
    }
}
