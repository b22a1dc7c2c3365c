/*
 * Renders a vertical picker wheel that shows three rows at a time and reports the row in the
 * middle. A LazyColumn either repeats itemCount items over Int.MAX_VALUE positions (endless) or
 * adds one blank row before and one after them, so the first and last real items can still reach
 * the middle. When scrolling stops, calculateIndexToFocus picks the row to snap to. The middle-row
 * index is then mapped back into 0 until itemCount for onFocusItem, and the list animates onto a
 * row boundary. Changes of the first visible row trigger throttled haptic feedback, and
 * calculateIndexRotation tilts each row by its distance from the middle one.
 */
package ru.sytator.mobile.sytator.custom.selectedtimepicker.wheelview

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun InfiniteWheelViewImpl(
    modifier: Modifier,
    size: DpSize,
    startIndex: Int,
    itemCount: Int,
    isEndless: Boolean,
    onFocusItem: (index: Int) -> Unit,
    selectorOption: SelectorOptions,
    userScrollEnabled: Boolean = true,
    state: LazyListState? = null,
    content: @Composable (LazyItemScope.(index: Int) -> Unit)
) {

    // Time of the last haptic pulse in epoch milliseconds; starting at 0 means the first emission
    // always vibrates when the effect is enabled.
    var lastVibrationTime = remember { mutableLongStateOf(0L) }
    val coroutineScope = rememberCoroutineScope()

    val haptic = LocalHapticFeedback.current

    val count = if (!isEndless) {
        itemCount + 2 // we need to add headers and footers
    } else {
        itemCount
    }

    // Starting deep in the endless range lets the user scroll upward too; minus one puts
    // startIndex in the middle row, e.g. itemCount 24, startIndex 5 gives 24004, whose middle row
    // 24005 shows 24005 % 24 = 5. In non-endless mode the blank header already provides that
    // shift.
    val initialIndex = if (isEndless) (itemCount * 1000) + startIndex - 1 else startIndex

    val listState = state ?: run { rememberLazyListState(initialFirstVisibleItemIndex = initialIndex) }

    // Each row is size.height tall and three rows are visible, so the list is three times that.
    val listSize = DpSize(size.width, size.height * 3)
    val scrollInProgress = listState.isScrollInProgress

    // The middle of the three visible rows, used here only to compute each row's rotation.
    val focusedIndex by remember {
        derivedStateOf { listState.firstVisibleItemIndex + 1 }
    }


    // Runs on first composition and again whenever itemCount changes, returning the wheel to its
    // start position.
    LaunchedEffect(itemCount) {
        coroutineScope.launch { listState.scrollToItem(initialIndex) }
    }



    // Restarts each time scrolling starts or stops; only the stop does any work.
    LaunchedEffect(scrollInProgress) {
        if (!scrollInProgress) {
            val index = calculateIndexToFocus(listState, listSize.height)

            // Reports the middle row, index + 1. Non-endless example: index 3, count 12 gives (4 %
            // 12) - 1 = 3, the item drawn in row 4 behind the header.
            onFocusItem(
                if (isEndless) (index + 1) % itemCount else ((index + 1) % count) - 1
            )

            // Snaps only when the list rests between rows, so an already aligned list starts no
            // new animation.
            if (listState.firstVisibleItemScrollOffset != 0) {
                coroutineScope.launch {
                    listState.animateScrollToItem(index)
                }
            }
        }
    }

    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex }.collect {
            val now = System.currentTimeMillis()
            if (selectorOption.selectEffectEnabled) {
                // The collector runs on every change of the first visible row, but this gate
                // allows at most one pulse per 300 ms.
                if (now - lastVibrationTime.longValue > 300) {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    lastVibrationTime.longValue = now
                }
            }
        }
    }

    Box(modifier = modifier
        .height(listSize.height)
        .width(32.dp)
    ) {

        LazyColumn(
            modifier = Modifier
                .align(Alignment.Center)
                .height(listSize.height)
                .fillMaxWidth(),
            state = listState,
            userScrollEnabled = userScrollEnabled
        ) {

            items(if (isEndless) Int.MAX_VALUE else count) { index ->


                val rotX = calculateIndexRotation(focusedIndex, index)

                Box(
                    modifier = Modifier
                        .height(listSize.height / 3)
                        .fillMaxWidth()
                        .graphicsLayer {
                            rotationX = rotX
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // In non-endless mode rows 0 and count - 1 stay empty and act as padding.
                    if (isEndless) {
                        content(index % itemCount)
                    }
                    else if (index >= 1 && index < (itemCount + 1)) {
                        content((index - 1) % itemCount)
                    }
                }
            }
        }

        // Drawn after the list inside the Box, so it appears on top of it.
        if (selectorOption.enabled) {
            SelectionView(selectorOption)
        }
    }
}


@Stable
private fun calculateIndexToFocus(
    listState: LazyListState,
    height: Dp,
): Int {

    // The offset is in pixels and becomes negative once the row is partly scrolled above the
    // viewport.
    val firstItem = listState.layoutInfo.visibleItemsInfo.firstOrNull()
    var index = firstItem?.index ?: 0

    if (firstItem == null || firstItem.offset == 0) return index

    // snap to the next item once the first one is scrolled past 30% of the item height
    if (firstItem.offset <= (-height.value * 3 / 10))
        // Example: height 150.dp gives a threshold of -45; an offset of -50 advances to the next
        // row, while -20 keeps the current one.
        index += 1


    return index
}

@Stable
@Composable
private fun calculateIndexRotation(
    focusedIndex: Int,
    index: Int
): Float {
    // Example: with focusedIndex 10, row 9 gets 7 degrees, row 11 gets -7 and the focused row gets
    // 0.
    return (focusedIndex - index) * 7f
}
