/*
 * Makes one status check for a pending payment. On success it replaces the stored payment only
 * when the response includes one, then forces a session refresh. A failure changes nothing.
 */
package br.com.torrevia.iptv.mobile

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.AppContainer
import br.com.torrevia.iptv.core.network.PaymentDto
import br.com.torrevia.iptv.data.account.AccountRepository

internal suspend fun pollPaymentStatus(
    repository: AccountRepository,
    pending: PaymentDto,
    container: AppContainer,
    paymentState: MutableState<PaymentDto?>,
) {
    repository.paymentStatus(pending.paymentId).onSuccess {
        if (it.payment != null) paymentState.value = it.payment
        container.sessionRepository.refresh(force = true)
    }
}
