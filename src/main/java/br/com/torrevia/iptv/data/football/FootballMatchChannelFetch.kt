/*
 * Requests the channel response for one fixture id, sending bearer() and nowMs() along with it.
 */
package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballMatchChannelResponse

suspend fun FootballRepository.matchChannelResponse(fixtureId: String): FootballMatchChannelResponse =
    fastApi.footballMatchChannel(bearer(), fixtureId, nowMs())
