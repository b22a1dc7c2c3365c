/*
 * Draws a wheel picker's selection marker: two full-width lines frame a middle band, and all their
 * styling comes from SelectorOptions.
 */
package ru.sytator.mobile.sytator.custom.datetimepicker.wheelview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha

@Composable
fun SelectionView(
    selectorOptions: SelectorOptions
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {


        // Equal spacers above and below keep the band centred. With weights 1, 1.13 and 1, the
        // band takes 1.13/3.13 of the height, about 36%.
        Box(modifier = Modifier
            .weight(1f)
            .fillMaxWidth())

        // SpaceBetween pins the first line to the band's top edge and the second line to its
        // bottom edge.
        Column(
            modifier = Modifier
                .weight(1.13f)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // first line

            Box(
                modifier = Modifier
                    .height(selectorOptions.width)
                    .alpha(selectorOptions.alpha)
                    .background(selectorOptions.color)
                    .fillMaxWidth()
            )


            // Modifier alpha multiplies the colour's own alpha, so the defaults 0.5 and 0.7 give
            // about 0.35 opacity.
            Box(
                modifier = Modifier
                    .height(selectorOptions.width)
                    .alpha(selectorOptions.alpha)
                    .background(selectorOptions.color)
                    .fillMaxWidth()
            )
        }


        Box(modifier = Modifier
            .weight(1f)
            .fillMaxWidth())
    }
}
