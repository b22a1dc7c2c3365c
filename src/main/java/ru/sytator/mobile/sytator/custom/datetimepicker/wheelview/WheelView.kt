/*
 * Adapts InfiniteWheelViewImpl to the picker's terms: curved becomes isEndless, onWheelViewChange
 * becomes onFocusItem, and the selected index is clamped before it becomes the start index.
 */
package ru.sytator.mobile.sytator.custom.datetimepicker.wheelview

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize

/**
 * One picker wheel: indexCount rows of height size.height, three visible, the middle one
 * selected. A curved wheel wraps around endlessly; a flat one stops at its ends. Reports the
 * focused index through onWheelViewChange when scrolling stops.
 */
@Composable
fun WheelView(
    modifier: Modifier = Modifier,
    size: DpSize,
    selectedIndex: Int,
    indexCount: Int,
    curved: Boolean = true,
    onWheelViewChange: (Int) -> Unit,
    selectorOptions: SelectorOptions = SelectorOptions(),
    content: @Composable LazyItemScope.(index: Int) -> Unit
) {
    // With 12 items, 15 becomes 11 and -1 becomes 0. With no items the upper bound is raised to 0,
    // so coerceIn never gets an empty range and never throws.
    InfiniteWheelViewImpl(
        modifier = modifier,
        size = size,
        startIndex = selectedIndex.coerceIn(0, (indexCount - 1).coerceAtLeast(0)),
        itemCount = indexCount,
        isEndless = curved,
        onFocusItem = onWheelViewChange,
        selectorOption = selectorOptions,
        content = content
    )
}
