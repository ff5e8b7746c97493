/*
 * Callback that adds one slot id to the shared selection list, or removes it if it is already
 * there.
 */
package br.com.torrevia.iptv.mobile

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.network.DevicePaymentSlotDto

internal class ToggleSlotAction(
    private val slot: DevicePaymentSlotDto,
    private val slots: MutableState<List<Int>>,
) : () -> Unit {
    override fun invoke() {
        // Assigns a new list instead of mutating the old one. Removal drops only the first
        // matching id.
        slots.value = if (slot.id in slots.value) slots.value - slot.id else slots.value + slot.id
    }
}
