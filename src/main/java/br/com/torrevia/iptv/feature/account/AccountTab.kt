/*
 * Lists the four sections of the account screen; the enum is internal to this module.
 */
package br.com.torrevia.iptv.feature.account

internal enum class AccountTab {
    OVERVIEW,
    PLANS,
    REFERRALS,
    PRIVACY
}
