package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * A device that can be paid for; expiresAt is ignored for lifetime slots.
 */
data class DevicePaymentSlotDto(
    val id: Int = 0,
    val name: String = "",
    @Json(name = "is_lifetime") val isLifetime: Boolean = false,
    @Json(name = "expires_at") val expiresAt: String = "",
)
