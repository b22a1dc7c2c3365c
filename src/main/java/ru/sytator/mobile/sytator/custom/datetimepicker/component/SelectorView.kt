/*
 * Draws a picker's selection frame as three stacked bands weighted 1, 0.5 and 1, so the middle
 * band gets a fifth of the height, e.g. 50dp of 250dp. The outer bands are filled with colorBg.
 * The middle band holds two horizontal lines, which selected makes 2dp thick and colorRed instead
 * of 1dp and colorText.
 */
package ru.sytator.mobile.sytator.custom.datetimepicker.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import ru.sytator.mobile.sytator.custom.datetimepicker.theme.colorBg
import ru.sytator.mobile.sytator.custom.datetimepicker.theme.colorRed
import ru.sytator.mobile.sytator.custom.datetimepicker.theme.colorText

@Composable
internal fun SelectorView(
    selected: Boolean = false
){

    Column(
        modifier = Modifier,
        Arrangement.Top,
        Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorBg)
        )
        // SpaceBetween pushes the two lines to the top and bottom edges of the middle band.
        Column(
            modifier = Modifier
                .weight(.5f)
                .fillMaxWidth(),
            Arrangement.SpaceBetween,
            Alignment.Start
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height( if (selected) 2.dp else 1.dp)
                    .offset( y = (-4).dp)
                    .alpha(.4f)
                    .background(
                        if (selected) colorRed else colorText
                    )
            )
            // The lower line is drawn 5dp below its slot at the band's bottom edge and keeps full
            // opacity.
            Box(
                modifier = Modifier
                    .offset(y = 5.dp)
                    .fillMaxWidth()
                    .height( if (selected) 2.dp else 1.dp)
                    .background(
                        if (selected) colorRed else colorText
                    )
            )
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorBg)
        )
    }

}
