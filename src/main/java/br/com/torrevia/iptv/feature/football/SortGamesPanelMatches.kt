/*
 * Builds the games panel list for one date from the home data, keeping unfinished, unexpired
 * matches that have channels, ordered by kickoff.
 */
package br.com.torrevia.iptv.feature.football

import androidx.compose.runtime.ProduceStateScope
import br.com.torrevia.iptv.data.football.FootballHomeUi
import br.com.torrevia.iptv.data.football.FootballMatchUi

internal fun ProduceStateScope<List<FootballMatchUi>>.sortGamesPanelMatches(
    home: FootballHomeUi?,
    selectedDate: String
) {
    // A null home or no days gives an empty list, so value becomes empty.
    val dayMatches = home
        ?.days
        .orEmpty()
        .flatMap { day -> day.matches }
    // distinctBy keeps the first match seen per id; with kickoffs 0 and 1700, 1700 sorts first and
    // 0 goes last, and ties fall to time then id.
    value = dayMatches
        .distinctBy { it.match.id }
        .filter { it.channels.isNotEmpty() }
        .filter { it.match.date == selectedDate }
        .filter { !isFinished(it.match.status, it.match.statusCode) && it.match.status != "expired" }
        .sortedWith(
                // Matches without a known kickoff go last.
                compareBy<FootballMatchUi> { matchKickoff(it.match).takeIf { kickoff -> kickoff > 0 } ?: Long.MAX_VALUE }
                    .thenBy { it.match.time }
                    .thenBy { it.match.id }
        )
}
