package br.com.torrevia.iptv.core.performance

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import androidx.compose.ui.focus.FocusRequester
import br.com.torrevia.iptv.core.model.AppRoute

import java.util.concurrent.ConcurrentHashMap

/**
 * Per-route screen memory: each map is keyed by route, so every screen restores its own selection,
 * focus and scroll without touching another's.
 */
class ScreenStateStore {
    /**
     * Volatile so a route written on one thread is visible to readers on other threads without
     * locking.
     */
    @Volatile
    var lastRoute: AppRoute = AppRoute.HOME

    val selectedCategory = ConcurrentHashMap<AppRoute, String>()
    val focusedCategory = ConcurrentHashMap<AppRoute, String>()
    val selectedItem = ConcurrentHashMap<AppRoute, String>()
    val selectedCatalogItem = ConcurrentHashMap<AppRoute, CatalogItemEntity>()
    val focusedItem = ConcurrentHashMap<AppRoute, String>()
    val scrollIndex = ConcurrentHashMap<AppRoute, Int>()
    val scrollOffset = ConcurrentHashMap<AppRoute, Int>()
    val rowIndex = ConcurrentHashMap<AppRoute, Int>()
    val columnIndex = ConcurrentHashMap<AppRoute, Int>()
    val detailItemKey = ConcurrentHashMap<AppRoute, String>()
    val selectedSeason = ConcurrentHashMap<AppRoute, Int>()
    val selectedEpisodeIndex = ConcurrentHashMap<AppRoute, Int>()

    /** The bottom navigation's requester, where a screen sends focus from its last row; null while none is shown. */
    @Volatile
    var bottomNavRequester: FocusRequester? = null

    /** Remembers the first visible item and its offset for [route]. */
    fun saveScroll(route: AppRoute, index: Int, offset: Int) {
        scrollIndex[route] = index
        scrollOffset[route] = offset
    }

    /** Remembers the focused grid cell of [route]. */
    fun saveFocus(route: AppRoute, row: Int, column: Int) {
        rowIndex[route] = row
        columnIndex[route] = column
    }
}
