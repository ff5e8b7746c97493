// Part of the stand-in for the app's backend (api/football/*.php) and IPTV provider, which can't be
// had here: competitions, matches of today and tomorrow (kick-offs relative to the server's start),
// schedules, standings, match details and the live channels that show each match.
package br.com.torrevia.stubs

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

internal class Football(private val server: StandInServer, private val backend: Backend) {
    private val data = server.data.football
    private val live = server.data.live.maps("channels")
    private val startedAt: ZonedDateTime = ZonedDateTime.now(SAO_PAULO)
    private val images = ConcurrentHashMap<String, ByteArray>()

    fun handle(call: Call, name: String): Reply {
        if (name.startsWith("assets/") && name.endsWith(".png")) {
            val bytes = images.getOrPut(name) { Media.placeholderPng(name, 64, 64) }
            return Reply(200, "image/png", bytes)
        }
        backend.licensed(call)
        val now = System.currentTimeMillis()
        val today = LocalDate.now(SAO_PAULO)
        return server.json(
            when (name) {
                "bootstrap.php" -> linkedMapOf(
                    "ok" to true,
                    "message" to "",
                    "stale" to false,
                    "generated_at" to nowIso(),
                    "competitions" to competitions(),
                    "days" to listOf(today, today.plusDays(1)).map { date ->
                        val matches = matchesOn(date, now)
                        linkedMapOf("date" to date.toString(), "available" to matches.isNotEmpty(), "matches" to matches)
                    },
                )
                "today.php", "tomorrow.php" -> {
                    val date = if (name == "today.php") today else today.plusDays(1)
                    linkedMapOf(
                        "ok" to true, "date" to date.toString(), "timezone" to "America/Sao_Paulo",
                        "generated_at" to nowIso(), "version" to "1", "matches" to matchesOn(date, now), "message" to "",
                    )
                }
                "date.php" -> {
                    val date = runCatching { LocalDate.parse(call.param("date")) }.getOrNull()
                        ?: throw Refusal(422, "Data inválida (use AAAA-MM-DD).")
                    linkedMapOf("ok" to true, "date" to date.toString(), "generated_at" to nowIso(), "matches" to matchesOn(date, now), "message" to "")
                }
                "calendar.php" -> {
                    val id = call.param("competition_id").toIntOrNull() ?: 0
                    competition(id) ?: throw Refusal(404, "Competição não encontrada.")
                    calendar(id, month(call.param("month")), now)
                }
                "schedule.php" -> calendar(0, month(call.param("month")), now)
                "standings.php" -> standings(call.param("competition_id").toIntOrNull() ?: 0, now)
                "competitions.php" -> mapOf("ok" to true, "message" to "", "competitions" to competitions())
                "snapshot.php" -> {
                    val current = YearMonth.from(today)
                    val months = (-1L..1L).map { current.plusMonths(it) }
                    linkedMapOf(
                        "ok" to true,
                        "message" to "",
                        "generated_at" to nowIso(),
                        "competitions" to competitions(),
                        "schedule" to calendar(0, current, now),
                        "schedules" to months.associate { it.toString() to calendar(0, it, now) },
                        "calendars" to data.maps("competitions").associate {
                            "${it.long("id")}|$current" to calendar(it.int("id"), current, now)
                        },
                        "standings" to data.maps("competitions").associate { it.str("id") to standings(it.int("id"), now) },
                    )
                }
                "detail.php" -> detail(call.param("match_id"), call.param("section").ifBlank { "details" }, now)
                "match_channel.php" -> {
                    val match = data.maps("matches").firstOrNull { it.str("id") == call.param("match_id") }
                        ?: throw Refusal(404, "Partida não encontrada.")
                    val channels = channels(match)
                    linkedMapOf("ok" to true, "message" to "", "channel_configured" to channels.isNotEmpty(), "channels" to channels)
                }
                else -> throw Refusal(404, "Endpoint desconhecido: $name")
            },
        )
    }

    private fun month(raw: String): YearMonth =
        runCatching { YearMonth.parse(raw) }.getOrNull() ?: throw Refusal(422, "Mês inválido (use AAAA-MM).")

    private fun competition(id: Int): Map<String, Any?>? = data.maps("competitions").firstOrNull { it.int("id") == id }

    private fun competitions(): List<Map<String, Any?>> = data.maps("competitions").map {
        linkedMapOf(
            "id" to it.long("id"), "name" to it.str("name"), "label" to it.str("label"), "country" to it.str("country"),
            "country_name" to it.str("country"), "logo" to it.str("logo"), "flagship" to it.bool("flagship"),
            "priority" to it.long("priority"), "tier" to it.long("tier"),
        )
    }

    /**
     * The kick-off of a match: `day` days after the server's start date, at `kickoff` "HH:mm" or
     * "now±minutes" (from the server's start, kept inside that day).
     */
    private fun kickoff(match: Map<String, Any?>): ZonedDateTime {
        val startDate = startedAt.toLocalDate()
        val candidate = fromStart(match)
        val time = if (candidate != null) {
            when {
                candidate.toLocalDate().isAfter(startDate) -> LocalTime.of(23, 55)
                candidate.toLocalDate().isBefore(startDate) -> LocalTime.MIDNIGHT
                else -> candidate.toLocalTime().truncatedTo(ChronoUnit.MINUTES).let { it.withMinute(it.minute - it.minute % 5) }
            }
        } else {
            LocalTime.parse(match.str("kickoff"))
        }
        return ZonedDateTime.of(startDate.plusDays(match.long("day")), time, SAO_PAULO)
    }

    /** The instant a "now±minutes" kick-off names, from the server's start; null for "HH:mm". */
    private fun fromStart(match: Map<String, Any?>): ZonedDateTime? = match.str("kickoff").takeIf { it.startsWith("now") }
        ?.let { startedAt.plusMinutes(it.removePrefix("now").toLongOrNull() ?: 0L) }

    private fun matchesOn(date: LocalDate, now: Long): List<Map<String, Any?>> =
        data.maps("matches").filter { kickoff(it).toLocalDate() == date }.sortedBy { kickoff(it) }.map { match(it, now) }

    private fun team(match: Map<String, Any?>, side: String): Map<String, Any?> {
        val team = match.obj(side).orEmpty()
        return linkedMapOf("name" to team.str("name"), "logo" to team.str("logo"), "source_id" to team.str("source_id"))
    }

    /**
     * Minutes since kick-off: negative before it; the match ends at 115. A "now±minutes" match
     * counts from that instant, also where its kick-off was kept inside the day.
     */
    private fun elapsed(match: Map<String, Any?>, now: Long): Long =
        (now - (fromStart(match) ?: kickoff(match)).toInstant().toEpochMilli()) / 60_000L

    private fun events(match: Map<String, Any?>, now: Long): List<Map<String, Any?>> {
        val minute = elapsed(match, now)
        // Match time runs 0-45 and, after a 20-minute break, 45-90 (plus added time).
        val played = if (minute <= 45) minute else (minute - 20).coerceAtLeast(45)
        return match.maps("events").filter { minute >= 0 && (minute >= 115 || it.long("minute") <= played) }
    }

    private fun match(match: Map<String, Any?>, now: Long): Map<String, Any?> {
        val kickoff = kickoff(match)
        val minute = elapsed(match, now)
        val competition = competition(match.int("competition_id")).orEmpty()
        val utc = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US).withZone(ZoneOffset.UTC)
        val (status, label, code) = when {
            minute < 0 -> Triple("scheduled", "Agendado", "NS")
            minute < 115 -> Triple("live", "Ao vivo", if (minute in 45..64) "HT" else if (minute < 45) "1H" else "2H")
            else -> Triple("finished", "Encerrado", "FT")
        }
        val (stage, stageId) = when (code) {
            "NS" -> "Not started" to 1
            "1H" -> "1st half" to 2
            "HT" -> "Half time" to 6
            "2H" -> "2nd half" to 7
            else -> "Finished" to 3
        }
        val goals = events(match, now).filter { it.str("type") == "Goal" }
        return linkedMapOf(
            "id" to match.str("id"),
            "date" to kickoff.toLocalDate().toString(),
            "time" to kickoff.toLocalTime().toString(),
            "timezone" to "America/Sao_Paulo",
            "datetime" to kickoff.format(ISO_SECONDS),
            "start_at" to kickoff.format(ISO_SECONDS),
            "start_at_utc" to kickoff.withZoneSameInstant(ZoneOffset.UTC).format(ISO_SECONDS),
            "status" to status,
            "status_label" to label,
            "status_code" to code,
            "is_live" to (status == "live"),
            "is_finished" to (status == "finished"),
            "source_status" to status,
            "source_stage" to stage,
            "source_stage_id" to stageId,
            "source_updated_at" to utc.format(Instant.ofEpochMilli(if (status == "live") now else kickoff.toInstant().toEpochMilli())),
            "league" to linkedMapOf(
                "id" to competition.long("id"), "name" to competition.str("name"), "logo" to competition.str("logo"),
                "country" to competition.str("country"), "round" to match.str("round"),
            ),
            "home" to team(match, "home"),
            "away" to team(match, "away"),
            "score" to if (minute < 0) null else linkedMapOf(
                "home" to goals.count { it.str("team") == "home" },
                "away" to goals.count { it.str("team") == "away" },
            ),
            "channels" to channels(match),
            "streaming_names" to emptyList<Any>(),
        )
    }

    /** The match's channels that exist among the live channels, named as there. */
    private fun channels(match: Map<String, Any?>): List<Map<String, Any?>> = match.maps("channels").mapNotNull { channel ->
        val row = live.firstOrNull { it.str("stream_id") == channel.str("stream_id") } ?: return@mapNotNull null
        linkedMapOf(
            "id" to row.str("stream_id"), "name" to row.str("name"), "broadcast" to channel.str("broadcast"),
            "score" to channel.long("score"), "country" to channel.str("country"),
        )
    }

    private fun calendar(competitionId: Int, month: YearMonth, now: Long): Map<String, Any?> {
        val matches = data.maps("matches")
            .filter { YearMonth.from(kickoff(it)) == month && (competitionId == 0 || it.int("competition_id") == competitionId) }
            .sortedBy { kickoff(it) }
            .map { match(it, now) }
        return linkedMapOf(
            "ok" to true,
            "message" to "",
            "competition_id" to competitionId,
            "competition_label" to if (competitionId == 0) "Todos os jogos" else competition(competitionId)?.str("label").orEmpty(),
            "month" to month.toString(),
            "matches" to matches,
            "generated_at" to nowIso(),
        )
    }

    private fun standings(competitionId: Int, now: Long): Map<String, Any?> {
        val competition = competition(competitionId) ?: throw Refusal(404, "Competição não encontrada.")
        val table = data.obj("standings")?.obj(competitionId.toString())
        val byId = data.maps("matches").associateBy { it.str("id") }
        return linkedMapOf(
            "ok" to true,
            "message" to if (table == null) "Classificação ainda não disponível." else "",
            "competition_id" to competitionId,
            "competition_label" to competition.str("label"),
            "season" to LocalDate.now(SAO_PAULO).year,
            "logo" to competition.str("logo"),
            "available" to (table != null),
            "groups" to table?.maps("groups").orEmpty().map { group ->
                linkedMapOf(
                    "name" to group.str("name"),
                    "rows" to group.maps("rows").map { row ->
                        row + mapOf(
                            "team" to (row.obj("team").orEmpty() + ("logo" to "")),
                            "goals_diff" to row.long("goals_for") - row.long("goals_against"),
                        )
                    },
                )
            },
            "knockout" to table?.maps("knockout").orEmpty().map { round ->
                linkedMapOf("stage" to round.str("stage"), "matches" to round.strings("match_ids").mapNotNull { byId[it] }.map { match(it, now) })
            },
            "current_stage" to table?.str("current_stage").orEmpty(),
            "format" to (table?.str("format")?.ifBlank { null } ?: "table"),
        )
    }

    private fun detail(id: String, section: String, now: Long): Map<String, Any?> {
        val match = data.maps("matches").firstOrNull { it.str("id") == id } ?: throw Refusal(404, "Partida não encontrada.")
        val minute = elapsed(match, now)
        fun side(row: Map<String, Any?>) = row + ("team" to team(match, row.str("team")))
        val lineups = if (minute >= -60) match.maps("lineups").map(::side) else emptyList()
        val statistics = if (minute >= 0) match.maps("statistics").map(::side) else emptyList()
        return linkedMapOf(
            "ok" to true,
            "message" to when {
                section == "lineups" && lineups.isEmpty() -> "Escalações ainda não divulgadas."
                section == "statistics" && statistics.isEmpty() -> "Estatísticas disponíveis após o início da partida."
                else -> ""
            },
            "competition_id" to match.long("competition_id"),
            "match" to match(match, now),
            "events" to if (section == "details") events(match, now).map(::side) else emptyList(),
            "lineups" to if (section == "lineups") lineups else emptyList(),
            "statistics" to if (section == "statistics") statistics else emptyList(),
        )
    }
}
