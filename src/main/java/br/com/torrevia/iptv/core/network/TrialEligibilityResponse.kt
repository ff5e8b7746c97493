package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * An absent trial_policy keeps the default policy, so trialPolicy is never null.
 */
data class TrialEligibilityResponse(
    val ok: Boolean = false,
    val eligible: Boolean = false,
    @Json(name = "trial_policy") val trialPolicy: TrialPolicyDto = TrialPolicyDto(),
    val message: String = "",
)
