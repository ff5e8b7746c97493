/*
 * Builds a FootballHomeUi from today's and tomorrow's results, loaded concurrently. Only days
 * whose Result succeeded and whose ok flag is set become FootballDayUi entries, sorted by date.
 * generatedAt is the latest among them, and stale is always false.
 */
package br.com.torrevia.iptv.data.football

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun FootballRepository.legacyHome(auth: String): FootballHomeUi = coroutineScope {
    // Both jobs start before either is awaited, so the two requests run in parallel.
    val todayJob = async { FootballRepositoryLegacyHomeTodayJob(this@legacyHome, auth)() }
    val tomorrowJob = async { FootballRepositoryLegacyHomeTomorrowJob(this@legacyHome, auth)() }

    // getOrNull turns a failed day into null, so one failure doesn't discard the other day.
    val today = todayJob.await().getOrNull()
    val tomorrow = tomorrowJob.await().getOrNull()

    val valid = listOfNotNull(today?.takeIf { it.ok }, tomorrow?.takeIf { it.ok })
    // Fails only when neither day could be loaded, preferring the server's own message.
    if (valid.isEmpty()) {
        error(today?.message?.takeIf { it.isNotBlank() } ?: tomorrow?.message?.takeIf { it.isNotBlank() } ?: "NÃ£o foi possÃ­vel consultar o Futebol.")
    }

    FootballHomeUi(
        days = listOfNotNull(
            today?.takeIf { it.ok }?.let { FootballDayUi(it.date, mapMatches(it.matches, resolveChannels = true)) },
            tomorrow?.takeIf { it.ok }?.let { FootballDayUi(it.date, mapMatches(it.matches, resolveChannels = true)) },
        ).sortedBy { it.date },
        generatedAt = valid.maxOfOrNull { it.generatedAt }.orEmpty(),
        stale = false,
    )
}
