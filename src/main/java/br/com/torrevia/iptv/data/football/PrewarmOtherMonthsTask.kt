/*
 * Refetches one month's schedule with forceRefresh set and passes the repository's Result back
 * unchanged.
 */
package br.com.torrevia.iptv.data.football

import kotlin.Result

internal class PrewarmOtherMonthsTask(
    private val repository: FootballRepository,
    private val month: String,
) {
    suspend fun run(): Result<FootballCalendarUi> {
        return repository.schedule(month, forceRefresh = true)
    }
}
