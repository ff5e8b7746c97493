/*
 * Fetches tomorrow's football feed with the given auth and returns any thrown exception,
 * cancellation included, as a failed Result.
 */
package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballFeedResponse

class FootballRepositoryLegacyHomeTomorrowJob(
    private val repository: FootballRepository,
    private val auth: String
) {
    suspend operator fun invoke(): Result<FootballFeedResponse> =
        runCatching { repository.api.footballTomorrow(auth) }
}
