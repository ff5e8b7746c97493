/*
 * Handles a click on a catalog item: the item is recorded as both selected and focused for the
 * current route, then it is either opened or held back behind the adult-content lock.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.runtime.MutableState

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.performance.ScreenStateStore

internal class CatalogItemClickAction(
    private val screenState: ScreenStateStore,
    private val route: AppRoute,
    private val item: CatalogItemEntity,
    private val categories: List<CategoryEntity>,
    private val adultAccessManager: AdultAccessManager,
    private val onItemClick: (CatalogItemEntity) -> Unit,
    private val pendingAdultItem: MutableState<CatalogItemEntity?>
) : () -> Unit {
    override operator fun invoke() {
        screenState.selectedItem[route] = item.key
        screenState.focusedItem[route] = item.key
        // A missing category yields an empty name instead of null, so the policy check is then
        // given an empty string.
        val itemCategoryName = categories.find { it.id == item.categoryId }?.name.orEmpty()
        if (AdultContentPolicy.isAdult(item, itemCategoryName) && !adultAccessManager.isUnlocked()) {
            // Storing the item here instead of calling onItemClick leaves it pending, so the click
            // does not open it.
            pendingAdultItem.value = item
        } else {
            onItemClick(item)
        }
    }
}
