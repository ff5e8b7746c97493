/*
 * Saves each emitted pair into ScreenStateStore under the route, the first value as the scroll
 * index and the second as the scroll offset, with the latest emission overwriting earlier ones.
 */
package br.com.torrevia.iptv.ui.components

import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import kotlinx.coroutines.flow.FlowCollector

private class ScrollPositionSaver(
    private val screenState: ScreenStateStore,
    private val route: AppRoute
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val index = value.first
        val offset = value.second
        screenState.scrollIndex[route] = index
        screenState.scrollOffset[route] = offset
    }
}
