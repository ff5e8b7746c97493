/*
 * Keeps the signed-in session and publishes it as a SessionUiState flow. Login, trial start and
 * device switch all pass through consumeLoginResponse, which saves the token and state to the
 * secure store; bootstrap restores that store and then refresh revalidates it with the backend,
 * while heartbeat reports activity and ends the session when the backend rejects it. Replies in
 * bootstrap, refresh and heartbeat are applied only through the response guard, so one that
 * started before a login, logout or session end is dropped instead of overwriting the newer
 * session.
 */
package br.com.torrevia.iptv.core.provisioning

import br.com.torrevia.iptv.BuildConfig
import br.com.torrevia.iptv.core.model.AppAppearance
import br.com.torrevia.iptv.core.model.Banner
import br.com.torrevia.iptv.core.model.ClientState
import br.com.torrevia.iptv.core.model.HomeFeatured
import br.com.torrevia.iptv.core.model.HomeFeaturedItem
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.network.AppStateDto
import android.content.Context
import android.os.Build
import android.os.SystemClock
import br.com.torrevia.iptv.core.model.TrialDuration
import br.com.torrevia.iptv.core.network.AppLoginResponse
import br.com.torrevia.iptv.core.network.StartupBannerDto
import br.com.torrevia.iptv.core.network.TorreViaApi
import br.com.torrevia.iptv.core.security.SecureSessionStore
import br.com.torrevia.iptv.core.security.StoredSession
import br.com.torrevia.iptv.core.telemetry.NetworkProfile
import br.com.torrevia.iptv.core.telemetry.NetworkProfileResolver
import br.com.torrevia.iptv.core.telemetry.Telemetry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.HttpException

/**
 * The caller supplies hash. lastValidatedAt is stamped when this runs, and provisioningVersion comes
 * from the top level rather than from iptv.
 */
fun AppStateDto.toDomain(hash: String): ClientState =
    ClientState(
        isTrial = isTrial,
        trialExpiresAt = trialExpiresAt,
        clientId = clientId,
        active = active,
        reason = reason,
        message = message,
        customerName = customerName,
        expiresAt = expiresAt,
        provisioning = IptvProvisioning(
            enabled = iptv.enabled,
            server = iptv.server,
            username = iptv.username,
            password = iptv.password,
            m3uUrl = iptv.m3uUrl,
            version = provisioningVersion
        ),
        banners = banners.map {
            // Banner is built positionally, so the argument order here has to match its
            // constructor's parameter order.
            Banner(
                it.id, it.title, it.subtitle, it.badge, it.buttonText, it.imageUrl,
                it.contentType, it.contentId, it.contentSection, it.logoUrl,
                it.mobileImageUrl, it.mobileLogoUrl,
            )
        },
        homeFeatured = HomeFeatured(
            movies = homeFeatured.movies.map {
                // Movies, series and platforms share this mapping; containerExt becomes
                // containerExtension.
                HomeFeaturedItem(
                    contentType = it.contentType,
                    contentId = it.contentId,
                    title = it.title,
                    poster = it.poster,
                    backdrop = it.backdrop,
                    categoryId = it.categoryId,
                    categoryName = it.categoryName,
                    containerExtension = it.containerExt,
                )
            },
            series = homeFeatured.series.map {
                HomeFeaturedItem(
                    contentType = it.contentType,
                    contentId = it.contentId,
                    title = it.title,
                    poster = it.poster,
                    backdrop = it.backdrop,
                    categoryId = it.categoryId,
                    categoryName = it.categoryName,
                    containerExtension = it.containerExt,
                )
            },
            platforms = homeFeatured.platforms.map {
                HomeFeaturedItem(
                    contentType = it.contentType,
                    contentId = it.contentId,
                    title = it.title,
                    poster = it.poster,
                    backdrop = it.backdrop,
                    categoryId = it.categoryId,
                    categoryName = it.categoryName,
                    containerExtension = it.containerExt,
                )
            },
        ),
        appearance = AppAppearance(
            logoUrl = appearance.logoUrl,
            tagline = appearance.tagline,
            tileTvUrl = appearance.tileTvUrl,
            tileMoviesUrl = appearance.tileMoviesUrl,
            tileSeriesUrl = appearance.tileSeriesUrl,
            bgHomeUrl = appearance.bgHomeUrl,
            bgTvUrl = appearance.bgTvUrl,
            bgFootballUrl = appearance.bgFootballUrl,
            bgMoviesUrl = appearance.bgMoviesUrl,
            bgSeriesUrl = appearance.bgSeriesUrl,
            bgSearchUrl = appearance.bgSearchUrl,
            homePromoBannerUrl = appearance.homePromoBannerUrl,
        ),
        stateHash = hash,
        lastValidatedAt = System.currentTimeMillis(),
        offlineGraceSeconds = offlineGraceSeconds,
        providerKey = catalogProvider.key,
        trialDurationHours = trialDurationHours,
    )

/**
 * deviceId is sent with login, trial and eligibility calls; http feeds the network profile
 * resolver used by heartbeat.
 */
class SessionRepository(
    private val api: TorreViaApi,
    private val secureStore: SecureSessionStore,
    private val deviceId: String,
    private val appContext: Context,
    http: OkHttpClient,
) {
    // Starts as Booting until bootstrap or a later call publishes LoggedOut, Ready or Blocked.
    private val _uiState = MutableStateFlow<SessionUiState>(SessionUiState.Booting)
    val uiState: StateFlow<SessionUiState> = _uiState.asStateFlow()

    // Default label until trialEligible gets an ok reply and replaces it with the label for the
    // backend's trial duration.
    private val _trialDurationLabel = MutableStateFlow("3 dias")
    val trialDurationLabel: StateFlow<String> = _trialDurationLabel.asStateFlow()

    /** Revision guard: responses are only applied while no newer session
     *  change has replaced the revision they started with. */
    private val responses = SessionResponseGuard()

    /** Elapsed-realtime instant at which the current trial ends, or null when
     *  the session has no trial deadline. */
    private var trialDeadlineElapsed: Long? = null
    // Resolves the public IP, provider and location data sent with each heartbeat.
    private val networkProfileResolver = NetworkProfileResolver(appContext, http)

    // Token plus last known state; null when logged out or after the backend ended the session.
    // Volatile so other threads see the latest session.
    @Volatile
    private var stored: StoredSession? = null
    /** Set once the backend has returned a full state in this session; until
     * then refresh sends no known state hash. */
    @Volatile
    private var receivedFullState = false
    // Reset on each login, trial start or logout, so the next session may fetch the startup banner
    // again.
    private var startupBannerChecked = false

    /** Computes the local elapsed-realtime deadline matching the backend trial instant. */
    private fun updateTrialDeadline(state: ClientState, serverTime: String) {
        // A blank expiry clears the deadline; a parse failure sets the deadline to now, so
        // enforceTrialDeadline treats the trial as ended.
        trialDeadlineElapsed = state.trialExpiresAt.takeIf { it.isNotBlank() }?.let { expiresAt ->
            runCatching {
                // The remaining time comes from the server clock and is anchored to
                // elapsedRealtime, so changing the device's wall clock does not move it. E.g. an
                // expiry one hour after serverTime gives elapsedRealtime() + 3,600,000.
                val remainingMs = parseTrialTime(expiresAt).time - parseTrialTime(serverTime).time
                // An expiry already in the past gives a deadline of now rather than one before it.
                SystemClock.elapsedRealtime() + remainingMs.coerceAtLeast(0)
            }.getOrElse { SystemClock.elapsedRealtime() }
        }
    }

    /** Marks the trial as expired once the local deadline passes, without
     * waiting for the backend. Sessions without a trial deadline are unaffected. */
    fun enforceTrialDeadline() {
        // Does nothing without a deadline, before it passes, or unless a Ready state is shown and
        // still active.
        val deadline = trialDeadlineElapsed ?: return
        if (SystemClock.elapsedRealtime() < deadline) return
        val ready = _uiState.value as? SessionUiState.Ready ?: return
        val state = ready.state ?: return
        if (!state.active) return
        // Only the UI flow changes; stored and the secure store keep the active state until a
        // refresh brings the backend's answer.
        _uiState.value = SessionUiState.Ready(
            state.copy(
                active = false,
                reason = "license_expired",
                message = "Seu teste grátis terminou. Escolha um plano para continuar.",
            ),
        )
    }

    // Runs on IO and answers false for unstable devices, on any failure, or when the reply is not
    // ok.
    suspend fun trialEligible(): Boolean = withContext(Dispatchers.IO) {
        // Aparelhos sem identificação estável não têm direito ao teste.
        if (!DeviceIdentity.isStableForTrial(appContext)) return@withContext false
        runCatching {
            val response = api.trialEligibility(deviceId)
            if (response.ok) {
                // The label is updated from any ok reply, eligible or not.
                _trialDurationLabel.value = TrialDuration.label(response.trialPolicy.durationHours)
            }
            response.ok && response.eligible
        }.getOrDefault(false)
    }

    suspend fun startTrial(): Result<ClientState> = withContext(Dispatchers.IO) {
        runCatching {
            // Checked before any network call, so an unstable device never starts a trial on the
            // backend.
            if (!DeviceIdentity.isStableForTrial(appContext)) {
                throw IllegalStateException("Este aparelho não fornece uma identificação estável para o teste. Entre com uma conta.")
            }
            val response = api.startTrial(
                deviceId = deviceId,
                appVersion = BuildConfig.VERSION_NAME,
                appVersionCode = BuildConfig.VERSION_CODE,
                deviceModel = Build.MODEL.orEmpty(),
                manufacturer = Build.MANUFACTURER.orEmpty(),
                androidVersion = Build.VERSION.RELEASE.orEmpty(),
            )
            // Same validation and persistence as login; a reply without token or state fails the
            // Result.
            consumeLoginResponse(response)
        }
    }

    /** Fetches the website signup URL for the current trial session. */
    suspend fun trialSignupUrl(): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // Needs a stored session for its bearer token; a missing session, a not-ok reply or a
            // blank URL fails the Result.
            val session = stored ?: error("Entre novamente para continuar.")
            val response = api.trialSignup("Bearer ${session.token}")
            if (!response.ok || response.url.isBlank()) {
                error(response.message.ifBlank { "Não foi possível abrir o cadastro." })
            }
            response.url
        }
    }

    suspend fun bootstrap() {
        // Read before the slow store load, so a login or logout that finishes meanwhile turns the
        // state writes below into no-ops.
        val bootGeneration = responses.revision()
        val local = withContext(Dispatchers.IO) { secureStore.load() }
        if (local == null) {
            responses.applyIfCurrent(bootGeneration) { _uiState.value = SessionUiState.LoggedOut }
            return
        }

        // Stops when the guard rejects, so a stale load neither replaces a newer session nor
        // triggers a refresh.
        if (!responses.applyIfCurrent(bootGeneration) { stored = local }) return
        // The cached state is shown only while it is still offline-eligible;
        // the silent refresh below confirms it with the backend.
        if (isOfflineEligible(local.state)) {
            responses.applyIfCurrent(bootGeneration) {
                _uiState.value = SessionUiState.Ready(local.state, offline = true)
            }
        }
        // Runs even when the cache was not shown, so a non-eligible cache stays on Booting until
        // the backend answers.
        refresh(silent = true)
    }

    suspend fun requestPasswordRecovery(email: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            try {
                // The address is trimmed and lower-cased before sending.
                val response = api.requestPasswordRecovery(email.trim().lowercase())
                if (!response.ok) error(response.message.ifBlank { "Não foi possível solicitar o link agora." })
                // A blank success message becomes a neutral one that does not reveal whether the
                // address is registered.
                response.message.ifBlank {
                    "Se este e-mail estiver cadastrado, você receberá um link para redefinir a senha."
                }
            } catch (e: HttpException) {
                // Prefer the server's message from the error body when present.
                val serverMessage = runCatching {
                    // A missing or non-JSON body makes the parse throw, which falls back to the
                    // generic message below.
                    JSONObject(e.response()?.errorBody()?.string() ?: "").optString("message")
                }.getOrDefault("")
                error(serverMessage.ifBlank { "Não foi possível solicitar o link agora. Tente novamente mais tarde." })
            }
        }
    }

    suspend fun login(username: String, password: String): Result<ClientState> = withContext(Dispatchers.IO) {
        runCatching {
            // The username is trimmed; the password is sent exactly as typed.
            val response = api.login(
                username = username.trim(),
                password = password,
                deviceId = deviceId,
                appVersion = BuildConfig.VERSION_NAME,
                appVersionCode = BuildConfig.VERSION_CODE,
                deviceModel = Build.MODEL.orEmpty(),
                manufacturer = Build.MANUFACTURER.orEmpty(),
                androidVersion = Build.VERSION.RELEASE.orEmpty(),
            )
            // Device-limit rejections surface a typed exception carrying the
            // linked devices and the challenge for the switch call.
            if (!response.ok && response.reason == "device_limit") {
                // A limit of 0 or less from the backend becomes 1.
                throw DeviceLimitException(
                    challenge = response.deviceChallenge,
                    devices = response.devices,
                    maxDevices = response.maxDevices.coerceAtLeast(1),
                    incomingDeviceLabel = response.incomingDeviceLabel,
                    message = response.message.ifBlank { "O limite de dispositivos foi atingido." },
                )
            }
            consumeLoginResponse(response)
        }.onFailure {
            // A device-limit failure leaves the UI state unchanged; any other failure logs out
            // unless a session is already Ready.
            if (it !is DeviceLimitException && _uiState.value !is SessionUiState.Ready) {
                _uiState.value = SessionUiState.LoggedOut
            }
        }
    }

    /** Completes a device-limit login by replacing the chosen linked device. */
    suspend fun resolveDeviceConflict(
        challenge: String,
        removeDeviceId: String,
    ): Result<ClientState> = withContext(Dispatchers.IO) {
        runCatching {
            // Pass the challenge from DeviceLimitException; a granted reply goes through the same
            // persistence as login.
            val response = api.appDeviceSwitch(challenge, removeDeviceId)
            consumeLoginResponse(response)
        }.onFailure {
            // Unlike login, every failure here logs out unless a session is already Ready.
            if (_uiState.value !is SessionUiState.Ready) {
                _uiState.value = SessionUiState.LoggedOut
            }
        }
    }

    /** Shared validation and persistence for login, trial and device-switch
     *  responses that grant a token. */
    private fun consumeLoginResponse(response: AppLoginResponse): ClientState {
        // Rejects replies that are not ok or lack a token or state, with a generic message when
        // the backend sends none.
        if (!response.ok || response.token.isNullOrBlank() || response.state == null) {
            error(response.message.ifBlank { "Não foi possível entrar." })
        }

        // Inactive accounts still get in when expired or awaiting a credential, which
        // sessionAccessGate routes to the plans or the provisioning wait.
        if (!response.active && response.reason !in setOf("license_expired", "awaiting_credential")) {
            error(response.message.ifBlank { "Acesso indisponível." })
        }
        val state = response.state.toDomain(response.stateHash)
        // Cada autenticação bem-sucedida substitui a sessão atual pela nova.
        responses.replace {
            updateTrialDeadline(state, response.serverTime)
            // The next refresh sends no known hash and so asks for the full state.
            receivedFullState = false
            startupBannerChecked = false
            val nextSession = StoredSession(token = response.token, state = state)
            secureStore.save(nextSession)
            stored = nextSession
            _uiState.value = SessionUiState.Ready(state)
        }
        return state
    }

    /** [force] sends no known state hash, so the backend answers with the full state. */
    suspend fun refresh(silent: Boolean = false, force: Boolean = false): Result<ClientState> = withContext(Dispatchers.IO) {
        // Captured before the network call; a session change during the call turns the result and
        // the failure handling below into no-ops.
        val refreshGeneration = responses.revision()
        // Fails at once without a stored session, touching no state.
        val current = stored ?: return@withContext Result.failure(IllegalStateException("Sem sessão"))
        runCatching {
            // An empty knownHash, on the session's first refresh or with force, asks for the full
            // state; otherwise the reply may carry only status fields.
            val response = api.state(
                authorization = "Bearer ${current.token}",
                knownHash = if (receivedFullState && !force) current.state.stateHash else "",
            )
            // AccessDenied marks a backend rejection; the failure handler below ends the session
            // for it.
            if (!response.ok) throw AccessDenied(response.message.ifBlank { "Acesso indisponível." })
            if (!response.active && response.reason !in setOf("license_expired", "awaiting_credential")) {
                throw AccessDenied(response.message.ifBlank { "Acesso indisponível." })
            }

            // The full state is used when the backend reports a change or an inactive account;
            // otherwise the saved state is patched.
            val state = if (response.state != null && (response.changed || !response.active)) {
                response.state.toDomain(response.stateHash)
            } else {
                // Sem estado completo, mantém o estado salvo e atualiza apenas
                // status, motivo, mensagem, hash e horário da validação.
                current.state.copy(
                    active = response.active,
                    reason = response.reason,
                    message = response.message,
                    stateHash = response.stateHash.ifBlank { current.state.stateHash },
                    lastValidatedAt = System.currentTimeMillis(),
                )
            }

            responses.applyIfCurrent(refreshGeneration) {
                // Only a reply that carried a full state lets later refreshes send the known hash.
                if (response.state != null) receivedFullState = true
                updateTrialDeadline(state, response.serverTime)
                val latestSession = current.copy(state = state)
                secureStore.save(latestSession)
                stored = latestSession
                val currentUi = _uiState.value as? SessionUiState.Ready
                // A silent refresh still republishes when the UI was offline or not Ready, the
                // backend reported a change, the account is inactive, or active, reason or message
                // differ; otherwise it only updates storage.
                val stateChanged = currentUi == null ||
                    currentUi.offline ||
                    response.changed ||
                    !state.active ||
                    currentUi.state?.active != state.active ||
                    currentUi.state?.reason != state.reason ||
                    currentUi.state.message != state.message
                if (!silent || stateChanged) {
                    _uiState.value = SessionUiState.Ready(state, offline = false)
                }
            }
            state
        }.onFailure { error ->
            if (error is CancellationException) throw error
            // Cancellation was rethrown first, so a cancelled refresh never ends or blocks the
            // session.
            responses.applyIfCurrent(refreshGeneration) {
                // Rejeição explícita encerra a sessão; outros erros mantêm o
                // estado salvo apenas se ele ainda for elegível offline.
                val sessionRejected = error is AccessDenied ||
                    (error as? HttpException)?.code() in setOf(401, 403)
                // E.g. HTTP 401 or an ok=false reply ends the session; a timeout keeps an
                // offline-eligible cache, blocks a visible refresh, and on a silent one logs out
                // only if nothing is Ready.
                if (sessionRejected) {
                    endSession("Este acesso foi alterado ou encerrado no portal. Entre novamente.")
                } else if (isOfflineEligible(current.state)) {
                    _uiState.value = SessionUiState.Ready(current.state, offline = true)
                } else if (!silent) {
                    _uiState.value = SessionUiState.Blocked("Não foi possível validar sua assinatura.")
                } else if (_uiState.value !is SessionUiState.Ready) {
                    _uiState.value = SessionUiState.LoggedOut
                }
            }
        }
    }

    suspend fun heartbeat(
        screen: String,
        contentType: String = "",
        contentTitle: String = "",
        playerState: String = "",
    ) {
        // Read before the slow location lookup and network call; a rejection ends the session only
        // if this revision still holds.
        val heartbeatGeneration = responses.revision()
        val session = stored ?: return
        // Cidade, região, país, coordenadas e fuso só são enviados com
        // consentimento; IP e dados do provedor seguem sempre.
        val consent = Telemetry.locationConsent(appContext)
        // A lookup failure falls back to a default profile, so the heartbeat is still sent.
        val deviceLocation = runCatching { networkProfileResolver.resolve() }.getOrDefault(NetworkProfile())
        try {
            val response = api.heartbeat(
                authorization = "Bearer ${session.token}",
                screen = screen,
                contentType = contentType,
                contentTitle = contentTitle,
                playerState = playerState,
                clientVersion = BuildConfig.VERSION_NAME,
                versionCode = BuildConfig.VERSION_CODE,
                deviceModel = Build.MODEL.orEmpty(),
                manufacturer = Build.MANUFACTURER.orEmpty(),
                androidVersion = Build.VERSION.RELEASE.orEmpty(),
                networkType = Telemetry.networkType(appContext),
                locationConsent = if (consent) "1" else "0",
                locationIp = deviceLocation.publicIp,
                locationCity = if (consent) deviceLocation.city else "",
                locationRegion = if (consent) deviceLocation.region else "",
                locationCountry = if (consent) deviceLocation.country else "",
                locationCountryCode = if (consent) deviceLocation.countryCode else "",
                locationLatitude = if (consent) deviceLocation.latitude else "",
                locationLongitude = if (consent) deviceLocation.longitude else "",
                locationTimezone = if (consent) deviceLocation.timezone else "",
                locationIsp = deviceLocation.isp,
                locationOrg = deviceLocation.org,
                locationAsn = deviceLocation.asn,
            )
            // A not-ok heartbeat is handled like HTTP 401 or 403.
            if (!response.ok) throw AccessDenied(response.message.ifBlank { "Acesso encerrado." })
            // Queued telemetry is sent only after a heartbeat the backend accepted.
            flushTelemetry(session)
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            // Other failures, such as network errors, are swallowed without changing any state.
            if (error is AccessDenied || (error as? HttpException)?.code() in setOf(401, 403)) {
                responses.applyIfCurrent(heartbeatGeneration) {
                    endSession("Este dispositivo ou usuário foi desvinculado no portal. Entre novamente.")
                }
            }
        }
    }

    private suspend fun flushTelemetry(session: StoredSession) {
        // Takes up to 40 queued events per call.
        val pending = Telemetry.takeBatch(max = 40)
        if (pending.isEmpty()) return
        // A thrown error becomes null, so it and a not-ok reply both lead to the restore below.
        val sent = runCatching {
            api.telemetryEvents(
                authorization = "Bearer ${session.token}",
                clientVersion = BuildConfig.VERSION_NAME,
                versionCode = BuildConfig.VERSION_CODE,
                events = Telemetry.toJson(pending),
            )
        }.getOrNull()
        // Não perde eventos quando o envio falha; eles voltam para a fila.
        if (sent?.ok != true) Telemetry.restore(pending)
    }

    /** Fetches the startup banner at most once per session; failures and
     * timeouts yield null. */
    suspend fun startupBannerOnce(): StartupBannerDto? {
        // The flag is set before the request, so a failed or timed-out fetch is not retried in
        // this session.
        if (startupBannerChecked) return null
        val current = stored ?: return null
        startupBannerChecked = true
        // 5,000 ms ceiling; errors and not-ok replies also yield null.
        return withTimeoutOrNull(5_000) {
            runCatching {
                api.startupBanner("Bearer ${current.token}").takeIf { it.ok }?.banner
            }.getOrNull()
        }
    }

    // Null when logged out or after the backend ended the session.
    fun token(): String? = stored?.token

    fun currentState(): ClientState? = stored?.state

    // Clears everything inside replace, so replies from the old session that arrive later are
    // discarded.
    fun logout() {
        responses.replace {
            stored = null
            receivedFullState = false
            startupBannerChecked = false
            trialDeadlineElapsed = null
            secureStore.clear()
            _uiState.value = SessionUiState.LoggedOut
        }
    }

    // Unlike logout, leaves the UI on Blocked with the message and keeps receivedFullState,
    // startupBannerChecked and the trial deadline as they are.
    private fun endSession(message: String) {
        responses.replace {
            stored = null
            secureStore.clear()
            _uiState.value = SessionUiState.Blocked(message)
        }
    }

    private fun isOfflineEligible(state: ClientState): Boolean {
        // Trial sessions and inactive accounts are never shown offline.
        if (!state.active || !state.trialExpiresAt.isNullOrBlank()) return false
        val age = System.currentTimeMillis() - state.lastValidatedAt
        // E.g. offlineGraceSeconds 86,400 allows a state validated up to 86,400,000 ms ago.
        if (age > state.offlineGraceSeconds * 1000L) return false
        // Também respeita a data de expiração salva.
        val expiresAt = state.expiresAt
        if (!expiresAt.isNullOrBlank()) {
            val expired = runCatching {
                // Compares whole days: today's date is formatted and parsed back to midnight, so
                // an expiry dated today still counts as valid.
                val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                format.isLenient = false
                // An unparsable date is not treated as expired.
                format.parse(expiresAt)?.before(format.parse(format.format(Date()))) == true
            }.getOrDefault(false)
            if (expired) return false
        }
        return true
    }
}
