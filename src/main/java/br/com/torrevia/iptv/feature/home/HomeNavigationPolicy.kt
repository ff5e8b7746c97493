/*
 * Pure helpers that move focus between visible home rows and pick a scroll offset that keeps the
 * focused row in view.
 */
package br.com.torrevia.iptv.feature.home

internal object HomeNavigationPolicy {
    fun nextRow(current: Int, visibleRows: List<Int>, delta: Int): Int? {
        val index = visibleRows.indexOf(current)
        if (index < 0 || delta == 0) return null
        // Returns null when current is not visible, delta is zero, or the step leaves the list.
        // For example, rows [0,2,5] with current 2 and delta 1 gives 5.
        return visibleRows.getOrNull(index + delta)
    }

    fun scrollTarget(row: Int, top: Int, height: Int, scroll: Int, viewport: Int): Int = when {
        row == 0 -> 0
        top < scroll -> top.coerceAtLeast(0)
        // Scrolls just enough to show the row's bottom edge. For example, top 900, height 200 and
        // viewport 800 give 300.
        top + height > scroll + viewport -> (top + height - viewport).coerceAtLeast(0)
        else -> scroll
    }
}
