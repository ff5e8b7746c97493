package br.com.torrevia.iptv.feature.live

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import kotlinx.coroutines.delay

internal suspend fun selectChannelAfterDelay(
    pair: Pair<String, CatalogItemEntity>,
    selectedCategoryState: MutableState<String?>,
    selectedChannelState: MutableState<CatalogItemEntity?>,
) {
    val (categoryAtFocus, channel) = pair
    // The category is read again only after the 120 ms wait, so a change made during it cancels
    // the selection.
    delay(120)
    // Só aplica a seleção se a categoria não mudou durante a espera
    if (categoryAtFocus == selectedCategoryState.value) selectedChannelState.value = channel
}
