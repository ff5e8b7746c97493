/*
 * Fetches a match's lineups by asking the repository's detail call for its "lineups" section.
 */
package br.com.torrevia.iptv.feature.football

import br.com.torrevia.iptv.data.football.FootballMatchDetailUi
import br.com.torrevia.iptv.data.football.FootballRepository

internal suspend fun fetchLineups(repository: FootballRepository, matchId: String): Result<FootballMatchDetailUi> =
    repository.detail(matchId, "lineups")
