/*
 * Fetches programme guide rows for a catalog channel on the IO dispatcher, trying four sources in
 * order and returning the first non-empty result: short EPG by stream id, simple data table by
 * stream id, short EPG by EPG channel id, then the current XMLTV entry. A source that throws just
 * falls through to the next.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.EpgEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun XtreamCatalogClient.fetchEpg(
    item: CatalogItemEntity,
    provisioning: IptvProvisioning,
): List<EpgEntity> = withContext(Dispatchers.IO) {
    // Rows are stored under the stream id, or under the EPG channel id when the id is blank; with
    // both blank there is nothing to key rows by.
    val owner = item.id.ifBlank { item.epgChannelId }
    if (owner.isBlank()) return@withContext emptyList()

    fetchOrNull {
        fetchAny(provisioning, "get_short_epg", "stream_id", item.id, mapOf("limit" to "4"), 6L)
    }?.let { root ->
        rowsFrom(owner, root).takeIf { it.isNotEmpty() }?.let { return@withContext it }
    }

    fetchOrNull {
        fetchAny(provisioning, "get_simple_data_table", "stream_id", item.id, timeoutSeconds = 6L)
    }?.let { root ->
        rowsFrom(owner, root).takeIf { it.isNotEmpty() }?.let { return@withContext it }
    }

    val xtreamChannelId = item.epgChannelId
    if (xtreamChannelId.isNotBlank()) {
        fetchOrNull {
            fetchAny(
                provisioning,
                "get_short_epg",
                "epg_channel_id",
                xtreamChannelId,
                mapOf("limit" to "4"),
                6L,
            )
        }?.let { root ->
            rowsFrom(owner, root).takeIf { it.isNotEmpty() }?.let { return@withContext it }
        }
    }

    val xmlId = item.epgChannelId
    if (xmlId.isBlank()) return@withContext emptyList()
    // XMLTV yields a single current programme, wrapped here as a one-row list.
    fetchOrNull { xmlTv.current(provisioning, xmlId) }
        ?.let { listOf(EpgEntity(owner, it.startMs, it.endMs, it.title, it.description)) }
        .orEmpty()
}

/**
 * Turns any failure except cancellation into null so the caller moves on to the next source;
 * rethrowing cancellation keeps withContext cancellable.
 */
private suspend inline fun <T> fetchOrNull(block: () -> T?): T? =
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        null
    }

private fun XtreamCatalogClient.rowsFrom(owner: String, root: Any?): List<EpgEntity> =
    epgListings(root).mapNotNull {
        val map = it as? Map<*, *> ?: return@mapNotNull null
        val start = parseEpgTime(
            map.firstString("start_timestamp", "start", "start_time"),
        )
        val end = parseEpgTime(
            map.firstString("stop_timestamp", "end_timestamp", "end", "stop", "stop_time"),
        )
        // Drops rows whose start parses to zero or below or whose end is not after start, so start
        // 1000 with end 1000 is rejected.
        if (start <= 0 || end <= start) return@mapNotNull null
        // Title and description may arrive Base64-encoded; a blank title falls back to "Programa".
        EpgEntity(
            streamId = owner,
            startMs = start,
            endMs = end,
            title = decodeMaybeBase64(
                map.firstString("title", "name"),
            ).ifBlank { "Programa" },
            description = decodeMaybeBase64(
                map.firstString("description", "desc"),
            ),
        )
    }
