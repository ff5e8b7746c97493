// Part of the stand-in for the app's backend (api/v1/*.php) and IPTV provider, which can't be had
// here: sessions, devices, app state, account, plans, Pix charges, referrals, updates and the
// catalog helpers (popular searches, metadata, resume frames, seek and distributed previews).
package br.com.torrevia.stubs

import java.security.SecureRandom
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap

internal val SAO_PAULO: ZoneId = ZoneId.of("America/Sao_Paulo")
internal val ISO_SECONDS: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)

internal fun nowIso(): String = ZonedDateTime.now(SAO_PAULO).truncatedTo(ChronoUnit.SECONDS).format(ISO_SECONDS)

internal class Session(val token: String, val username: String, val deviceId: String)

/** Whether an account may use the service now, computed from its data only. */
internal class Licence(val active: Boolean, val reason: String, val message: String, val expiresAt: String)

internal class Backend(private val server: StandInServer) {
    private val data = server.data
    private val random = SecureRandom()
    private val lock = Any()
    private val tokens = ConcurrentHashMap<String, Session>()
    private val challenges = ConcurrentHashMap<String, Map<String, Any?>>()
    private val linked = HashMap<String, MutableList<MutableMap<String, Any?>>>()
    private val payments = ArrayList<MutableMap<String, Any?>>()
    private var nextPaymentId = 5001
    private val resumeFrames = ConcurrentHashMap<String, ByteArray>()
    private val previewFrames = ConcurrentHashMap<String, ConcurrentSkipListMap<Int, ByteArray>>()
    private val leases = ConcurrentHashMap<String, Map<String, Any>>()
    private val updateFile: ByteArray by lazy {
        Media.updatePackage(data.update.long("version_code"), data.update.str("version_name"))
    }

    init {
        data.devices.forEach { device ->
            linked.getOrPut(device.str("username").lowercase()) { ArrayList() }.add(LinkedHashMap(device))
        }
    }

    fun handle(call: Call, name: String): Reply = when (name) {
        "app_login.php" -> login(call)
        "app_device_switch.php" -> deviceSwitch(call)
        "app_trial_eligibility.php" -> server.json(
            mapOf(
                "ok" to true,
                "eligible" to false,
                "trial_policy" to mapOf("duration_hours" to trialHours()),
                "message" to "O teste grátis não está disponível. Entre com uma conta.",
            ),
        )
        "app_trial.php" -> server.json(
            mapOf(
                "ok" to false,
                "reason" to "trial_unavailable",
                "message" to "O teste grátis não está disponível neste servidor. Entre com uma conta.",
            ),
        )
        "app_password_recovery.php" -> passwordRecovery(call)
        "app_state.php" -> state(call)
        "account.php" -> account(call)
        "plans.php" -> plans(call)
        "payment_create.php" -> paymentCreate(call)
        "payment_status.php" -> paymentStatus(call)
        "portal_link.php" -> portalLink(call)
        "trial_signup.php" -> trialSignup(call)
        "app_heartbeat.php" -> heartbeat(call)
        "telemetry_event.php" -> telemetry(call)
        "app_startup_banner.php" -> startupBanner(call)
        "referrals_summary.php" -> referralsSummary(call)
        "referrals_network.php" -> referralsNetwork(call)
        "app_update.php" -> appUpdate(call)
        "search_popular.php" -> searchPopular(call)
        "media_metadata.php" -> mediaMetadata(call)
        "resume_frame.php" -> resumeFrame(call)
        "seek_preview.php" -> seekPreview(call)
        "distributed_preview_claim.php" -> previewClaim(call)
        "distributed_preview_upload.php" -> previewUpload(call)
        else -> if (name.startsWith("preview_frames/")) previewFrame(name) else throw Refusal(404, "Endpoint desconhecido: $name")
    }

    /** The update file named by app_update.php (`downloads/TorreVia-<code>.apk`). */
    fun download(path: String): Reply {
        if (path != "downloads/TorreVia-${data.update.long("version_code")}.apk") throw Refusal(404, "Arquivo não encontrado.")
        return Reply(200, "application/vnd.android.package-archive", updateFile)
    }

    // ---- sessions -------------------------------------------------------------------------

    fun sessionOf(call: Call): Session? = call.bearer.takeIf { it.isNotEmpty() }?.let { tokens[it] }

    /** The caller's session and account; 401 for a token this server did not issue (or revoked). */
    private fun authed(call: Call): Pair<Session, Map<String, Any?>> {
        val session = sessionOf(call) ?: throw Refusal(401, "Sessão inválida. Entre novamente.")
        val account = data.account(session.username) ?: throw Refusal(401, "Conta não encontrada.")
        val stillLinked = synchronized(lock) { devicesOf(session.username).any { it.str("device_id") == session.deviceId } }
        if (!stillLinked) {
            tokens.remove(session.token)
            throw Refusal(401, "Este aparelho foi desconectado da conta.")
        }
        return session to account
    }

    /** As [authed], and 403 unless the account's licence is active. */
    fun licensed(call: Call): Pair<Session, Map<String, Any?>> {
        val pair = authed(call)
        if (!licence(pair.second).active) throw Refusal(403, "Assinatura inativa. Escolha um plano para continuar.")
        return pair
    }

    private fun devicesOf(username: String): MutableList<MutableMap<String, Any?>> =
        linked.getOrPut(username.lowercase()) { ArrayList() }

    private fun maxDevices(account: Map<String, Any?>): Int =
        account.int("max_devices").takeIf { it > 0 } ?: account.obj("subscription")?.int("max_devices")?.takeIf { it > 0 } ?: 1

    fun licence(account: Map<String, Any?>): Licence {
        val today = LocalDate.now(SAO_PAULO)
        val subscription = account.obj("subscription")
        val subscriptionExpires = subscription?.str("expires_at").orEmpty()
        val subscriptionActive = subscription != null && subscription.str("status") == "active" &&
            (subscription.bool("is_lifetime") || (subscriptionExpires.isNotBlank() && !LocalDate.parse(subscriptionExpires).isBefore(today)))
        val isTrial = account.bool("is_trial")
        val trialActive = isTrial && runCatching { OffsetDateTime.parse(account.str("trial_expires_at")).isAfter(OffsetDateTime.now()) }.getOrDefault(false)
        val provider = account.obj("provider")
        val hasProvider = provider != null && provider.str("username").isNotBlank() && provider.str("password").isNotBlank()
        return when {
            (subscriptionActive || trialActive) && hasProvider -> Licence(true, "", "", subscriptionExpires)
            subscriptionActive || trialActive -> Licence(
                false, "awaiting_credential", "Sua assinatura está ativa. Estamos preparando o seu acesso aos canais.", subscriptionExpires,
            )
            isTrial -> Licence(false, "license_expired", "Seu teste grátis terminou. Escolha um plano para continuar.", "")
            subscription != null -> Licence(
                false, "license_expired", "Sua assinatura venceu em ${display(subscriptionExpires)}. Renove para continuar.", subscriptionExpires,
            )
            else -> Licence(false, "license_expired", "Você ainda não tem uma assinatura ativa. Escolha um plano para continuar.", "")
        }
    }

    private fun login(call: Call): Reply {
        val username = call.param("username").trim()
        val password = call.param("password")
        val deviceId = call.param("device_id").trim()
        val account = data.account(username)
        if (account == null || account.str("password") != password) {
            return server.json(mapOf("ok" to false, "reason" to "invalid_credentials", "message" to "Usuário ou senha incorretos."))
        }
        if (deviceId.isEmpty()) throw Refusal(422, "Aparelho não identificado.")
        val incoming = deviceRecord(call, account.str("username"), deviceId)
        synchronized(lock) {
            val devices = devicesOf(account.str("username"))
            val known = devices.firstOrNull { it.str("device_id") == deviceId }
            val max = maxDevices(account)
            when {
                known != null -> known.putAll(incoming)
                devices.size < max -> devices.add(incoming)
                else -> {
                    val challenge = token()
                    challenges[challenge] = incoming + ("expires_at" to System.currentTimeMillis() + 10 * 60_000L)
                    return server.json(
                        mapOf(
                            "ok" to false,
                            "reason" to "device_limit",
                            "message" to "Esta conta já está em uso em ${devices.size} de $max aparelhos. Escolha um para desconectar.",
                            "device_challenge" to challenge,
                            "max_devices" to max,
                            "devices" to devices.map(::linkedDevice),
                            "incoming_device_label" to incoming.str("name"),
                        ),
                    )
                }
            }
        }
        return loginReply(account, deviceId)
    }

    private fun deviceSwitch(call: Call): Reply {
        val challenge = challenges[call.param("challenge")]
        if (challenge == null || challenge.long("expires_at") < System.currentTimeMillis()) {
            return server.json(mapOf("ok" to false, "reason" to "invalid_challenge", "message" to "A troca de aparelho expirou. Entre novamente."))
        }
        val account = data.account(challenge.str("username"))
            ?: return server.json(mapOf("ok" to false, "message" to "Conta não encontrada."))
        val remove = call.param("remove_device_id")
        synchronized(lock) {
            val devices = devicesOf(account.str("username"))
            if (devices.none { it.str("device_id") == remove }) {
                return server.json(mapOf("ok" to false, "reason" to "invalid_device", "message" to "Este aparelho não está ligado à conta."))
            }
            devices.removeAll { it.str("device_id") == remove }
            tokens.values.removeAll { it.username.equals(account.str("username"), true) && it.deviceId == remove }
            challenges.remove(call.param("challenge"))
            val incoming = LinkedHashMap(challenge).apply { remove("expires_at") }
            devices.removeAll { it.str("device_id") == incoming.str("device_id") }
            devices.add(incoming)
        }
        return loginReply(account, challenge.str("device_id"))
    }

    private fun loginReply(account: Map<String, Any?>, deviceId: String): Reply {
        val username = account.str("username")
        val token = token()
        tokens.values.removeAll { it.username.equals(username, true) && it.deviceId == deviceId }
        tokens[token] = Session(token, username, deviceId)
        val licence = licence(account)
        val state = appState(account, licence)
        return server.json(
            mapOf(
                "ok" to true,
                "active" to licence.active,
                "reason" to licence.reason,
                "message" to licence.message,
                "token" to token,
                "state_hash" to Media.sha256(Json.write(state)),
                "state" to state,
                "server_time" to nowIso(),
            ),
        )
    }

    private fun deviceRecord(call: Call, username: String, deviceId: String): MutableMap<String, Any?> {
        val label = listOf(call.param("manufacturer"), call.param("device_model")).filter { it.isNotBlank() }.joinToString(" ")
        return linkedMapOf(
            "username" to username,
            "device_id" to deviceId,
            "name" to label.ifBlank { "Aparelho Android" },
            "android_version" to call.param("android_version"),
            "app_version" to call.param("app_version"),
            "last_seen" to nowIso(),
        )
    }

    private fun linkedDevice(device: Map<String, Any?>): Map<String, Any?> = mapOf(
        "device_id" to device.str("device_id"),
        "name" to device.str("name"),
        "android_version" to device.str("android_version"),
        "app_version" to device.str("app_version"),
        "last_seen_display" to runCatching {
            OffsetDateTime.parse(device.str("last_seen")).atZoneSameInstant(SAO_PAULO).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
        }.getOrDefault(""),
        "short_id" to device.str("device_id").takeLast(6).uppercase(),
    )

    private fun appState(account: Map<String, Any?>, licence: Licence): Map<String, Any?> {
        val provider = account.obj("provider").orEmpty()
        return linkedMapOf(
            "is_trial" to account.bool("is_trial"),
            "trial_expires_at" to account.str("trial_expires_at"),
            "client_id" to account.long("client_id"),
            "active" to licence.active,
            "reason" to licence.reason,
            "message" to licence.message,
            "customer_name" to account.str("customer_name"),
            "expires_at" to licence.expiresAt,
            // Provider credentials are handed out only while the licence is active.
            "iptv" to linkedMapOf(
                "enabled" to licence.active,
                "server" to if (licence.active) server.providerUrl else "",
                "username" to if (licence.active) provider.str("username") else "",
                "password" to if (licence.active) provider.str("password") else "",
                "m3u_url" to "",
            ),
            "provisioning_version" to (account.long("provisioning_version").takeIf { it > 0 } ?: 1L),
            "banners" to data.banners["home"],
            "home_featured" to data.app["home_featured"],
            "appearance" to data.app["appearance"],
            "offline_grace_seconds" to data.app.long("offline_grace_seconds"),
            "catalog_provider" to mapOf("key" to data.app.str("provider_key")),
            "trial_duration_hours" to trialHours(),
        )
    }

    private fun trialHours(): Int = data.app.int("trial_duration_hours").takeIf { it > 0 } ?: 72

    private fun state(call: Call): Reply {
        val (_, account) = authed(call)
        val licence = licence(account)
        val state = appState(account, licence)
        val hash = Media.sha256(Json.write(state))
        val changed = call.param("known_hash") != hash
        return server.json(
            linkedMapOf(
                "ok" to true,
                "active" to licence.active,
                "reason" to licence.reason,
                "message" to licence.message,
                "changed" to changed,
                "state_hash" to hash,
                "state" to if (changed) state else null,
                "server_time" to nowIso(),
            ),
        )
    }

    private fun passwordRecovery(call: Call): Reply {
        val email = call.param("email").trim().lowercase()
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) throw Refusal(422, "Informe um e-mail válido.")
        data.accounts.firstOrNull { it.str("email").equals(email, ignoreCase = true) }
            ?: throw Refusal(404, "Não encontramos uma conta com este e-mail.")
        val masked = email.first() + "***@" + email.substringAfter('@')
        return server.json(mapOf("ok" to true, "message" to "Enviamos um link para redefinir a senha para $masked."))
    }

    private fun heartbeat(call: Call): Reply {
        val (session, _) = authed(call)
        synchronized(lock) {
            devicesOf(session.username).firstOrNull { it.str("device_id") == session.deviceId }?.apply {
                put("last_seen", nowIso())
                call.param("app_version").takeIf { it.isNotBlank() }?.let { put("app_version", it) }
            }
        }
        return server.json(mapOf("ok" to true, "message" to ""))
    }

    private fun telemetry(call: Call): Reply {
        authed(call)
        val events = runCatching { Json.read(call.param("events_json").toByteArray()) }.getOrNull() as? List<*>
            ?: throw Refusal(422, "events_json deve ser uma lista JSON.")
        return server.json(mapOf("ok" to true, "message" to "", "accepted" to events.size))
    }

    // ---- account, plans, payments, referrals ---------------------------------------------

    private fun account(call: Call): Reply {
        val (session, account) = authed(call)
        val licence = licence(account)
        val subscription = account.obj("subscription")
        val plan = subscription?.let { sub -> data.plans.firstOrNull { it.long("id") == sub.long("plan_id") } }
        val expires = licence.expiresAt
        val daysLeft = expires.takeIf { it.isNotBlank() }?.let { ChronoUnit.DAYS.between(LocalDate.now(SAO_PAULO), LocalDate.parse(it)) }
        val lifetime = subscription?.bool("is_lifetime") == true
        val status = when {
            licence.active -> "active"
            licence.reason == "awaiting_credential" -> "awaiting_credential"
            subscription != null -> "expired"
            else -> "none"
        }
        val devices = synchronized(lock) { devicesOf(session.username).map(::linkedDevice) }
        val accesses = account.maps("accesses").ifEmpty {
            listOf(mapOf("id" to account.long("client_id"), "username" to account.str("username")))
        }.map { access ->
            linkedMapOf<String, Any?>(
                "id" to access.long("id"),
                "username" to access.str("username"),
                "plan_name" to plan?.str("name").orEmpty(),
                "price" to (plan?.double("price") ?: 0.0),
                "expires_at" to expires,
                "expires_at_display" to display(expires),
                "days_left" to daysLeft,
                "license_active" to licence.active,
                "is_lifetime" to lifetime,
            )
        }
        return server.json(
            linkedMapOf(
                "ok" to true,
                "is_lifetime" to lifetime,
                "billing_scope" to account.str("billing_scope").ifBlank { "accesses" },
                "customer_name" to account.str("customer_name"),
                "username" to account.str("username"),
                "license_active" to licence.active,
                "license_status" to status,
                "expires_at" to expires,
                "expires_at_display" to display(expires),
                "days_left" to daysLeft,
                "accesses" to accesses,
                "subscription" to subscription?.let { sub ->
                    linkedMapOf(
                        "plan_id" to sub.long("plan_id"),
                        "plan_name" to plan?.str("name").orEmpty(),
                        "description" to plan?.str("description").orEmpty(),
                        "badge" to plan?.str("badge").orEmpty(),
                        "price" to (plan?.double("price") ?: 0.0),
                        "price_display" to plan?.str("price_display").orEmpty(),
                        "duration_days" to (plan?.long("duration_days") ?: 0L),
                        "max_devices" to maxDevices(account),
                        "status" to sub.str("status"),
                        "started_at" to sub.str("started_at"),
                        "expires_at" to sub.str("expires_at"),
                    )
                },
                "devices" to linkedMapOf(
                    "used" to devices.size,
                    "max" to maxDevices(account),
                    "items" to devices,
                    "slots" to account.maps("slots"),
                ),
                "billing" to linkedMapOf(
                    "method" to "pix",
                    "pending_payments" to synchronized(lock) { payments.count { it["username"] == session.username } },
                ),
                "referrals" to referralSummary(account),
                "message" to licence.message,
            ),
        )
    }

    private fun plans(call: Call): Reply {
        val (_, account) = authed(call)
        return server.json(
            mapOf(
                "ok" to true,
                "message" to "",
                "current_plan_id" to (account.obj("subscription")?.long("plan_id") ?: 0L),
                "plans" to data.plans,
            ),
        )
    }

    private fun paymentCreate(call: Call): Reply {
        val (session, account) = authed(call)
        val plan = data.plans.firstOrNull { it.str("id") == call.param("plan_id") } ?: throw Refusal(422, "Plano não encontrado.")
        val requestKey = call.param("request_key").trim()
        if (requestKey.isEmpty()) throw Refusal(422, "Pedido sem identificação (request_key).")
        synchronized(lock) {
            payments.firstOrNull { it["username"] == session.username && it["request_key"] == requestKey }?.let {
                return server.json(mapOf("ok" to true, "message" to "Pix já gerado para este pedido.", "payment" to publicPayment(it), "plan" to paymentPlan(plan)))
            }
        }
        val items = ArrayList<Map<String, Any?>>()
        val accesses = call.param("accesses")
        val slots = call.param("device_slots")
        when {
            accesses.isNotBlank() -> {
                val own = account.maps("accesses").map { it.long("id") }.ifEmpty { listOf(account.long("client_id")) }
                val requested = (runCatching { Json.read(accesses.toByteArray()) }.getOrNull() as? List<*>)
                    ?.filterIsInstance<Map<String, Any?>>() ?: throw Refusal(422, "Lista de acessos inválida.")
                requested.forEach { access ->
                    if (access.long("client_id") !in own) throw Refusal(422, "Acesso ${access.long("client_id")} não pertence a esta conta.")
                    val accessPlan = data.plans.firstOrNull { it.long("id") == access.long("plan_id") }
                        ?: throw Refusal(422, "Plano ${access.long("plan_id")} não encontrado.")
                    items += item(access.long("client_id"), accessPlan)
                }
            }
            slots.isNotBlank() -> {
                val own = account.maps("slots").map { it.long("id") }
                val requested = (runCatching { Json.read(slots.toByteArray()) }.getOrNull() as? List<*>)
                    ?.map { (it as? Number)?.toLong() ?: 0L } ?: throw Refusal(422, "Lista de aparelhos inválida.")
                if (requested.isEmpty() || requested.any { it !in own }) throw Refusal(422, "Selecione aparelhos desta conta.")
                requested.forEach { items += item(account.long("client_id"), plan) + ("slot_id" to it) }
            }
            else -> items += item(account.long("client_id"), plan)
        }
        val amount = Math.round(items.sumOf { it["amount"] as Double } * 100) / 100.0
        val txid = "TV" + (1..23).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
        val pix = data.app.obj("pix").orEmpty()
        val payload = Media.pixPayload(
            pix.str("key").ifBlank { "pagamentos@torrevia.invalid" }, amount,
            pix.str("merchant_name").ifBlank { "TORREVIA" }, pix.str("merchant_city").ifBlank { "SAO PAULO" }, txid,
        )
        val payment = synchronized(lock) {
            linkedMapOf<String, Any?>(
                "payment_id" to nextPaymentId++,
                "username" to session.username,
                "request_key" to requestKey,
                "items" to items,
                "fulfillment_status" to "pending",
                "provider" to "pix",
                "provider_payment_id" to txid,
                "status" to "pending",
                "status_detail" to "pending_waiting_transfer",
                "amount" to amount,
                "qr_code_base64" to Base64.getEncoder().encodeToString(Media.qrPng(payload)),
                "pix_payload" to payload,
                "created_at" to nowIso(),
                "paid_at" to "",
            ).also { payments += it }
        }
        return server.json(mapOf("ok" to true, "message" to "Pix gerado. Pague pelo app do seu banco.", "payment" to publicPayment(payment), "plan" to paymentPlan(plan)))
    }

    private fun item(clientId: Long, plan: Map<String, Any?>): Map<String, Any?> = linkedMapOf(
        "client_id" to clientId,
        "plan_id" to plan.long("id"),
        "plan_name" to plan.str("name"),
        "amount" to plan.double("price"),
    )

    private fun paymentPlan(plan: Map<String, Any?>): Map<String, Any?> = linkedMapOf(
        "is_lifetime" to plan.bool("is_lifetime"),
        "id" to plan.long("id"),
        "name" to plan.str("name"),
        "price" to plan.double("price"),
        "price_display" to plan.str("price_display"),
        "duration_days" to plan.long("duration_days"),
    )

    private fun publicPayment(payment: Map<String, Any?>): Map<String, Any?> = payment - setOf("username", "request_key")

    private fun paymentStatus(call: Call): Reply {
        val (session, account) = authed(call)
        val id = call.param("payment_id").toLongOrNull() ?: throw Refusal(422, "payment_id inválido.")
        val payment = synchronized(lock) {
            payments.firstOrNull { (it["payment_id"] as Int).toLong() == id && it["username"] == session.username }
        } ?: throw Refusal(404, "Pagamento não encontrado.")
        val licence = licence(account)
        return server.json(
            linkedMapOf(
                "ok" to true,
                "payment" to publicPayment(payment),
                "status_label" to "Aguardando pagamento",
                "license_active" to licence.active,
                "license_expires_at" to licence.expiresAt,
                "license_expires_at_display" to display(licence.expiresAt),
                "message" to "",
            ),
        )
    }

    private fun portalLink(call: Call): Reply {
        authed(call)
        val destination = call.param("destination")
        if (destination !in setOf("index", "withdraw", "referrals")) throw Refusal(422, "Destino desconhecido: $destination")
        return server.json(mapOf("ok" to true, "url" to "${server.baseUrl}portal/$destination?code=${token().take(16)}", "message" to ""))
    }

    private fun trialSignup(call: Call): Reply {
        val (_, account) = authed(call)
        if (!account.bool("is_trial")) return server.json(mapOf("ok" to false, "message" to "Este acesso não é um teste grátis."))
        return server.json(mapOf("ok" to true, "url" to "${server.baseUrl}portal/signup?trial=${account.long("client_id")}", "message" to ""))
    }

    private fun referralSummary(account: Map<String, Any?>): Map<String, Any?> {
        val mine = data.referrals.obj(account.str("username").lowercase()).orEmpty()
        val network = mine.maps("network")
        return linkedMapOf(
            "code" to mine.str("code"),
            "link" to if (mine.str("code").isBlank()) "" else "${server.baseUrl}portal/r/${mine.str("code")}",
            "invited" to network.size,
            "active" to network.count { it.str("status") == "active" },
            "balance" to mine.double("balance"),
            "balance_display" to money(mine.double("balance")),
            "levels" to mine.maps("levels").map { it + ("amount_display" to money(it.double("amount"))) },
        )
    }

    private fun referralsSummary(call: Call): Reply {
        val (_, account) = authed(call)
        val summary = referralSummary(account)
        return server.json(mapOf("ok" to true, "message" to "", "summary" to summary, "levels" to summary["levels"]))
    }

    private fun referralsNetwork(call: Call): Reply {
        val (_, account) = authed(call)
        val limit = call.param("limit").toIntOrNull()?.coerceIn(1, 200) ?: 60
        val network = data.referrals.obj(account.str("username").lowercase())?.maps("network").orEmpty()
        return server.json(mapOf("ok" to true, "message" to "", "total" to network.size, "items" to network.take(limit)))
    }

    // ---- banner and updates ---------------------------------------------------------------

    private fun startupBanner(call: Call): Reply {
        authed(call)
        val variant = call.param("variant").ifBlank { "mobile" }
        val banner = data.banners.maps("startup").firstOrNull {
            it.bool("active") && (it.str("variant") == variant || it.str("variant") == "all")
        }
        return server.json(mapOf("ok" to true, "message" to "", "banner" to banner?.let { mapOf("id" to it.long("id"), "title" to it.str("title"), "image_url" to it.str("image_url")) }))
    }

    private fun appUpdate(call: Call): Reply {
        authed(call)
        val update = data.update
        return when (call.param("action")) {
            "check" -> {
                val current = call.param("current_version_code").toLongOrNull() ?: throw Refusal(422, "current_version_code inválido.")
                val forApp = update.str("app").isBlank() || update.str("app") == call.param("app")
                if (update.long("version_code") <= current || !forApp) {
                    server.json(mapOf("ok" to true, "update_available" to false, "message" to "Você já está na versão mais recente."))
                } else {
                    server.json(
                        mapOf(
                            "ok" to true,
                            "update_available" to true,
                            "message" to "",
                            "version" to linkedMapOf(
                                "id" to update.long("id"),
                                "version_code" to update.long("version_code"),
                                "version_name" to update.str("version_name"),
                                "changelog" to update.str("changelog"),
                                "mandatory" to update.bool("mandatory"),
                                "apk_size_bytes" to updateFile.size,
                                "sha256" to Media.sha256(updateFile),
                                "download_url" to "${server.baseUrl}downloads/TorreVia-${update.long("version_code")}.apk",
                            ),
                        ),
                    )
                }
            }
            "event" -> {
                val events = setOf(
                    "available", "download_started", "downloaded", "verified", "error",
                    "install_permission_required", "install_opened", "dismissed", "installed",
                )
                if (call.param("event") !in events) throw Refusal(422, "Evento desconhecido: ${call.param("event")}")
                server.json(mapOf("ok" to true, "message" to ""))
            }
            else -> throw Refusal(422, "Ação desconhecida: ${call.param("action")}")
        }
    }

    // ---- catalog helpers ------------------------------------------------------------------

    private fun searchPopular(call: Call): Reply {
        licensed(call)
        val limit = call.param("limit").toIntOrNull()?.coerceIn(1, 30) ?: 10
        val items = data.app.maps("popular_searches").sortedByDescending { it.long("search_count") }.take(limit)
        return server.json(mapOf("ok" to true, "message" to "", "items" to items))
    }

    private fun mediaMetadata(call: Call): Reply {
        licensed(call)
        val items = call.json.maps("items")
        if (items.size > 20) throw Refusal(422, "No máximo 20 itens por consulta.")
        val found = items.map { request ->
            val key = request.str("key")
            val type = request.str("type").ifBlank { key.substringBefore(':') }
            val id = key.substringAfter(':', "")
            val row = when (type) {
                "movie" -> data.movies.maps("movies").firstOrNull { it.str("stream_id") == id }
                    ?: data.movies.maps("movies").firstOrNull { it.str("name").equals(request.str("title"), true) }
                "series" -> data.series.maps("series").firstOrNull { it.str("series_id") == id }
                    ?: data.series.maps("series").firstOrNull { it.str("name").equals(request.str("title"), true) }
                else -> null
            }
            if (row == null) {
                mapOf("key" to key, "found" to false)
            } else {
                linkedMapOf(
                    "key" to key,
                    "found" to true,
                    "title" to row.str("name"),
                    "poster" to row.str(if (type == "movie") "stream_icon" else "cover"),
                    "backdrop" to row.str("backdrop"),
                    "synopsis" to row.str("plot"),
                    "year" to row.str("year"),
                    "duration" to row.str("duration").ifBlank { row.str("episode_run_time") },
                    "genre" to row.str("genre"),
                    "director" to row.str("director"),
                    "cast" to row.str("cast"),
                    "rating" to row.str("rating"),
                    "imdb_rating" to row.str("imdb_rating"),
                )
            }
        }
        return server.json(mapOf("ok" to true, "message" to "", "items" to found))
    }

    private fun resumeFrame(call: Call): Reply {
        val (session, _) = licensed(call)
        if (call.method == "GET") {
            val bytes = resumeFrames["${session.username}|${call.param("content_type")}|${call.param("content_id")}"]
                ?: throw Refusal(404, "Sem quadro salvo para este conteúdo.")
            return Reply(200, "image/jpeg", bytes)
        }
        val frame = call.parts["frame"]?.bytes ?: throw Refusal(422, "Envie o quadro (frame).")
        if (frame.isEmpty() || frame.size > 250_000) throw Refusal(413, "Quadro vazio ou maior que 250000 bytes.")
        val type = call.param("content_type")
        if (type !in setOf("movie", "episode") || call.param("content_id").isBlank()) throw Refusal(422, "Conteúdo inválido.")
        resumeFrames["${session.username}|$type|${call.param("content_id")}"] = frame
        return server.json(mapOf("ok" to true, "message" to ""))
    }

    private fun contentExists(type: String, id: String): Boolean = when (type) {
        "movie" -> data.movies.maps("movies").any { it.str("stream_id") == id }
        "episode" -> data.series.maps("series").any { series ->
            series.maps("seasons").any { season -> season.maps("episodes").any { it.str("id") == id } }
        }
        else -> false
    }

    /** Frames uploaded through the distributed preview, plus sprites made for [durationMs]. */
    private fun manifest(type: String, id: String, durationMs: Long): Map<String, Any?> {
        val frames = previewFrames["$type:$id"]
        // Sprites and distributed frames share the 5 s slots the player claims.
        val interval = 5_000L
        val total = if (durationMs > 0) ((durationMs + interval - 1) / interval).coerceAtMost(200).toInt() else 0
        val sprites = (total + 19) / 20
        return linkedMapOf(
            "sprite_urls" to (0 until sprites).map { "/images/preview_${type}_${id}_$it.png" },
            "columns" to 5,
            "rows" to 4,
            "interval_ms" to interval,
            "total_frames" to total,
            "distributed_frame_base_url" to "${server.baseUrl}api/v1/preview_frames/$type/$id",
            "distributed_ready_frames" to frames?.keys?.toList().orEmpty(),
            "revision" to (frames?.size ?: 0).toString(),
        )
    }

    private fun seekPreview(call: Call): Reply {
        licensed(call)
        val body = call.json
        val type = body.str("type")
        val id = body.str("content_id")
        if (!contentExists(type, id)) return server.json(mapOf("ok" to false, "status" to "failed", "message" to "Conteúdo não encontrado."))
        val duration = body.long("duration_ms")
        return when {
            duration > 0 && body.bool("generate_if_missing") ->
                server.json(mapOf("ok" to true, "status" to "ready", "message" to "", "manifest" to manifest(type, id, duration), "retry_after_ms" to 5_000))
            duration > 0 ->
                server.json(mapOf("ok" to true, "status" to "missing", "message" to "", "manifest" to manifest(type, id, 0), "retry_after_ms" to 5_000))
            else ->
                server.json(mapOf("ok" to true, "status" to "processing", "message" to "Aguardando a duração do vídeo.", "manifest" to manifest(type, id, 0), "retry_after_ms" to 5_000))
        }
    }

    private fun previewClaim(call: Call): Reply {
        val (session, _) = licensed(call)
        val body = call.json
        val type = body.str("type")
        val id = body.str("content_id")
        val duration = body.long("duration_ms")
        if (!contentExists(type, id) || duration <= 0) {
            return server.json(mapOf("ok" to false, "enabled" to true, "message" to "Conteúdo não encontrado ou sem duração."))
        }
        val frameIndex = (body.long("target_ms").coerceAtLeast(0) / 5_000L).toInt()
        val slots = ((duration + 4_999) / 5_000L).toInt()
        val frames = previewFrames.getOrPut("$type:$id") { ConcurrentSkipListMap() }
        val now = System.currentTimeMillis()
        leases.values.removeIf { (it["expires_at"] as Long) < now }
        val base = linkedMapOf<String, Any?>(
            "ok" to true,
            "enabled" to true,
            "frame_index" to frameIndex,
            "timestamp_ms" to frameIndex * 5_000L,
            "interval_ms" to 5_000,
            "complete" to (frames.size >= slots),
            "retry_after_ms" to 5_000,
            "coverage" to manifest(type, id, 0),
        )
        if (frames.containsKey(frameIndex)) return server.json(base + mapOf("needed" to false, "already_ready" to true))
        val taken = leases.values.any { it["key"] == "$type:$id" && it["frame"] == frameIndex && it["username"] != session.username }
        if (taken) return server.json(base + mapOf("needed" to false, "busy" to true, "retry_after_ms" to 3_000))
        val lease = token()
        leases[lease] = mapOf("key" to "$type:$id", "frame" to frameIndex, "username" to session.username, "expires_at" to now + 60_000L)
        return server.json(base + mapOf("needed" to true, "lease_token" to lease))
    }

    private fun previewUpload(call: Call): Reply {
        licensed(call)
        val lease = leases.remove(call.param("lease_token"))
        if (lease == null || (lease["expires_at"] as Long) < System.currentTimeMillis()) throw Refusal(409, "Reserva do quadro expirada.")
        val frame = call.parts["frame"]?.bytes ?: throw Refusal(422, "Envie o quadro (frame).")
        if (frame.isEmpty() || frame.size > 500_000) throw Refusal(413, "Quadro vazio ou grande demais.")
        val key = lease["key"] as String
        val index = lease["frame"] as Int
        val frames = previewFrames.getOrPut(key) { ConcurrentSkipListMap() }
        val duplicate = frames.putIfAbsent(index, frame) != null
        val (type, id) = key.substringBefore(':') to key.substringAfter(':')
        return server.json(
            linkedMapOf(
                "ok" to true,
                "duplicate" to duplicate,
                "message" to "",
                "frame_index" to index,
                "frame_url" to "${server.baseUrl}api/v1/preview_frames/$type/$id/frame_${index.toString().padStart(6, '0')}.jpg",
                "manifest" to manifest(type, id, 0),
            ),
        )
    }

    private fun previewFrame(name: String): Reply {
        val parts = name.split('/')
        val index = parts.getOrNull(3)?.removePrefix("frame_")?.removeSuffix(".jpg")?.toIntOrNull()
        val bytes = index?.let { previewFrames["${parts[1]}:${parts[2]}"]?.get(it) } ?: throw Refusal(404, "Quadro não encontrado.")
        return Reply(200, "image/jpeg", bytes)
    }

    // ---- helpers --------------------------------------------------------------------------

    /** Whether the provider credentials belong to an account whose licence is active. */
    fun providerAccount(username: String, password: String): Map<String, Any?>? = data.accounts.firstOrNull {
        val provider = it.obj("provider")
        provider != null && provider.str("username") == username && provider.str("password") == password &&
            username.isNotBlank() && licence(it).active
    }

    private fun token(): String = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun display(date: String): String =
        runCatching { LocalDate.parse(date).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) }.getOrDefault("")

    private fun money(value: Double): String = "R$ " + String.format(Locale.US, "%.2f", value).replace('.', ',')
}
