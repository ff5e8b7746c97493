/*
 * Handles a click on a catalog item. It records the item's key as both the selected and the
 * focused item for the route. It then opens the item through onItemClick, unless the item is adult
 * content and access is locked; in that case it stores the item in pendingAdultItemState for an
 * unlock step to pick up.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.performance.ScreenStateStore

private class CatalogItemClickAction(
    private val screenState: ScreenStateStore,
    private val route: AppRoute,
    private val item: CatalogItemEntity,
    private val categories: List<CategoryEntity>,
    private val adultAccessManager: AdultAccessManager,
    private val onItemClick: (CatalogItemEntity) -> Unit,
    private val pendingAdultItemState: MutableState<CatalogItemEntity?>
) : () -> Unit {
    override fun invoke() {
        screenState.selectedItem[route] = item.key
        screenState.focusedItem[route] = item.key
        // An item whose categoryId matches no category is checked with an empty category name.
        val categoryName = categories.firstOrNull { category -> category.id == item.categoryId }?.name.orEmpty()
        // Adult items wait for an unlock before they are opened
        if (AdultContentPolicy.isAdult(item, categoryName) && !adultAccessManager.isUnlocked) {
            pendingAdultItemState.value = item
        } else {
            onItemClick(item)
        }
    }
}
