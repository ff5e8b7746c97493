package br.com.torrevia.iptv.feature.live

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay

/**
 * Prefetches EPG for the given guide rows (plus one neighbour on each side) after a short debounce,
 * skipping channels that already have an entry in [guideEpg].
 */
internal suspend fun prefetchGuideEpg(
    indexes: List<Int>,
    catalog: CatalogRepository,
    provisioning: IptvProvisioning,
    guideEpg: SnapshotStateMap<String, EpgNow>,
    channels: MutableState<List<CatalogItemEntity>>,
) {
    // With 20 channels and indexes [5, 7], rows 4..8 are considered after the 800 ms pause.
    if (indexes.isEmpty()) return
    delay(800L)
    val first = (indexes.minOrNull() ?: 0).coerceAtLeast(0)
    // An empty channel list gives lastIndex -1, so the sublist is empty and nothing is fetched.
    val last = (indexes.maxOrNull() ?: first).coerceAtMost(channels.value.lastIndex)
    val to = (last + 1).coerceAtMost(channels.value.lastIndex)
    val from = (first - 1).coerceAtLeast(0).coerceAtMost(to + 1)
    val batch =
        channels.value
            .subList(from, to + 1)
            .filter { guideEpg[it.key] == null }
    // Channels that came back with no EPG are never put in the map, so a later prefetch over the
    // same rows asks for them again.
    if (batch.isEmpty()) return
    val resolved = ConcurrentHashMap<String, EpgNow>()
    catalog.prefetchEpg(provisioning, batch, batch.size) { key, now ->
        if (now != null) resolved[key] = now
    }
    // One batched map write instead of one write per result.
    if (resolved.isNotEmpty()) {
        guideEpg.putAll(resolved)
    }
}
