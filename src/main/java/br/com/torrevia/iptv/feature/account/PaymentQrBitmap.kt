/*
 * Returns what decodeBase64Qr yields for the payment's qrCodeBase64, possibly null.
 */
package br.com.torrevia.iptv.feature.account

import android.graphics.Bitmap
import br.com.torrevia.iptv.core.network.PaymentDto

internal fun paymentQrBitmap(payment: PaymentDto): Bitmap? {
    return decodeBase64Qr(payment.qrCodeBase64)
}
