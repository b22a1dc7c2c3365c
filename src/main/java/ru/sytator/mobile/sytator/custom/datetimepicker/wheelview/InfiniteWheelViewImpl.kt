/*
 * Renders a vertical picker wheel of three equal rows on a LazyColumn, with the focused value in
 * the middle row. In endless mode the list has Int.MAX_VALUE rows and starts far down, and values
 * wrap modulo itemCount. Otherwise a blank row pads each end. Each time scrolling stops,
 * calculateIndexToFocus picks a row, onFocusItem gets its value and the list snaps so that value
 * is centred, while a separate collector vibrates as rows pass.
 */
package ru.sytator.mobile.sytator.custom.datetimepicker.wheelview

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.DpSize
import kotlinx.coroutines.launch

@Composable
fun InfiniteWheelViewImpl(
    modifier: Modifier,
    size: DpSize,
    startIndex: Int,
    itemCount: Int,
    isEndless: Boolean,
    onFocusItem: (Int) -> Unit,
    selectorOption: SelectorOptions,
    isScrollEnabled: Boolean = true,
    state: LazyListState? = null,
    content: @Composable LazyItemScope.(index: Int) -> Unit,
) {
    // Millisecond time of the last haptic pulse, so pulses are at least 300 ms apart.
    var lastVibrationTime by remember { mutableLongStateOf(0L) }
    val coroutineScope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current

    // The first visible row sits just above the focused middle row. Endless example: itemCount 12
    // and startIndex 3 give 12002, and the next row, 12003, shows 12003 % 12 = 3. Starting 1000
    // cycles in leaves room to scroll upward. The non-endless case needs no -1 because row 0 is
    // padding.
    val endlessStartIndex = if (isEndless) itemCount * 1000 + startIndex - 1 else startIndex
    // Without endless mode, a blank row at each end lets the first and last values reach the
    // middle.
    val endlessItemCount = if (isEndless) itemCount else itemCount + 2
    val listState = state ?: rememberLazyListState(initialFirstVisibleItemIndex = endlessStartIndex)
    val superSize = DpSize(size.width, size.height * 3)

    val isScrollInProgress = listState.isScrollInProgress
    // The middle of the three visible rows.
    val focusItemIndex by remember { derivedStateOf { listState.firstVisibleItemIndex + 1 } }

    // Runs on first composition and again whenever itemCount changes, which resets the list to the
    // start position.
    LaunchedEffect(key1 = itemCount) {
        coroutineScope.launch {
            listState.scrollToItem(endlessStartIndex)
        }
    }

    LaunchedEffect(key1 = isScrollInProgress) {
        if (!isScrollInProgress) {
            val rawIndexToFocus = calculateIndexToFocus(listState, superSize.height.value)
            // Non-endless example: itemCount 10 and raw 4 give 5 % 12 - 1 = 4, the value shown in
            // row 5. Endless example: raw 12005 with itemCount 12 gives 6.
            val indexToFocus = if (isEndless) {
                (rawIndexToFocus + 1) % itemCount
            } else {
                (rawIndexToFocus + 1) % endlessItemCount - 1
            }
            onFocusItem(indexToFocus)
            // A nonzero offset means the top row is cut off. Scrolling rawIndexToFocus to the top
            // puts the chosen value in the middle.
            if (listState.firstVisibleItemScrollOffset != 0) {
                coroutineScope.launch {
                    listState.animateScrollToItem(rawIndexToFocus)
                }
            }
        }
    }

    LaunchedEffect(key1 = listState) {
        // Emits for every row that crosses the top edge.
        snapshotFlow { listState.firstVisibleItemIndex }
            .collect {
                val currentTime = System.currentTimeMillis()
                if (selectorOption.selectEffectEnabled && currentTime - lastVibrationTime > 300) {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    lastVibrationTime = currentTime
                }
            }
    }

    Box(modifier = modifier
        .height(superSize.height)
        .fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            modifier = Modifier
                .height(superSize.height)
                .fillMaxWidth(),
            state = listState,
            userScrollEnabled = isScrollEnabled
        ) {
            // Int.MAX_VALUE rows lets the endless wheel scroll almost without limit.
            items(if (isEndless) Int.MAX_VALUE else endlessItemCount) { index ->
                val currentItem = index
                val rotation: Float = calculateIndexRotation(focusItemIndex, currentItem)
                Box(
                    modifier = Modifier
                        .height(superSize.height / 3)
                        .fillMaxWidth()
                        .graphicsLayer { rotationX = rotation },
                    contentAlignment = Alignment.Center
                ) {
                    if (isEndless) {
                        content(currentItem % itemCount)
                    } else {
                        // Rows 0 and itemCount + 1 are the blank padding rows, and row n shows
                        // value n - 1.
                        if (index in 1..itemCount) {
                            content((currentItem - 1) % itemCount)
                        }
                    }
                }
            }
        }
        // Drawn after the list, so it lies on top of it.
        if (selectorOption.enabled) SelectionView(selectorOption)
    }
}

// Moves focus to the next item once the first visible one is scrolled out by at least 30% of the height.
private fun calculateIndexToFocus(listState: LazyListState, height: Float): Int {
    // Reads the top row's offset, which is zero or negative. With no visible row, the result is 0.
    // Example: height 150 gives a threshold of -45, so an offset of -50 moves focus one row down.
    val firstItem = listState.layoutInfo.visibleItemsInfo.firstOrNull()
    val firstItemIndex = firstItem?.index ?: 0
    val scrolledFullItems = if (firstItem != null && firstItem.offset == 0) {
        0
    } else if (firstItem != null && firstItem.offset <= -height * 3 / 10) {
        1
    } else {
        0
    }
    return firstItemIndex + scrolledFullItems
}

/**
 * Each row away from the middle tilts 7 degrees: the middle row stays flat, the row above gets +7
 * and the row below gets -7.
 */
@Composable
fun calculateIndexRotation(focusItemIndex: Int, currentItem: Int): Float {
    return (focusItemIndex - currentItem) * 7f
}
