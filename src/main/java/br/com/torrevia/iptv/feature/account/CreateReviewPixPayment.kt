package br.com.torrevia.iptv.feature.account

import androidx.compose.runtime.MutableState

import br.com.torrevia.iptv.core.network.PaymentCreateResponse
import br.com.torrevia.iptv.core.network.PlanDto
import br.com.torrevia.iptv.data.account.AccountRepository

import java.util.UUID

internal suspend fun createReviewPixPayment(
    repository: AccountRepository,
    reviewSelection: MutableState<List<Pair<Int, PlanDto>>>,
    busyPlanId: MutableState<Int>,
    paymentError: MutableState<String>,
    paymentApproved: MutableState<Boolean>,
    reviewDeviceSlots: MutableState<List<Int>>,
    payment: MutableState<PaymentCreateResponse?>,
    paymentMessage: MutableState<String>,
) {
    val selected = reviewSelection.value
    // first() throws on an empty selection before busyPlanId is set. The first pair's plan is sent
    // as planId.
    val primaryPlan = selected.first().second
    busyPlanId.value = primaryPlan.id
    paymentError.value = ""
    paymentApproved.value = false
    // 0 marks that no plan is being processed
    try {
        val offerPlanIds = primaryPlan.id
        // Per-slot plan pairs are only sent when no device slots were chosen
        val combinedPlanIds = if (reviewDeviceSlots.value.isEmpty()) {
            selected.map { (slot, plan) -> slot to plan.id }
        } else {
            emptyList()
        }
        val idem = UUID.randomUUID().toString()
        // An empty deviceSlots list is sent as null, so at most one of accessPlans and deviceSlots
        // carries values. For example, [(1, A), (2, B)] with no slots sends accessPlans [(1, A.id),
        // (2, B.id)].
        repository.createPayment(
            planId = offerPlanIds,
            accessPlans = combinedPlanIds,
            requestKey = idem,
            deviceSlots = reviewDeviceSlots.value.takeIf { it.isNotEmpty() },
        ).onSuccess { pay ->
            payment.value = pay
            paymentMessage.value = "Aguardando pagamento..."
            // The selection is cleared only on success, so a failed attempt can be retried with a
            // new key.
            reviewSelection.value = emptyList()
        }.onFailure { throwable ->
            paymentError.value = throwable.message ?: "Não foi possível preparar o Pix."
        }
    } finally {
        busyPlanId.value = 0
    }
}
