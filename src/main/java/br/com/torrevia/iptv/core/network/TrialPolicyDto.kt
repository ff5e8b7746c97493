package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * A policy without duration_hours means the 72-hour trial.
 */
data class TrialPolicyDto(
    @Json(name = "duration_hours") val durationHours: Int = 72,
)
