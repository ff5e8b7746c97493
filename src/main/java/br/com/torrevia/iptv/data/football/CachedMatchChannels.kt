/*
 * Builds a match's channel options by keeping the first channel per id and dropping those
 * resolveServerChannel maps to null.
 */
package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballMatchDto

internal suspend fun FootballRepository.cachedMatchChannels(
    match: FootballMatchDto,
): List<FootballChannelOption> {
    return match.channels
        .distinctBy { it.id }
        .mapNotNull { channel ->
            resolveServerChannel(channel)
        }
}
