package br.com.torrevia.iptv.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * One programme of a channel's guide. streamId (column channelId) is the channel's stream id, or its
 * EPG channel id when the stream id is blank; times are epoch milliseconds.
 */
@Entity(
    tableName = "epg",
    primaryKeys = ["channelId", "startMs"],
    indices = [Index("channelId", "startMs", "endMs")],
)
data class EpgEntity(
    @ColumnInfo(name = "channelId") val streamId: String,
    val startMs: Long,
    val endMs: Long,
    val title: String,
    val description: String,
)
