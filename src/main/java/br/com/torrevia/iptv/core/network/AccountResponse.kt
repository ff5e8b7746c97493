/*
 * Models an account reply read with Moshi, where @Json names map snake_case keys such as days_left
 * onto Kotlin properties. Every property has a default, so AccountResponse() alone builds an
 * inactive account with ok and licenseActive false.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * billingScope defaults to "accesses". daysLeft stays null when not set, which is distinct from
 * zero days. Devices, billing and referrals each start as their own default object.
 */
data class AccountResponse(
    @Json(name = "is_lifetime")
    val isLifetime: Boolean = false,
    val ok: Boolean = false,
    @Json(name = "billing_scope")
    val billingScope: String = "accesses",
    @Json(name = "customer_name")
    val customerName: String = "",
    val username: String = "",
    @Json(name = "license_active")
    val licenseActive: Boolean = false,
    @Json(name = "license_status")
    val licenseStatus: String = "",
    @Json(name = "expires_at")
    val expiresAt: String = "",
    @Json(name = "expires_at_display")
    val expiresAtDisplay: String = "",
    @Json(name = "days_left")
    val daysLeft: Int? = null,
    val accesses: List<AccountAccessDto> = emptyList(),
    val subscription: AccountSubscriptionDto? = null,
    val devices: AccountDevicesDto = AccountDevicesDto(),
    val billing: AccountBillingDto = AccountBillingDto(),
    val referrals: ReferralSummaryDto = ReferralSummaryDto(),
    val message: String = "",
)
