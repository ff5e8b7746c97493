package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * version stays null when no update is offered.
 */
data class AppUpdateResponse(
    val ok: Boolean = false,
    val message: String = "",
    @Json(name = "update_available") val updateAvailable: Boolean = false,
    val version: AppUpdateVersionDto? = null,
)
