/*
 * Computes D-pad move targets for lazy grids and lists, then scrolls the target into view and
 * focuses it. The index functions return null when a move has no target. The suspend helpers
 * reveal the item first, since an off-screen item may need a frame before it is composed, then
 * retry focus frame by frame.
 */
package br.com.torrevia.iptv.core.performance

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester

/** D-pad navigation policy and focus/scroll helpers for lazy lists and grids. */
object DpadNavigation {
    /**
     * Width 1,250dp or more gives 6 columns, under 850dp gives 4, anything between gives 5.
     */
    fun posterColumns(screenWidthDp: Int) = when {
        screenWidthDp >= 1_250 -> 6
        screenWidthDp < 850 -> 4
        else -> 5
    }

    fun verticalTarget(currentIndex: Int, itemCount: Int, columns: Int, rowDelta: Int): Int? {
        if (itemCount <= 0 || columns <= 0 || currentIndex !in 0 until itemCount || rowDelta == 0) {
            return null
        }
        val candidate = currentIndex + columns * rowDelta
        if (candidate in 0 until itemCount) return candidate
        // Moving down past a partial last row lands on the last item, unless already on the last row.
        val lastRowDelta = (itemCount - 1) / columns - currentIndex / columns
        // With 10 items in 4 columns, moving down from index 6 gives candidate 10, which is out of
        // range. lastRowDelta is 9/4 - 6/4 = 1, so the move lands on 9. From index 9, lastRowDelta
        // is 0, so it gives null.
        return if (rowDelta > 0 && lastRowDelta > 0) itemCount - 1 else null
    }

    fun linearTarget(currentIndex: Int, itemCount: Int, delta: Int): Int? {
        if (itemCount <= 0 || currentIndex !in 0 until itemCount || delta == 0) return null
        // No wrapping: stepping past either end yields null.
        return (currentIndex + delta).takeIf { it in 0 until itemCount }
    }

    suspend fun focusListItem(state: LazyListState, index: Int, requester: FocusRequester?) {
        if (index < 0 || requester == null) return
        revealListItem(state, index)
        // The first attempt comes right after reveal, and each retry waits one frame, for at most
        // five attempts.
        if (requester.requestFocus(FocusDirection.Enter)) return
        repeat(4) {
            withFrameNanos { }
            if (requester.requestFocus(FocusDirection.Enter)) return
        }
    }

    suspend fun revealListItem(state: LazyListState, index: Int) {
        val info = state.layoutInfo
        val item = info.visibleItemsInfo.firstOrNull { it.index == index }
        if (item == null) {
            // An item that is not laid out has no offset to measure, so jump to it and wait a
            // frame for layout.
            state.scrollToItem(index)
            withFrameNanos { }
            return
        }
        val delta = revealDelta(item.offset, item.size, info.viewportStartOffset, info.viewportEndOffset)
        if (delta != 0) state.scrollBy(delta.toFloat())
    }

    suspend fun revealGridItem(state: LazyGridState, index: Int) {
        val info = state.layoutInfo
        val item = info.visibleItemsInfo.firstOrNull { it.index == index }
        if (item == null) {
            state.scrollToItem(index)
            withFrameNanos { }
            return
        }
        // Grids reveal only along the vertical axis.
        val delta = revealDelta(
            item.offset.y,
            item.size.height,
            info.viewportStartOffset,
            info.viewportEndOffset,
        )
        if (delta != 0) state.scrollBy(delta.toFloat())
    }

    fun revealDelta(offset: Int, size: Int, start: Int, end: Int): Int {
        val fullyVisible = offset >= start && offset + size <= end
        if (fullyVisible) return 0
        val viewportSize = end - start
        // An item taller than the viewport that already spans all of it is left alone. For
        // example, with start 0, end 100, offset -20 and size 150, this returns 0.
        if (size > viewportSize && offset <= start && offset + size >= end) return 0
        // Offset 90, size 30 and end 100 give +20, scrolling forward until the bottom edge meets
        // end.
        return if (offset < start) offset - start else offset + size - end
    }

    suspend fun focusGridItem(state: LazyGridState, index: Int, requester: FocusRequester?) {
        if (index < 0 || requester == null) return
        revealGridItem(state, index)
        if (requester.requestFocus(FocusDirection.Enter)) return
        repeat(4) {
            withFrameNanos { }
            if (requester.requestFocus(FocusDirection.Enter)) return
        }
    }
}
