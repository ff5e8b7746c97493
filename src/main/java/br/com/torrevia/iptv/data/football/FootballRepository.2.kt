package br.com.torrevia.iptv.data.football

import android.util.Log
import br.com.torrevia.iptv.core.network.FootballChannelDto
import br.com.torrevia.iptv.core.network.TorreViaApi
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.withTimeout

class FootballRepository(
    private val api: TorreViaApi,
    private val fastApi: TorreViaApi,
) {
    private val channelConfiguredCache = ConcurrentHashMap<String, TimedValue<Boolean>>()
    private val suppressedNoChannelMatches: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // Reconsulta no servidor as partidas suprimidas por falta de canal. As que voltaram
    // a ter canais configurados (e com ao menos uma opção resolvida) deixam de ser
    // suprimidas e recebem na home os canais do servidor e as opções resolvidas.
    private suspend fun reconcileSuppressedMatches(state: FootballHomeUi): FootballHomeUi {
        if (suppressedNoChannelMatches.isEmpty()) return state
        // Distinct ids mean a match listed on several days is queried once.
        val matchIds = state.days
            .flatMap { it.matches }
            .map { it.match.id }
            .filter { it.isNotBlank() && it in suppressedNoChannelMatches }
            .distinct()
        if (matchIds.isEmpty()) return state
        // Without a token nothing is queried and the state comes back unchanged.
        val token = runCatching { bearer() }.getOrNull() ?: return state
        val restored = LinkedHashMap<String, Pair<List<FootballChannelDto>, List<FootballChannelOption>>>()
        for (id in matchIds) {
            val serverStatus = runCatching {
                // Each match gets its own 2.5 s limit. A timeout or error yields null, so that
                // match is skipped and stays suppressed.
                withTimeout(2500L) {
                    fastApi.footballMatchChannel(token, id, nowMs())
                }
            }.getOrNull()
            if (serverStatus == null || !serverStatus.ok) continue
            // Only ok responses are cached, including those reporting no channel configured.
            channelConfiguredCache[id] = TimedValue(serverStatus.channelConfigured, nowMs())
            if (!serverStatus.channelConfigured) continue
            val serverDtos = serverStatus.channels
                .filter { it.id.isNotBlank() }
                .distinctBy { it.id }
            val completeOptions = serverDtos.mapNotNull { resolveServerChannel(it) }
            // A match is restored only if at least one server channel id resolves to an option.
            // Otherwise it stays suppressed.
            if (serverDtos.isNotEmpty() && completeOptions.isNotEmpty()) {
                restored[id] = Pair(serverDtos, completeOptions)
                restoreSuppressedMatch(id)
                Log.i("TorreViaFootballLink", "HOME_RESTORE_READY match=$id serverIds=${serverDtos.map { it.id }} resolvedIds=${completeOptions.map { it.channel.id }}")
            }
        }
        if (restored.isEmpty()) return state
        return state.copy(
            days = state.days.map { day ->
                day.copy(matches = day.matches.map { home ->
                    val patch = restored[home.match.id] ?: return@map home
                    home.copy(
                        match = home.match.copy(
                            streamingNames = patch.first,
                            watchStreamingName = patch.first.firstOrNull(),
                        ),
                        channelOptions = patch.second,
                        streamingLinks = emptyList(),
                    )
                })
            }
        )
    }

    companion object
}
