/*
 * Asks the repository to create a payment for the selected plan id and device slots, then writes
 * the result into Compose state: the payment on success, or a message on failure.
 */
package br.com.torrevia.iptv.mobile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.network.PaymentDto
import br.com.torrevia.iptv.data.account.AccountRepository

internal suspend fun createPixPayment(
    repository: AccountRepository,
    selected: MutableIntState,
    slots: MutableState<List<Int>>,
    payment: MutableState<PaymentDto?>,
    copied: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    repository.createPayment(selected.intValue, deviceSlots = slots.value)
        .onSuccess {
            payment.value = it.payment
            // A newly created payment starts as not yet copied, so the flag from an earlier
            // payment does not carry over.
            copied.value = false
        }
        .onFailure { error.value = it.message ?: "Não foi possível gerar o Pix." }
    // Cleared after success or failure.
    busy.value = false
}
