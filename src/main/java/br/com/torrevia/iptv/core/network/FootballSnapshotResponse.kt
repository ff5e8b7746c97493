package br.com.torrevia.iptv.core.network

/**
 * Everything the football screens start from. Maps are keyed by month or competition; absent
 * parts are empty, and schedule is an empty (not ok) calendar.
 */
data class FootballSnapshotResponse(
    val ok: Boolean = false,
    val message: String = "",
    val competitions: List<FootballCompetitionDto> = emptyList(),
    val schedule: FootballCalendarResponse = FootballCalendarResponse(),
    val schedules: Map<String, FootballCalendarResponse> = emptyMap(),
    val calendars: Map<String, FootballCalendarResponse> = emptyMap(),
    val standings: Map<String, FootballStandingsResponse> = emptyMap(),
)
