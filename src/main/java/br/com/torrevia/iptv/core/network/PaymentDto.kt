/*
 * Holds one payment record read from JSON, with @Json mapping its snake_case keys such as
 * payment_id and qr_code_base64 onto camelCase properties, and its line items carried as a
 * PaymentItemDto list.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * Every parameter has a default, so PaymentDto() gives empty strings, zeros and an empty item
 * list.
 */
data class PaymentDto(
    val items: List<PaymentItemDto> = emptyList(),
    @Json(name = "fulfillment_status") val fulfillmentStatus: String = "",
    @Json(name = "payment_id") val paymentId: Int = 0,
    val provider: String = "",
    @Json(name = "provider_payment_id") val providerPaymentId: String = "",
    val status: String = "",
    @Json(name = "status_detail") val statusDetail: String = "",
    val amount: Double = 0.0,
    @Json(name = "qr_code_base64") val qrCodeBase64: String = "",
    @Json(name = "pix_payload") val pixPayload: String = "",
    @Json(name = "created_at") val createdAt: String = "",
    @Json(name = "paid_at") val paidAt: String = "",
)
