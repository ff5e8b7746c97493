/*
 * Builds the account route as tab buttons over one panel: overview, plan choice with Pix payment,
 * referral levels, or privacy. All state lives in remembered MutableStates handed to top-level
 * helpers that fill them. The first composition loads the account and then the plans. A created
 * payment without a unit price replaces the plan grid with the review panel; a device-slot
 * payment, which has a unit price, shows in a dialog over the column instead. While a payment id
 * is set and not approved, a loop checks its status every five seconds. The portal buttons fill a
 * title and URL that are shown as a QR code beside the link.
 */
package br.com.torrevia.iptv.feature.account

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.core.network.AccountAccessDto
import br.com.torrevia.iptv.core.network.AccountResponse
import br.com.torrevia.iptv.core.network.PaymentCreateResponse
import br.com.torrevia.iptv.core.network.PlanDto
import br.com.torrevia.iptv.core.network.PlansResponse
import br.com.torrevia.iptv.core.network.ReferralSummaryDto
import br.com.torrevia.iptv.data.account.AccountRepository
import br.com.torrevia.iptv.mobile.MobilePaymentPolicy
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The ACCOUNT route, in four [AccountTab]s: the account and its devices; a plan per access
 * ([PlanSelectionAction]) and device slots, reviewed and paid by Pix ([createReviewPixPayment],
 * shown in place), or one plan for the chosen slots ([createPixPaymentForPlan], shown in
 * [NativeDevicePixDialog]); referral levels with the Pix withdrawal portal; the account portal.
 * A pending charge is polled until it is paid; continuing after payment reloads account and plans
 * and then calls [onRenewed] (e.g. a session refresh).
 */
@Composable
fun AccountScreen(
    repository: AccountRepository,
    onRenewed: suspend () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val tab = remember { mutableStateOf(AccountTab.OVERVIEW) }
    val account = remember { mutableStateOf<AccountResponse?>(null) }
    val referrals = remember { mutableStateOf<ReferralSummaryDto?>(null) }
    val plans = remember { mutableStateOf<PlansResponse?>(null) }
    val message = remember { mutableStateOf("") }
    // Access id -> plan id, one plan per access.
    val selected = remember { mutableStateOf<Map<Int, Int>>(emptyMap()) }
    // Filled by REVISAR PEDIDO; while it is non-empty, PlansPanel shows the review instead of the
    // plan grid.
    val reviewSelection = remember { mutableStateOf<List<Pair<Int, PlanDto>>>(emptyList()) }
    // Device slot ids toggled on the Plans tab; both payment paths read them.
    val reviewDeviceSlots = remember { mutableStateOf<List<Int>>(emptyList()) }
    // Any non-zero value counts as busy and disables the plan and review buttons.
    val busyPlanId = remember { mutableStateOf(0) }
    val payment = remember { mutableStateOf<PaymentCreateResponse?>(null) }
    val paymentMessage = remember { mutableStateOf("") }
    val paymentError = remember { mutableStateOf("") }
    // Once true, the polling loop ends and both payment views offer their continue action.
    val paymentApproved = remember { mutableStateOf(false) }
    val paymentDeviceNames = remember { mutableStateOf<List<String>>(emptyList()) }
    // Set only by the device-slot payment, so it also tells which of the two payment views shows.
    val paymentUnitPrice = remember { mutableStateOf<Double?>(null) }
    val portalQrTitle = remember { mutableStateOf("") }
    val portalQrUrl = remember { mutableStateOf("") }
    // Attached to the review panel's action button, so focus can be moved to it when a payment
    // appears.
    val paymentActionRequester = remember { FocusRequester() }

    // Both loads run in one coroutine, so plans are requested only after the account call returns.
    // A new repository reloads both.
    LaunchedEffect(repository) {
        loadAccount(repository, account, referrals, message)
        loadPlans(repository, plans, message)
    }

    // A pending charge is checked every 5 s until it is paid or closed.
    val pendingId = payment.value?.payment?.paymentId ?: 0
    // Restarts when a new payment id appears or approval changes. The loop ends when approved,
    // when the id is 0, or when the status says the Pix charge is unavailable.
    LaunchedEffect(pendingId, paymentApproved.value) {
        while (pendingId > 0 && !paymentApproved.value) {
            // The delay comes first, so a new payment is first checked 5 s after it is created.
            delay(5_000)
            // A failed request is ignored and retried next round; a response without a payment
            // changes nothing.
            repository.paymentStatus(pendingId).onSuccess { status ->
                val current = status.payment ?: return@onSuccess
                // Only the inner payment is replaced; the rest of the created response is kept.
                payment.value = payment.value?.copy(payment = current)
                if (status.statusLabel.isNotBlank()) paymentMessage.value = status.statusLabel
                // Approval also ends the loop, because the while condition reads paymentApproved.
                if (MobilePaymentPolicy.renewed(current.status, current.fulfillmentStatus)) paymentApproved.value = true
                // Returns from the whole effect, not just from onSuccess, so polling stops for a
                // closed charge.
                if (pixUnavailable(current.status)) return@LaunchedEffect
            }
        }
    }

    // Scrolls, because a panel can be taller than the screen.
    Column(
        Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        UltraText("MINHA CONTA", size = 22, bold = true)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // One button per AccountTab entry, in enum order.
            AccountTab.entries.forEach { entry ->
                AccountButton(
                    text = accountTabLabel(entry),
                    selected = tab.value == entry,
                    onClick = { tab.value = entry },
                )
            }
        }
        // Load failures and portal-link failures share this one line.
        if (message.value.isNotBlank()) UltraText(message.value, size = 13, color = UltraColors.muted)

        when (tab.value) {
            AccountTab.OVERVIEW -> OverviewPanel(account.value)
            AccountTab.PLANS -> {
                val created = payment.value
                // No unit price means the payment came from the review path, so it is shown here
                // in place of the plans. A device-slot payment has a unit price, so this branch
                // shows PlansPanel and the dialog further down shows the payment.
                if (created?.payment != null && paymentUnitPrice.value == null) {
                    ReviewPaymentPanel(created, paymentMessage.value, paymentApproved.value, paymentActionRequester) {
                        // After approval the action runs the renewal flow. Before approval it
                        // drops the payment, which also stops polling because pendingId becomes 0.
                        if (paymentApproved.value) {
                            scope.launch {
                                runAccountRenewalFlow(onRenewed, payment, paymentMessage, paymentApproved, repository, account, referrals, message, plans)
                            }
                        } else {
                            payment.value = null
                        }
                    }
                    // Keyed on the payment id, so focus moves to the action button once for each
                    // new payment.
                    LaunchedEffect(created.payment.paymentId) { focusPaymentAction(paymentActionRequester) }
                } else {
                    PlansPanel(
                        account = account.value,
                        plans = plans.value?.plans.orEmpty(),
                        selected = selected,
                        reviewSelection = reviewSelection,
                        reviewDeviceSlots = reviewDeviceSlots,
                        busy = busyPlanId.value != 0,
                        onReviewPay = {
                            scope.launch {
                                createReviewPixPayment(repository, reviewSelection, busyPlanId, paymentError, paymentApproved, reviewDeviceSlots, payment, paymentMessage)
                            }
                        },
                        onPayForSlots = { plan ->
                            scope.launch {
                                // The slot ids are read at click time and passed as that list.
                                createPixPaymentForPlan(plan, repository, reviewDeviceSlots.value, busyPlanId, paymentError, paymentApproved, account, paymentDeviceNames, paymentUnitPrice, payment, paymentMessage)
                            }
                        },
                    )
                }
                // Shown under either panel while it is set.
                if (paymentError.value.isNotBlank()) UltraText(paymentError.value, size = 13, color = UltraColors.red)
            }
            AccountTab.REFERRALS -> {
                val levels = referrals.value?.levels.orEmpty()
                if (levels.isEmpty()) UltraText("Nenhuma comissão de indicação ainda.", size = 13, color = UltraColors.muted)
                // Levels are numbered from 1 in list order.
                levels.forEachIndexed { index, level ->
                    UltraText("Nível ${index + 1}: ${level.amountDisplay}", size = 14)
                }
                AccountButton("RESGATE PIX NO CELULAR") {
                    scope.launch { loadWithdrawPortalLink(repository, portalQrTitle, portalQrUrl, message) }
                }
            }
            AccountTab.PRIVACY -> {
                UltraText("Seus dados e a sua conta podem ser consultados pelo celular.", size = 13, color = UltraColors.muted)
                AccountButton("MINHA CONTA NO CELULAR") {
                    scope.launch { loadAccountPortalLink(repository, portalQrTitle, portalQrUrl, message) }
                }
            }
        }

        // The QR appears only on the two tabs that have portal buttons. The URL is kept when
        // switching tabs, so the QR reappears on coming back.
        if (portalQrUrl.value.isNotBlank() && (tab.value == AccountTab.REFERRALS || tab.value == AccountTab.PRIVACY)) {
            // Remembered per URL, so linkQrBitmap runs again only when the link changes.
            val qr = remember(portalQrUrl.value) { linkQrBitmap(portalQrUrl.value) }
            UltraText(portalQrTitle.value, size = 15, bold = true)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(180.dp).background(Color.White, RoundedCornerShape(10.dp)).padding(8.dp)) {
                    // A null bitmap leaves the white box empty.
                    if (qr != null) Image(qr.asImageBitmap(), portalQrTitle.value, Modifier.fillMaxSize())
                }
                UltraText(portalQrUrl.value, Modifier.weight(1f), size = 11, color = UltraColors.muted)
            }
        }
    }

    // Read outside the column, so the dialog is composed after, and over, the scrolling content.
    val created = payment.value
    val unitPrice = paymentUnitPrice.value
    // Only the device-slot path sets a unit price, so this dialog and the review panel never show
    // the same payment.
    if (created != null && unitPrice != null) {
        NativeDevicePixDialog(
            created = created,
            deviceNames = paymentDeviceNames.value,
            unitPrice = unitPrice,
            statusText = paymentMessage.value,
            approved = paymentApproved.value,
            expired = account.value?.licenseActive != true,
            onBackToPlans = {
                payment.value = null
                paymentUnitPrice.value = null
            },
            onContinue = {
                paymentUnitPrice.value = null
                scope.launch {
                    // The unit price is cleared before the flow is launched.
                    runPaymentOnContinueFlow(onRenewed, payment, paymentMessage, paymentApproved, repository, account, referrals, message, plans)
                }
            },
        )
    }
}

/** Loads the account and its referral summary; a failure leaves its message in [message]. */
internal suspend fun loadAccount(
    repository: AccountRepository,
    account: MutableState<AccountResponse?>,
    referrals: MutableState<ReferralSummaryDto?>,
    message: MutableState<String>,
) {
    // The referral summary comes from the account response itself, not a separate call. A
    // throwable without a message falls back to a fixed text.
    repository.account()
        .onSuccess { response ->
            account.value = response
            referrals.value = response.referrals
        }
        .onFailure { throwable -> message.value = throwable.message ?: "Não foi possível carregar sua conta." }
}

/** Loads the plans on sale; a failure leaves its message in [message]. */
internal suspend fun loadPlans(
    repository: AccountRepository,
    plans: MutableState<PlansResponse?>,
    message: MutableState<String>,
) {
    // A throwable without a message falls back to a fixed text.
    repository.plans()
        .onSuccess { response -> plans.value = response }
        .onFailure { throwable -> message.value = throwable.message ?: "Não foi possível carregar os planos." }
}

private fun accountTabLabel(tab: AccountTab): String = when (tab) {
    AccountTab.OVERVIEW -> "RESUMO"
    AccountTab.PLANS -> "PLANOS"
    AccountTab.REFERRALS -> "INDICAÇÕES"
    AccountTab.PRIVACY -> "PRIVACIDADE"
}

/**
 * A button 40 dp high and as wide as its text. Selected paints it red, and an optional requester
 * lets a caller move focus to it.
 */
@Composable
private fun AccountButton(
    text: String,
    selected: Boolean = false,
    enabled: Boolean = true,
    requester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    TvFocusableBox(
        onClick = onClick,
        modifier = Modifier.height(40.dp).wrapContentWidth(),
        padding = PaddingValues(horizontal = 16.dp),
        background = if (selected) UltraColors.red else UltraColors.surface,
        requester = requester,
        enabled = enabled,
    ) {
        Box(Modifier.height(40.dp), contentAlignment = Alignment.Center) {
            UltraText(text, size = 12, bold = true, maxLines = 1)
        }
    }
}

@Composable
private fun OverviewPanel(account: AccountResponse?) {
    // Null while the account loads or after loading failed; any error is shown by the caller above
    // the panel.
    if (account == null) {
        UltraText("Carregando sua conta...", size = 13, color = UltraColors.muted)
        return
    }
    // Falls back to the username when the customer name is blank.
    UltraText(account.customerName.ifBlank { account.username }, size = 18, bold = true)
    UltraText("Usuário: ${account.username}", size = 13, color = UltraColors.muted)
    // Lifetime is checked first, so a lifetime account never shows an end date.
    UltraText(
        text = when {
            account.isLifetime -> "Assinatura vitalícia"
            account.licenseActive -> "Assinatura ativa até ${account.expiresAtDisplay}"
            else -> account.message.ifBlank { "Assinatura inativa" }
        },
        size = 14,
        color = if (account.licenseActive) Color(0xFF55DF8B) else Color(0xFFFFC35C),
        bold = true,
    )
    account.subscription?.let { UltraText("Plano: ${it.planName}", size = 13) }
    UltraText("Dispositivos: ${account.devices.used} de ${account.devices.max}", size = 13)
    // trimEnd drops the trailing space when a device has no last-seen text.
    account.devices.items.forEach { device ->
        UltraText("• ${device.name} ${device.lastSeenDisplay}".trimEnd(), size = 12, color = UltraColors.muted)
    }
}

@Composable
private fun PlansPanel(
    account: AccountResponse?,
    plans: List<PlanDto>,
    selected: MutableState<Map<Int, Int>>,
    reviewSelection: MutableState<List<Pair<Int, PlanDto>>>,
    reviewDeviceSlots: MutableState<List<Int>>,
    busy: Boolean,
    onReviewPay: () -> Unit,
    onPayForSlots: (PlanDto) -> Unit,
) {
    // Slots come from the account, so none show until it has loaded.
    val slots = account?.devices?.slots.orEmpty()
    // An open review replaces the whole panel; ALTERAR empties it to go back to the choices.
    if (reviewSelection.value.isNotEmpty()) {
        UltraText("REVISÃO DO PEDIDO", size = 15, bold = true)
        reviewSelection.value.forEach { (accessId, plan) ->
            UltraText("Acesso $accessId: ${plan.name} • ${plan.priceDisplay}", size = 14)
        }
        // Names follow the account's slot order, and selected ids that match no slot are ignored.
        val slotNames = slots.filter { it.id in reviewDeviceSlots.value }.map { it.name }
        if (slotNames.isNotEmpty()) UltraText("Dispositivos: ${slotNames.joinToString(" + ")}", size = 13, color = UltraColors.muted)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            AccountButton(if (busy) "GERANDO PIX..." else "GERAR PIX", enabled = !busy, onClick = onReviewPay)
            AccountButton("ALTERAR", enabled = !busy) { reviewSelection.value = emptyList() }
        }
        return
    }
    val accesses = account?.accesses.orEmpty()
    // The loading text also shows when loading failed or the account has no accesses.
    if (plans.isEmpty() || accesses.isEmpty()) {
        UltraText("Carregando planos...", size = 13, color = UltraColors.muted)
        return
    }
    UltraText("ESCOLHA UM PLANO POR ACESSO", size = 15, bold = true)
    accesses.forEach { access: AccountAccessDto ->
        UltraText("Acesso ${access.id}", size = 13, color = UltraColors.muted)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // PlanSelectionAction is the click handler and is given selected, so the click can
            // record this plan for this access.
            plans.forEach { plan ->
                AccountButton(
                    text = "${plan.name} • ${plan.priceDisplay}",
                    selected = selected.value[access.id] == plan.id,
                    onClick = PlanSelectionAction(access, plan, selected),
                )
            }
        }
    }
    if (slots.isNotEmpty()) {
        UltraText("DISPOSITIVOS", size = 15, bold = true)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            slots.forEach { slot ->
                AccountButton(slot.name, selected = slot.id in reviewDeviceSlots.value) {
                    // Toggles the slot. The - and + operators build a new list, so the state write
                    // is seen; a second press removes the id.
                    reviewDeviceSlots.value =
                        if (slot.id in reviewDeviceSlots.value) reviewDeviceSlots.value - slot.id else reviewDeviceSlots.value + slot.id
                }
            }
        }
        // One renew button per plan appears once any slot is chosen. It pays for the chosen slots
        // through onPayForSlots, apart from the review path.
        if (reviewDeviceSlots.value.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                plans.forEach { plan ->
                    AccountButton("RENOVAR: ${plan.name}", enabled = !busy) { onPayForSlots(plan) }
                }
            }
        }
    }
    // Turns the chosen pairs into review rows and drops any whose plan id is not in the list. For
    // example, {1→10, 2→99} with plans 10 and 20 gives a single row, for access 1.
    AccountButton("REVISAR PEDIDO", enabled = selected.value.isNotEmpty() && !busy) {
        reviewSelection.value = selected.value.mapNotNull { (accessId, planId) ->
            plans.firstOrNull { it.id == planId }?.let { accessId to it }
        }
    }
}

@Composable
private fun ReviewPaymentPanel(
    created: PaymentCreateResponse,
    statusText: String,
    approved: Boolean,
    actionRequester: FocusRequester,
    onAction: () -> Unit,
) {
    // Nothing is drawn when the response has no payment.
    val payment = created.payment ?: return
    val qr = remember(payment.qrCodeBase64) { paymentQrBitmap(payment) }
    // A closed charge hides the QR and replaces the status line with the unavailable message.
    val closed = pixUnavailable(payment.status)
    UltraText(if (closed) "Pix não disponível" else "Pague com Pix", size = 20, bold = true)
    Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        Box(Modifier.size(200.dp).background(Color.White, RoundedCornerShape(10.dp)).padding(10.dp)) {
            if (qr != null && !closed) Image(qr.asImageBitmap(), "QR Code do pagamento Pix", Modifier.fillMaxSize())
        }
        Column(Modifier.width(360.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            UltraText(pixCurrency(payment.amount), size = 30, bold = true)
            UltraText(
                text = when {
                    // Unavailable is checked before approved, so a closed charge shows its reason.
                    closed -> pixUnavailableMessage(payment.status, payment.statusDetail)
                    approved -> "● Pagamento confirmado"
                    else -> "● ${statusText.ifBlank { "Aguardando pagamento" }}"
                },
                size = 14,
                color = if (approved) Color(0xFF55DF8B) else Color(0xFFFFC35C),
                bold = true,
            )
            // The raw Pix payload is printed under the amount.
            UltraText(payment.pixPayload, Modifier.fillMaxWidth(), size = 10, color = UltraColors.muted)
        }
    }
    // Carries actionRequester, so the screen can focus this button when a payment appears.
    AccountButton(if (approved) "CONTINUAR" else "VOLTAR AOS PLANOS", requester = actionRequester, onClick = onAction)
}
