package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * One match of any football feed. datetime and start_at are ISO-8601; source_updated_at is
 * "yyyy-MM-dd HH:mm:ss" in UTC. Absent keys give empty values.
 */
data class FootballMatchDto(
    val id: String = "",
    val date: String = "",
    val time: String = "",
    val timezone: String = "",
    val datetime: String = "",
    @Json(name = "start_at") val startAt: String = "",
    @Json(name = "start_at_utc") val startAtUtc: String = "",
    val status: String = "",
    @Json(name = "status_label") val statusLabel: String = "",
    @Json(name = "status_code") val statusCode: String = "",
    @Json(name = "is_live") val isLive: Boolean = false,
    @Json(name = "is_finished") val isFinished: Boolean = false,
    @Json(name = "source_status") val sourceStatus: String = "",
    @Json(name = "source_stage") val sourceStage: String = "",
    @Json(name = "source_stage_id") val sourceStageId: Int = 0,
    @Json(name = "source_updated_at") val sourceUpdatedAt: String = "",
    val league: FootballLeagueDto = FootballLeagueDto(),
    val home: FootballTeamDto = FootballTeamDto(),
    val away: FootballTeamDto = FootballTeamDto(),
    val channels: List<FootballChannelDto> = emptyList(),
    @Json(name = "streaming_names") val streamingNames: List<FootballChannelDto> = emptyList(),
    @Json(name = "watch_streaming_name") val watchStreamingName: FootballChannelDto? = null,
)
