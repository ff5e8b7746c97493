/*
 * Describes the JSON login reply, mapping snake_case keys to properties through Moshi @Json.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * Only token and state are nullable, and both default to null; strings default to empty, flags to
 * false, devices to an empty list and maxDevices to one.
 */
data class AppLoginResponse(
    @Json(name = "server_time") val serverTime: String = "",
    val ok: Boolean = false,
    val active: Boolean = false,
    val reason: String = "",
    val message: String = "",
    val token: String? = null,
    @Json(name = "state_hash") val stateHash: String = "",
    val state: AppStateDto? = null,
    @Json(name = "device_challenge") val deviceChallenge: String = "",
    @Json(name = "max_devices") val maxDevices: Int = 1,
    val devices: List<LinkedDeviceDto> = emptyList(),
    @Json(name = "incoming_device_label") val incomingDeviceLabel: String = "",
)
