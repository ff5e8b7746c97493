/*
 * Requests a Pix payment for one plan and the chosen device slots, and writes the outcome into
 * Compose state that the caller owns. It marks the plan busy and clears any earlier error and
 * approval. On success it stores the slot names, unit price, payment and a waiting message; on
 * failure it stores an error text.
 */
package br.com.torrevia.iptv.feature.account

import androidx.compose.runtime.MutableState

import br.com.torrevia.iptv.core.network.AccountResponse
import br.com.torrevia.iptv.core.network.PaymentCreateResponse
import br.com.torrevia.iptv.core.network.PlanDto
import br.com.torrevia.iptv.data.account.AccountRepository

import java.util.UUID

internal suspend fun createPixPaymentForPlan(
    plan: PlanDto,
    repository: AccountRepository,
    slots: List<Int>,
    busyPlanId: MutableState<Int>,
    paymentError: MutableState<String>,
    paymentApproved: MutableState<Boolean>,
    account: MutableState<AccountResponse?>,
    paymentDeviceNames: MutableState<List<String>>,
    paymentUnitPrice: MutableState<Double?>,
    payment: MutableState<PaymentCreateResponse?>,
    paymentMessage: MutableState<String>,
) {
    busyPlanId.value = plan.id
    paymentError.value = ""
    paymentApproved.value = false
    // 0 marks that no plan is being processed
    try {
        val idem = UUID.randomUUID().toString()
        repository.createPayment(
            planId = plan.id,
            requestKey = idem,
            deviceSlots = slots,
        ).onSuccess { pay ->
            val accountSnap = account.value
            // A null account gives no names, and requested slot ids that the account does not have
            // are skipped.
            val slotsSnap = accountSnap?.devices?.slots.orEmpty()
            paymentDeviceNames.value = slotsSnap
                .filter { slot -> slot.id in slots }
                .map { slot -> slot.name }
            paymentUnitPrice.value = plan.price
            payment.value = pay
            paymentMessage.value = "Aguardando pagamento"
        }.onFailure { throwable ->
            paymentError.value = throwable.message ?: "Não foi possível gerar o Pix."
        }
    } finally {
        // This runs even on exceptions or cancellation, so the busy marker never stays set.
        busyPlanId.value = 0
    }
}
