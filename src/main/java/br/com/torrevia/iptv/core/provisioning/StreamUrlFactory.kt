package br.com.torrevia.iptv.core.provisioning

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning

/**
 * Builds Xtream stream URLs: `server/live|movie|series/user/pass/id.ext`. Returns "" when the
 * provisioning is not ready or the item has no stream, and callers skip playback then.
 */
object StreamUrlFactory {
    fun forItem(p: IptvProvisioning, item: CatalogItemEntity): String = when (item.type) {
        "live" -> build(p, "live", item.id, item.containerExt.ifBlank { "ts" })
        "movie" -> build(p, "movie", item.id, item.containerExt.ifBlank { "mp4" })
        else -> ""
    }

    fun forEpisode(p: IptvProvisioning, ep: SeriesEpisodeEntity): String =
        build(p, "series", ep.id, ep.containerExt.ifBlank { "mp4" })

    private fun build(p: IptvProvisioning, kind: String, id: String, extension: String): String {
        if (!p.isXtreamReady || id.isBlank()) return ""
        val server = p.server.trim().trimEnd('/')
        return "$server/$kind/${p.username}/${p.password}/${id.trim()}.${extension.trim().trimStart('.')}"
    }
}
