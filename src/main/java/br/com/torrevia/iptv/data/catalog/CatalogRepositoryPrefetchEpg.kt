/*
 * Looks up the current EPG entry for the first maxChannels channels and hands each result, keyed
 * by channel key, to onResult. All fetches run as children of one coroutineScope, so the call
 * returns only after every fetch ends, and a failure in one cancels the rest.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun CatalogRepository.prefetchEpgChannels(
    channels: List<CatalogItemEntity>,
    maxChannels: Int,
    provisioning: IptvProvisioning,
    onResult: (String, EpgNow?) -> Unit,
): List<Unit> = coroutineScope {
    // Single permit: channels are fetched one at a time.
    val semaphore = Semaphore(1)
    channels.take(maxChannels).map { channel ->
        async {
            semaphore.withPermit {
                // Because onResult runs inside the permit, two callbacks never run at the same
                // time.
                onResult(
                    channel.key,
                    currentEpg(provisioning, channel),
                )
            }
        }
    }.awaitAll()
}
