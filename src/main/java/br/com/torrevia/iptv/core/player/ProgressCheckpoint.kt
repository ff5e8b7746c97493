/*
 * Reconciles a new watch-progress record with the stored one for the same content: the newer
 * record wins, and a known duration is kept while completion is recomputed.
 */
package br.com.torrevia.iptv.core.player

import br.com.torrevia.iptv.core.database.WatchProgressEntity

object ProgressCheckpoint {
    fun merge(incoming: WatchProgressEntity, previous: WatchProgressEntity?): WatchProgressEntity {
        if (previous == null || previous.contentKey != incoming.contentKey) return incoming
        if (previous.updatedAt > incoming.updatedAt) return previous
        val duration = incoming.durationMs?.takeIf { it > 0L } ?: previous.durationMs
        val position = incoming.positionMs
        // E.g. 1,140,000 of 1,200,000 ms leaves 60 s, but it reaches 95%, so it counts as
        // completed.
        val completed = duration > 0L && (duration - position <= 45_000L || ((position * 100L) / duration) >= 95)
        return incoming.copy(durationMs = duration, completed = completed)
    }
}
