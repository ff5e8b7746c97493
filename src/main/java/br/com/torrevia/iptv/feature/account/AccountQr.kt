package br.com.torrevia.iptv.feature.account

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Encodes [text] as a black-on-white QR bitmap of [size] px square; null when it is blank or
 * cannot be encoded.
 */
internal fun createQrBitmap(text: String, size: Int): Bitmap? {
    if (text.isBlank()) return null
    return runCatching {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val pixels = IntArray(size * size) { index ->
            if (matrix[index % size, index / size]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
        }
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, size, 0, 0, size, size) }
    }.getOrNull()
}

/**
 * Decodes the backend's QR image, bare Base64 or a "data:image/png;base64,…" value; null when it
 * is blank or not an image.
 */
internal fun decodeBase64Qr(value: String): Bitmap? {
    val base64 = value.substringAfter("base64,", value).takeIf { it.isNotBlank() } ?: return null
    return runCatching {
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()
}
