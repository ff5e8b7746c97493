package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballChannelDto
import br.com.torrevia.iptv.core.network.FootballCompetitionDto
import br.com.torrevia.iptv.core.network.FootballMatchDto
import br.com.torrevia.iptv.core.network.FootballSnapshotResponse
import br.com.torrevia.iptv.core.network.FootballTeamDto
import br.com.torrevia.iptv.core.performance.IsoTimestamp
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

class FootballRepository(
    private val catalog: CatalogRepository,
) {
    companion object

    internal data class TimedValue<T>(val value: T, val savedAtMs: Long)

    @Volatile
    private var snapshotCache: TimedValue<FootballSnapshotResponse>? = null
    @Volatile
    private var competitionsCache: TimedValue<List<FootballCompetitionDto>>? = null
    @Volatile
    private var homeCache: TimedValue<FootballHomeUi>? = null
    private val dayCache = ConcurrentHashMap<String, TimedValue<FootballDayUi>>()
    private val calendarCache = ConcurrentHashMap<String, TimedValue<FootballCalendarUi>>()
    private val scheduleCache = ConcurrentHashMap<String, TimedValue<FootballCalendarUi>>()
    private val standingsCache = ConcurrentHashMap<Int, TimedValue<FootballStandingsUi>>()
    private val detailCache = ConcurrentHashMap<String, TimedValue<FootballMatchDetailUi>>()
    private val channelConfiguredCache = ConcurrentHashMap<String, TimedValue<Boolean>>()
    private val matchChannelTraceState = ConcurrentHashMap<String, String>()
    fun invalidateChannelCache() {
        channelConfiguredCache.clear()
        matchChannelTraceState.clear()
    }

    fun invalidateFootballCache() {
        snapshotCache = null
        competitionsCache = null
        homeCache = null
        dayCache.clear()
        calendarCache.clear()
        scheduleCache.clear()
        standingsCache.clear()
        detailCache.clear()
        channelConfiguredCache.clear()
        matchChannelTraceState.clear()
    }

    private suspend fun mapMatches(
        matches: List<FootballMatchDto>,
        resolveChannels: Boolean = true,
    ): List<FootballMatchUi> = matches
        .filter { it.id.isNotBlank() }
        .distinctBy { it.id }
        .filterNot { isSecondaryMatch(it) }
        .sortedWith(compareBy<FootballMatchDto> { kickoffMillis(it) }.thenBy { it.id })
        .map { match ->
            FootballMatchUi(
                match = localizeMatch(match),
                channels = if (resolveChannels) cachedMatchChannels(match) else emptyList(),
                aliases = emptyList(),
            )
        }

    private fun footballAssetUrl(rawUrl: String, sourceId: String = ""): String {
        val raw = rawUrl.trim()
        val base = "https://football-app.example/".trimEnd(*charArrayOf()) + "/"
        return when {
            raw.startsWith("https://", ignoreCase = true) ||
                raw.startsWith("http://", ignoreCase = true) -> raw

            raw.startsWith("//") -> "https:$raw"
            raw.startsWith("/") -> base + raw.removePrefix("/")
            raw.isNotBlank() -> base + raw
            sourceId.isNotBlank() -> base + "api/football/assets/teams/" + URLEncoder.encode(sourceId, "UTF-8") + ".png"
            else -> base + "api/football/assets/teams/fallback.png"
        }
    }

    private fun localizeTeam(team: FootballTeamDto): FootballTeamDto =
        team.copy(
            name = FootballPtBr.teamName(team.name),
            logo = footballAssetUrl(team.logo, team.sourceId),
        )

    private fun localizeMatch(match: FootballMatchDto): FootballMatchDto =
        match.copy(
            league = match.league.copy(
                logo = match.league.logo.let { logo ->
                    when {
                        logo.startsWith("https://", ignoreCase = true) ||
                            logo.startsWith("http://", ignoreCase = true) -> logo

                        logo.startsWith("//") -> "https:$logo"
                        logo.startsWith("/") -> "https://football-app.example/".trimEnd(*charArrayOf()) + logo
                        else -> logo
                    }
                },
                country = FootballPtBr.countryName(match.league.country),
            ),
            home = localizeTeam(match.home),
            away = localizeTeam(match.away),
        )

    private suspend fun resolveServerChannel(serverChannel: FootballChannelDto): FootballChannelOption? {
        val serverId = serverChannel.id.trim()
        if (serverId.isBlank()) return null
        if (serverChannel.score < 75) return null
        if (serverChannel.country.isNotBlank() && !serverChannel.country.equals("", ignoreCase = true)) {
            return null
        }
        val item = catalog.findById("live", serverId) ?: return null
        return FootballChannelOption(
            item = item,
            label = serverChannel.broadcast.ifBlank { serverChannel.name },
            score = serverChannel.score.coerceIn(0, 100),
        )
    }

    private fun isSecondaryMatch(match: FootballMatchDto): Boolean {
        val text = listOf(match.league.name, match.home.name, match.away.name, match.league.round)
            .joinToString(" ")
            .lowercase()
            .replace(Regex(""), " ")
        val tokens = listOf(
            " women ", " feminino ", " feminina ", " femenil ",
            " youth ", " junior ", " juniors ", " reserve ", " reserves ", " reservas "
        )
        if (tokens.any { " $text ".contains(it) }) return true
        return Regex("(^|\\s)(u|sub|under)\\s?(15|16|17|18|19|20|21|22|23)(\\s|$)").containsMatchIn(text)
    }

    private fun kickoffMillis(match: FootballMatchDto): Long {
        val kickoff = match.datetime.ifBlank { match.startAt }
        if (kickoff.isBlank()) return Long.MAX_VALUE
        // IsoTimestamp.parse lança para ISO inválido.
        return runCatching { IsoTimestamp.parse(kickoff) }.getOrNull()?.takeIf { it > 0L } ?: Long.MAX_VALUE
    }

    private fun footballTodayIso(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
        }.format(Date())

    private fun footballCurrentMonthIso(): String =
        SimpleDateFormat("yyyy-MM", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
        }.format(Date())
}
