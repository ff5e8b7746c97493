/*
 * Loads one match-detail section for a fixture, returning a cached copy while fresh() accepts it,
 * otherwise calling the API under a mutex per section. The result is localized, stored in the
 * repository's detailCache with a timestamp, and on failure the last cached value is returned
 * instead. The cache, mutexes and api all live on the shared repository.
 */
package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballEventDto
import br.com.torrevia.iptv.core.network.FootballLineupDto
import br.com.torrevia.iptv.core.network.FootballTeamStatisticsDto

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Reemite em cache válido, coalesce refreshes da mesma seção e guarda a última
// versão bem-sucedida para servir fallback se a API falhar.
internal class FootballRepositoryDetailLoader(
    private val section: String,
    private val fixtureId: String,
    private val forceRefresh: Boolean,
    private val repository: FootballRepository
) {
    suspend operator fun invoke(): Result<FootballMatchDetailUi> {
        // For example, " Lineups " becomes "lineups" and a blank section becomes "details", so
        // fixture 123 gives key "123|lineups".
        val normalizedSection = section.trim().lowercase(Locale.ROOT).ifBlank { "details" }
        val key = "$fixtureId|$normalizedSection"
        if (!forceRefresh) {
            repository.fresh(repository.detailCache[key], FootballRepository.DETAIL_TTL_MS)?.let { return Result.success(it) }
        }
        // Sections other than lineups and statistics share the summary mutex, so they refresh one
        // at a time.
        val mutex: Mutex = when (normalizedSection) {
            "lineups" -> repository.detailLineupsMutex
            "statistics" -> repository.detailStatisticsMutex
            else -> repository.detailSummaryMutex
        }
        return mutex.withLock {
            if (!forceRefresh) {
                // Checking again after taking the lock lets a waiter reuse data another caller
                // just fetched. With forceRefresh, every waiter calls the API.
                repository.fresh(repository.detailCache[key], FootballRepository.DETAIL_TTL_MS)?.let { return@withLock Result.success(it) }
            }
            // This is read before the call and may be stale. It is the only value used if the
            // fetch fails.
            val fallback = repository.detailCache[key]?.value
            runCatching {
                val detail = repository.api
                    .footballMatchDetail(repository.bearer(), fixtureId, normalizedSection)
                val match = detail.match
                    ?: error(detail.message.ifBlank { "Partida nÃ£o encontrada no Flashscore." })
                if (!detail.ok) error(detail.message.ifBlank { "NÃ£o foi possÃ­vel carregar a partida." })
                val localizedMatch = repository.mapMatches(listOf(match), false).first()
                FootballMatchDetailUi(
                    competitionId = detail.competitionId,
                    match = localizedMatch,
                    events = detail.events.map { it.copy(team = repository.localizeTeam(it.team)) },
                    lineups = detail.lineups.map { it.copy(team = repository.localizeTeam(it.team)) },
                    statistics = detail.statistics.map { it.copy(team = repository.localizeTeam(it.team)) },
                    message = detail.message
                )
            }.onSuccess {
                // Only successful results are cached, so a failure never replaces the fallback.
                repository.detailCache[key] = FootballRepository.TimedValue(it, repository.nowMs())
            }.recoverCatching { error ->
                if (error is CancellationException || fallback == null) throw error
                fallback
            }
        }
    }
}
