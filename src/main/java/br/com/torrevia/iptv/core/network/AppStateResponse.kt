package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * state may be null, e.g. while known_hash still matches; ok and changed read as false when
 * absent.
 */
data class AppStateResponse(
    val ok: Boolean = false,
    val active: Boolean = false,
    val reason: String = "",
    val message: String = "",
    val changed: Boolean = false,
    @Json(name = "state_hash") val stateHash: String = "",
    val state: AppStateDto? = null,
    @Json(name = "server_time") val serverTime: String = "",
)
