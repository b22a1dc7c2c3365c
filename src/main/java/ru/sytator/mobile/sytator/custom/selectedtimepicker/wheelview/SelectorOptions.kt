/*
 * Immutable styling settings for a wheel view's selector: two on/off flags, a line color (black at
 * 70% alpha by default), a width and an alpha.
 */
package ru.sytator.mobile.sytator.custom.selectedtimepicker.wheelview

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class SelectorOptions(
    val enabled: Boolean = true,
    val selectEffectEnabled: Boolean = true,
    val color: Color = Color.Black.copy(alpha = 0.7f),
    val width: Dp = 0.5.dp,
    val alpha: Float = 0.5f
)
