/*
 * Resets the payment state, then refreshes the account and plans through the repository, all via
 * Compose MutableState holders. The steps are awaited one after another, so onRenewed runs only
 * after both reloads return.
 */
package br.com.torrevia.iptv.feature.account

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.network.AccountResponse
import br.com.torrevia.iptv.core.network.PaymentCreateResponse
import br.com.torrevia.iptv.core.network.PlansResponse
import br.com.torrevia.iptv.core.network.ReferralSummaryDto
import br.com.torrevia.iptv.data.account.AccountRepository

// Clears the payment state, reloads account and plans, then notifies the caller.
internal suspend fun runAccountRenewalFlow(
    onRenewed: suspend () -> Unit,
    payment: MutableState<PaymentCreateResponse?>,
    paymentMessage: MutableState<String>,
    paymentApproved: MutableState<Boolean>,
    repository: AccountRepository,
    account: MutableState<AccountResponse?>,
    referrals: MutableState<ReferralSummaryDto?>,
    message: MutableState<String>,
    plans: MutableState<PlansResponse?>,
) {
    payment.value = null
    paymentMessage.value = ""
    paymentApproved.value = false
    loadAccount(repository, account, referrals, message)
    // Plans are cleared only after loadAccount returns, so the old plans stay in state while the
    // account reloads.
    plans.value = null
    loadPlans(repository, plans, message)
    // Runs last, after both loads have returned.
    onRenewed()
}
