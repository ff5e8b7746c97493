/*
 * Wraps a progress-list flow so that each collection sends the source through a new
 * ContinueWatchingCollector, giving one filtered, capped list per source list. No work starts
 * until collect is called.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.WatchProgressEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ContinueWatchingFlow(
    private val source: Flow<List<WatchProgressEntity>>,
    private val repository: CatalogRepository,
    private val safeLimit: Int,
) : Flow<ArrayList<WatchProgressEntity>> {
    override suspend fun collect(collector: FlowCollector<ArrayList<WatchProgressEntity>>) {
        source.collect(ContinueWatchingCollector(collector, repository, safeLimit))
    }
}
