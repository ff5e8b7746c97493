/*
 * Fetches a match's summary by asking the repository's detail call for its "details" section.
 */
package br.com.torrevia.iptv.feature.football

import br.com.torrevia.iptv.data.football.FootballMatchDetailUi
import br.com.torrevia.iptv.data.football.FootballRepository

internal suspend fun fetchSummary(repository: FootballRepository, matchId: String): Result<FootballMatchDetailUi> =
    repository.detail(matchId, "details")
