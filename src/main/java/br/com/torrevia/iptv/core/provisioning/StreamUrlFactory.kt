/*
 * Turns a catalog row or a series episode into a playable address. forItem and forEpisode pick the
 * path segment and a default extension, and build joins them with the provisioning's server and
 * credentials.
 */
package br.com.torrevia.iptv.core.provisioning

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning

/**
 * Builds Xtream stream URLs: `server/live|movie|series/user/pass/id.ext`. Returns "" when the
 * provisioning is not ready or the item has no stream, and callers skip playback then.
 */
object StreamUrlFactory {
    /**
     * Types other than live and movie give an empty address, so series rows get nothing here and
     * their episodes go through forEpisode.
     */
    fun forItem(provisioning: IptvProvisioning, item: CatalogItemEntity): String = when (item.type) {
        "live" -> build(provisioning, "live", item.id, item.containerExt.ifBlank { "ts" })
        "movie" -> build(provisioning, "movie", item.id, item.containerExt.ifBlank { "mp4" })
        else -> ""
    }

    fun forEpisode(provisioning: IptvProvisioning, episode: SeriesEpisodeEntity): String =
        build(provisioning, "series", episode.id, episode.containerExt.ifBlank { "mp4" })

    private fun build(provisioning: IptvProvisioning, kind: String, id: String, extension: String): String {
        // A provisioning that is not ready, or a blank id, gives "" before any text is joined.
        if (!provisioning.isXtreamReady || id.isBlank()) return ""
        val server = provisioning.server.trim().trimEnd('/')
        return "$server/$kind/${provisioning.username}/${provisioning.password}/${id.trim()}.${extension.trim().trimStart('.')}"
    }
}
