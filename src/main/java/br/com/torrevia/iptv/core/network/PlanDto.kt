package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * A plan on sale. Missing keys leave id 0, price 0.0 and isLifetime false.
 */
data class PlanDto(
    val id: Int = 0,
    val name: String = "",
    val price: Double = 0.0,
    @Json(name = "price_display") val priceDisplay: String = "",
    @Json(name = "duration_days") val durationDays: Int = 0,
    @Json(name = "is_lifetime") val isLifetime: Boolean = false,
)
