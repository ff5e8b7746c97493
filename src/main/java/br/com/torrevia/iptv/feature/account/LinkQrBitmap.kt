/*
 * Wraps createQrBitmap for a URL, always passing 420; may return null.
 */
package br.com.torrevia.iptv.feature.account

import android.graphics.Bitmap

internal fun linkQrBitmap(url: String): Bitmap? {
    return createQrBitmap(url, 420)
}
