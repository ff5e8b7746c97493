package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.Banner
import br.com.torrevia.iptv.core.model.HomeFeaturedItem
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

private fun State<List<CatalogItemEntity>>.rawRecentMoviesValue(): List<CatalogItemEntity> = value

private fun State<List<WatchProgressEntity>>.rawContinueValue(): List<WatchProgressEntity> = value

private fun State<List<CategoryEntity>>.movieCategoriesValue(): List<CategoryEntity> = value

private fun State<List<CategoryEntity>>.seriesCategoriesValue(): List<CategoryEntity> = value

/**
 * Joins contentKey and updatedAt with a colon, so contentKey "a" and updatedAt 5 give "a:5".
 */
internal fun WatchProgressEntity.continueSortKey(): String = "$contentKey:$updatedAt"

internal fun State<Map<String, String>>.continuePosterMapValue(): Map<String, String> = value

private fun MutableState<Boolean>.heroFocusedValue(): Boolean = value

private fun MutableState<Boolean>.setHeroFocused(value: Boolean) {
    this.value = value
}

internal fun createEmptyState(): MutableState<String?> = mutableStateOf(null)

private fun MutableState<String?>.activatedFocusKeyValue(): String? = value

internal fun MutableState<String?>.setActivatedFocusKey(value: String?) {
    this.value = value
}

internal fun createConsumedRestoreSignalState(): MutableIntState = mutableIntStateOf(0)

private fun MutableIntState.consumedRestoreSignalValue(): Int = intValue

private fun MutableIntState.setConsumedRestoreSignal(value: Int) {
    intValue = value
}

private fun MutableIntState.bannerIndexValue(): Int = intValue

private fun MutableIntState.setBannerIndex(value: Int) {
    intValue = value
}

/**
 * The key changes whenever the id, the image URL or the content id changes.
 */
internal fun Banner.bannerKey(): String = "$id:$imageUrl:$contentId"

internal fun MutableState<String?>.lastFocusedContinueKeyValue(): String? = value

internal fun MutableState<String?>.setLastFocusedContinueKey(value: String?) {
    this.value = value
}

/**
 * The key changes when either the content id or the backdrop changes.
 */
internal fun HomeFeaturedItem.featuredKey(): String = "$contentId:$backdrop"

private fun State<List<CatalogItemEntity>>.featuredMoviesValue(): List<CatalogItemEntity> = value

private fun State<List<CatalogItemEntity>>.featuredSeriesValue(): List<CatalogItemEntity> = value

/** Índice FIXO da hero row. */
private const val ROW_HERO = 0

/** Índice FIXO da continue row. */
private const val ROW_CONTINUE = 1

private fun MutableIntState.viewportHeightValue(): Int = intValue

private fun MutableIntState.setViewportHeight(value: Int) {
    intValue = value
}

/** Rola a home até a seção [row], aguardando um frame antes e depois do scroll. */
private suspend fun revealSection(
    rowBounds: SnapshotStateMap<Int, Pair<Int, Int>>,
    homeScroll: ScrollState,
    viewportHeight: MutableIntState,
    row: Int,
) {
    // Waits one frame so the bounds reported by sectionBounds reflect the latest layout before the
    // scroll target is computed.
    withFrameNanos { }
    // A row that has not been measured yet falls back to top 0 and height 0.
    val (top, height) = rowBounds[row] ?: (0 to 0)
    val target = HomeNavigationPolicy.scrollTarget(
        row,
        top,
        height,
        homeScroll.value,
        viewportHeight.viewportHeightValue(),
    )
    homeScroll.scrollTo(target)
    // A second frame lets the scroll settle before the caller requests focus.
    withFrameNanos { }
}

/**
 * Roteia o D-pad entre as rows fixas da home, revelando a seção de destino antes de focar.
 * Sempre consome o evento (return true).
 */
internal fun navigateRow(
    focusQueue: DpadFocusQueue,
    visibleRows: List<Int>,
    heroPlayRequester: FocusRequester,
    continueKeys: List<String>,
    continueListState: LazyListState,
    continueRequesters: Map<String, FocusRequester>,
    featuredListState: LazyListState,
    firstFeatured: FocusRequester,
    recentMovieState: LazyListState,
    recentMovieRequests: List<FocusRequester>,
    recentSeriesState: LazyListState,
    recentSeriesRequests: List<FocusRequester>,
    rowBounds: SnapshotStateMap<Int, Pair<Int, Int>>,
    homeScroll: ScrollState,
    viewportHeight: MutableIntState,
    lastFocusedContinueKey: MutableState<String?>,
    from: Int,
    delta: Int,
): Boolean {
    // When the policy gives no target row, focus does not move, but the event is still consumed.
    val target = HomeNavigationPolicy.nextRow(focusQueue.currentIndex(from), visibleRows, delta) ?: return true
    focusQueue.moveTo(target) { row ->
        revealSection(
            rowBounds = rowBounds,
            homeScroll = homeScroll,
            viewportHeight = viewportHeight,
            row = row,
        )
        when (row) {
            ROW_HERO -> heroPlayRequester.requestFocus()
            ROW_CONTINUE -> {
                // indexOf gives -1 for a null or stale key, so focus falls back to the first item.
                // With no keys, getOrNull(0) gives a null requester.
                val index = continueKeys.indexOf(lastFocusedContinueKey.lastFocusedContinueKeyValue())
                    .coerceAtLeast(0)
                DpadNavigation.focusListItem(
                    continueListState,
                    index,
                    continueRequesters[continueKeys.getOrNull(index)],
                )
            }
            // The featured and recent rows always focus their first item and keep no last-focused
            // position. A row index outside 0–4 focuses nothing.
            2 -> DpadNavigation.focusListItem(featuredListState, 0, firstFeatured)
            3 -> DpadNavigation.focusListItem(recentMovieState, 0, recentMovieRequests.firstOrNull())
            4 -> DpadNavigation.focusListItem(recentSeriesState, 0, recentSeriesRequests.firstOrNull())
        }
    }
    return true
}

/**
 * Captura o Y e a altura de cada seção em [rowBounds] para que `revealSection` possa rolar
 * até qualquer seção.
 */
internal fun sectionBounds(
    rowBounds: SnapshotStateMap<Int, Pair<Int, Int>>,
    row: Int,
): Modifier = Modifier.onGloballyPositioned { coords ->
    rowBounds[row] = coords.positionInParent().y.roundToInt() to coords.size.height
}
