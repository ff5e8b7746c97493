package br.com.torrevia.iptv.core.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One guide programme; startMs and endMs are epoch ms.
 */
data class EpgNow(
    val title: String,
    val description: String,
    val startMs: Long,
    val endMs: Long,
) {
    /** Start time as "HH:mm" in the device's zone, or "" when the start is unknown. */
    val timeLabel: String
        get() = if (startMs <= 0L) "" else SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(startMs))
}
