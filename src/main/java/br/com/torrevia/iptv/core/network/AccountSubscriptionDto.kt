/*
 * Describes one account subscription as JSON; @Json maps snake_case keys, and the other properties
 * keep their own names as keys.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * Every property has a default, with maxDevices defaulting to one; both dates stay as unparsed
 * strings.
 */
data class AccountSubscriptionDto(
    @Json(name = "plan_id") val planId: Int = 0,
    @Json(name = "plan_name") val planName: String = "",
    val description: String = "",
    val badge: String = "",
    val price: Double = 0.0,
    @Json(name = "price_display") val priceDisplay: String = "",
    @Json(name = "duration_days") val durationDays: Int = 0,
    @Json(name = "max_devices") val maxDevices: Int = 1,
    val status: String = "",
    @Json(name = "started_at") val startedAt: String = "",
    @Json(name = "expires_at") val expiresAt: String = "",
)
