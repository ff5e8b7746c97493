/*
 * Wraps the account, plan, payment, referral and portal-link calls of TorreViaApi so that each
 * runs on Dispatchers.IO and returns a Result instead of throwing. Every call first builds a
 * Bearer header from the token provider. A missing token, a response with ok false, or any thrown
 * exception becomes a failure whose message is the server's own when it is not blank. Payment
 * creation also validates device slots, turns its lists into JSON array strings, and reads
 * messages from HTTP error bodies.
 */
package br.com.torrevia.iptv.data.account

import br.com.torrevia.iptv.core.network.AccountResponse
import br.com.torrevia.iptv.core.network.PaymentCreateResponse
import br.com.torrevia.iptv.core.network.PaymentStatusResponse
import br.com.torrevia.iptv.core.network.PlansResponse
import br.com.torrevia.iptv.core.network.PortalLinkResponse
import br.com.torrevia.iptv.core.network.ReferralNetworkResponse
import br.com.torrevia.iptv.core.network.ReferralSummaryResponse
import br.com.torrevia.iptv.core.network.TorreViaApi
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import java.util.UUID

class AccountRepository(
    private val api: TorreViaApi,
    private val bearerTokenProvider: () -> String?
) {
    /**
     * The provider is read on every call, so a token that changes after construction is picked up.
     * A null or blank token throws here, and the caller's runCatching turns that into a failure
     * before any request is sent.
     */
    private fun bearer(): String {
        val token = bearerTokenProvider()
        return if (!token.isNullOrBlank()) "Bearer $token" else throw IllegalStateException("Sessão do TorreVia indisponível.")
    }

    suspend fun account(): Result<AccountResponse> = withContext(Dispatchers.IO) {
        // When ok is true, apply returns the response itself. Otherwise error throws with the
        // server message, or with the fallback text when that message is blank.
        runCatching { api.account(bearer()).apply { if (!ok) error(message.ifBlank { "Não foi possível carregar sua conta." }) } }
    }

    suspend fun plans(): Result<PlansResponse> = withContext(Dispatchers.IO) {
        runCatching { api.plans(bearer()).apply { if (!ok) error(message.ifBlank { "Não foi possível carregar os planos." }) } }
    }

    /**
     * A call without an explicit requestKey gets a new random UUID, so a caller must pass the same
     * key to send it again.
     */
    suspend fun createPayment(
        planId: Int,
        accessPlans: List<Pair<Int, Int>> = emptyList(),
        requestKey: String = UUID.randomUUID().toString(),
        deviceSlots: List<Int>? = null
    ): Result<PaymentCreateResponse> = withContext(Dispatchers.IO) {
        runCatching {
            if (deviceSlots != null) {
                // A null list skips this check. A non-null list must be non-empty, all positive
                // and free of repeats, so [2, 2] or [0] fails before any request.
                require(deviceSlots.isNotEmpty() && deviceSlots.all { it > 0 } && deviceSlots.distinct().size == deviceSlots.size) {
                    "Selecione os dispositivos para renovar."
                }
            }
            val response = try {
                // For example, [(5, 2), (7, 3)] becomes [{"client_id":5,"plan_id":2},
                // {"client_id":7,"plan_id":3}]. An empty list, or any client id ≤ 0, sends null
                // instead. deviceSlots [1, 3] becomes "[1, 3]".
                api.paymentCreate(
                    bearer(),
                    planId,
                    accessPlans.takeIf { it.isNotEmpty() && it.all { item -> item.first > 0 } }
                        ?.joinToString(prefix = "[", postfix = "]") { (clientId, requestedPlanId) ->
                            """{"client_id":$clientId,"plan_id":$requestedPlanId}"""
                        },
                    requestKey,
                    deviceSlots?.joinToString(prefix = "[", postfix = "]")
                )
            } catch (exception: HttpException) {
                // Parsing is best-effort: a missing body, invalid JSON or a blank message all
                // yield null, and then the HTTP-code message below is used.
                val body = runCatching {
                    val raw = exception.response()?.errorBody()?.string() ?: ""
                    // Oversized error bodies are not parsed for a message.
                    if (raw.length > 16_384) null
                    else Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
                        .adapter(PaymentCreateResponse::class.java).fromJson(raw)
                        ?.message?.takeIf { it.isNotBlank() }
                }.getOrNull()
                error(body ?: "Não foi possível gerar o Pix (HTTP ${exception.code()}). Tente retomar o pedido ou consulte o administrador.")
            }
            // Even a successful HTTP answer fails when ok is false or no payment object came back.
            if (!response.ok || response.payment == null) error(response.message.ifBlank { "Não foi possível gerar o Pix." })
            response
        }
    }

    suspend fun paymentStatus(paymentId: Int): Result<PaymentStatusResponse> = withContext(Dispatchers.IO) {
        runCatching { api.paymentStatus(bearer(), paymentId).apply { if (!ok) error(message.ifBlank { "Não foi possível consultar o pagamento." }) } }
    }

    suspend fun referralsSummary(): Result<ReferralSummaryResponse> = withContext(Dispatchers.IO) {
        runCatching { api.referralsSummary(bearer()).apply { if (!ok) error(message.ifBlank { "Não foi possível carregar suas indicações." }) } }
    }

    suspend fun referralsNetwork(limit: Int = 60): Result<ReferralNetworkResponse> = withContext(Dispatchers.IO) {
        runCatching { api.referralsNetwork(bearer(), limit).apply { if (!ok) error(message.ifBlank { "Não foi possível carregar sua rede." }) } }
    }

    suspend fun portalLink(destination: String): Result<PortalLinkResponse> = withContext(Dispatchers.IO) {
        // A response whose url is blank also counts as a failure, even when ok is true.
        runCatching { api.portalLink(bearer(), destination).apply { if (!ok || url.isBlank()) error(message.ifBlank { "Não foi possível gerar o QR Code." }) } }
    }
}
