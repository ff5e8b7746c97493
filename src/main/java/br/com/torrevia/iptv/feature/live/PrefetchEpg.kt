/*
 * Loads the program schedule for a focused live channel. It first copies the catalog's cached
 * current program into epgListCache. It stops early if the stored schedule still has a program
 * that has not ended. Otherwise it waits 1050 ms, fetches four schedule entries and stores them.
 * Finally it records the entry airing at call time as the current program.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import kotlinx.coroutines.delay

internal suspend fun prefetchEpg(
    key: String?,
    catalog: CatalogRepository,
    epgScheduleMap: SnapshotStateMap<String, List<EpgNow>>,
    channelsState: MutableState<List<CatalogItemEntity>>,
    epgListCache: MutableMap<String, EpgNow>,
    provisioning: IptvProvisioning,
) {
    if (key.isNullOrBlank()) return
    // A key that is no longer in the loaded channel list ends the call without touching either
    // map.
    val channel = channelsState.value.firstOrNull { it.key == key } ?: return
    catalog.cachedCurrentEpg(channel)?.let { epgListCache[key] = it }
    val existingSchedule = epgScheduleMap[key].orEmpty()
    val nowMs = System.currentTimeMillis()
    // Re-buscamos o schedule se o cache não tem um programa que ainda não terminou
    if (existingSchedule.isNotEmpty() && existingSchedule.any { item -> item.endMs > nowMs }) return

    // Aguarda o foco estabilizar antes de buscar a grade
    delay(1050)
    // A failed fetch stores an empty list, so the next focus on this channel fetches again.
    val schedule = runCatching { catalog.scheduleEpg(provisioning, channel, 4) }.getOrDefault(emptyList())
    epgScheduleMap[key] = schedule
    // nowMs is taken before the delay, so "current" means airing at the moment of focus.
    schedule.firstOrNull { item -> item.startMs <= nowMs && item.endMs > nowMs }?.let { epgListCache[key] = it }
}
