/*
 * Picks the channel before or after a key; with 5 channels, index 0 and direction -1 give (-1 % 5
 * + 5) % 5 = 4, the last channel.
 */
package br.com.torrevia.iptv.mobile

import br.com.torrevia.iptv.core.database.CatalogItemEntity

object MobileLivePolicy {
    fun neighbor(channels: List<CatalogItemEntity>, key: String, direction: Int): CatalogItemEntity? {
        if (channels.isEmpty()) return null
        val index = channels.indexOfFirst { it.key == key }
        // A key that is not in the list restarts at the first channel.
        if (index < 0) return channels.first()
        // Wraps around in both directions.
        return channels[((index + direction) % channels.size + channels.size) % channels.size]
    }
}
