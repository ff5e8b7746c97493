/*
 * Shows a device slot's validity inside a column. Lifetime slots get a fixed label; other slots
 * get expiresAt passed through expiry, after a prefix.
 */
package br.com.torrevia.iptv.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import br.com.torrevia.iptv.core.network.DevicePaymentSlotDto

internal class SlotValidityLabel(private val slot: DevicePaymentSlotDto) {
    @Composable
    fun ColumnScope.Content() {
        Txt(if (slot.isLifetime) "Vitalício" else "Vence ${expiry(slot.expiresAt)}", 16, true)
    }
}
