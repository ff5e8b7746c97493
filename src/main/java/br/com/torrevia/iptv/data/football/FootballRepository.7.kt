package br.com.torrevia.iptv.data.football

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class FootballRepository {
    companion object

    @Volatile
    private var homeCache: TimedValue<FootballHomeUi>? = null
    internal val dayCache = ConcurrentHashMap<String, TimedValue<FootballDayUi>>()
    private val channelConfiguredCache = ConcurrentHashMap<String, TimedValue<Boolean>>()
    private val matchChannelTraceState = ConcurrentHashMap<String, String>()

    suspend fun matchChannels(fixtureId: String): Result<FootballChannelLinkUi> = withContext(Dispatchers.IO) {
        val started = nowMs()
        runCatching {
            // withTimeout throws TimeoutCancellationException, which runCatching catches, so a
            // slow API call becomes a failed Result rather than cancelling the caller.
            val response = withTimeout(2_500) { API.matchChannelResponse(fixtureId) }
            if (!response.ok) error(response.message.ifBlank { "N\u00c3\u00a3o foi poss\u00c3\u00advel consultar o canal da partida." })
            // The configured flag is cached before resolution, even when no channel resolves
            // afterwards.
            channelConfiguredCache[fixtureId] = TimedValue(response.channelConfigured, nowMs())
            // Example: ids " 7", "7" and "" become ["7"].
            val serverIds = response.channels.map { it.id.trim() }.filter { it.isNotBlank() }.distinct()
            // Só permitimos abrir um canal quando a API o configura para a partida e este
            // repositório consegue resolvê-lo no catálogo local.
            val channels = if (response.channelConfigured) {
                response.channels.distinctBy { it.id }.mapNotNull { resolveServerChannel(it) }
            } else {
                emptyList()
            }
            // Log de transição: só registra quando o resultado desta partida muda, mostrando se a
            // mudança chegou ao repositório e se o canal foi resolvido.
            val traceSignature = "OK|${response.channelConfigured}|${serverIds.joinToString(",")}|${channels.map { it.channel.id }.joinToString(",")}"
            // put returns the previous signature, so the first call for a fixture always logs, and
            // later calls log only when the signature differs.
            if (matchChannelTraceState.put(fixtureId, traceSignature) != traceSignature) {
                val elapsed = nowMs() - started
                Log.i(
                    "TorreViaFootballLink",
                    "MATCH_CHANNEL_CHANGE match=$fixtureId ms=$elapsed configured=${response.channelConfigured} serverIds=$serverIds resolvedIds=${channels.map { it.channel.id }}"
                )
            }
            FootballChannelLinkUi(
                channelConfigured = response.channelConfigured,
                channels = channels,
                serverChannelIds = serverIds,
            )
        }.onFailure { error ->
            val traceSignature = "FAIL|${error.javaClass.simpleName}|${error.message.orEmpty()}"
            // Success and failure signatures share one map per fixture, so switching between them
            // logs again.
            if (matchChannelTraceState.put(fixtureId, traceSignature) != traceSignature) {
                Log.e(
                    "TorreViaFootballLink",
                    "MATCH_CHANNEL_FAIL match=$fixtureId ms=${nowMs() - started} ${error.javaClass.simpleName}: ${error.message}",
                    error,
                )
            }
        }
    }

    fun removeMatchFromHomeCache(matchId: String): FootballHomeUi? {
        ensureOwner()
        if (matchId.isBlank()) return cachedHome()
        // Suppression is recorded even when homeCache is null, so later filterSuppressedHome calls
        // also hide this match.
        suppressNoChannelMatch(matchId)
        val cached = homeCache ?: return null
        var changed = false
        val days = cached.value.days.map { day ->
            val matches = day.matches.filterNot { it.match.id == matchId }
            if (matches.size != day.matches.size) changed = true
            if (matches === day.matches) day else day.copy(matches = matches)
        }
        val filteredValue = filterSuppressedHome(cached.value.copy(days = days))
        // When nothing was removed, the cache and persisted copy are left untouched.
        if (!changed) return filterSuppressedHome(FootballHomePolicy.current(cached.value))

        // Keeps the original savedAtMs so a removal does not extend the cache's age.
        homeCache = TimedValue(filteredValue, cached.savedAtMs)
        persistHome(filteredValue, cached.savedAtMs)
        filteredValue.days.forEach { day ->
            dayCache[day.date]?.let { old -> dayCache[day.date] = TimedValue(day, old.savedAtMs) }
        }
        return filterSuppressedHome(FootballHomePolicy.current(filteredValue))
    }
}
