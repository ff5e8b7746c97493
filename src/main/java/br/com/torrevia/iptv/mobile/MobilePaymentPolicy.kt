/*
 * Renewed only when a paid-like status and a complete fulfillment both hold, ignoring case.
 */
package br.com.torrevia.iptv.mobile

object MobilePaymentPolicy {
    fun renewed(status: String, fulfillment: String): Boolean =
        status.lowercase() in setOf("approved", "paid", "received", "confirmed") && fulfillment.lowercase() == "complete"
}
