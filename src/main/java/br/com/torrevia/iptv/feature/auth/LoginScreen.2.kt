/*
 * Renders the sign-in screen for TV and phone. Credentials are typed through two custom PIN views
 * and a side keyboard panel, and SessionRepository is called for subscriber login, trial login and
 * device replacement. All state lives in remembered locals. A non-null keyboardTarget shows the
 * panel, switches which back handler is active and moves focus. Each remote action sets a loading
 * flag and launches on the composition scope. On success it calls onLoginSuccess; on failure it
 * clears the flag and stores either a DeviceLimitException in deviceConflict or a text in
 * errorMessage. The card shrinks to fit the screen because a scaled LocalDensity is provided to
 * it.
 */
package br.com.torrevia.iptv.feature.auth

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import br.com.torrevia.iptv.R
import br.com.torrevia.iptv.core.provisioning.DeviceLimitException
import br.com.torrevia.iptv.core.provisioning.SessionRepository
import br.com.torrevia.iptv.ui.components.TvFocusRegion
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min

/**
 * modalMode moves the trial button to the top of a wider card. Without it, the trial button goes
 * at the bottom and appears only once a duration label is known. onOpenDeviceManager defaults to
 * onLoginSuccess.
 */
@Composable
fun LoginScreen(
    sessionRepository: SessionRepository,
    onLoginSuccess: () -> Unit,
    onBackToTrial: () -> Unit = {},
    onOpenDeviceManager: () -> Unit = onLoginSuccess,
    modifier: Modifier = Modifier,
    modalMode: Boolean = false,
) {
    // Raw text from the keyboard panel; the username is trimmed only when the panel is confirmed,
    // not when it is edited.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    // An empty string means there is no error row; each new attempt or keystroke resets it to
    // empty.
    var errorMessage by remember { mutableStateOf("") }
    // Holds the last device-limit failure; openKeyboard and every login attempt reset it to null
    // before acting.
    var deviceConflict by remember { mutableStateOf<DeviceLimitException?>(null) }
    var isTrialEligible by remember { mutableStateOf(false) }
    var isTrialLoading by remember { mutableStateOf(false) }
    // confirmDeviceReplacement reads this and refuses to run unless it is non-blank, so it must be
    // set before that call.
    var switchingDeviceId by remember { mutableStateOf<String?>(null) }

    // remember keeps the same flow instance across recompositions, so collection is not restarted;
    // the value stays null until the first emission.
    val trialDurationLabel by remember {
        sessionRepository.getRequiredTrialDurationLabel()
    }.collectAsStateWithLifecycle(initialValue = null)

    val configuration = LocalConfiguration.current
    // Masks out the type bits of uiMode; isTv only feeds compactForm, so every non-TV device gets
    // the compact form.
    val isTv = (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
        Configuration.UI_MODE_TYPE_TELEVISION

    val scope = rememberCoroutineScope()
    val systemKeyboard = LocalSoftwareKeyboardController.current
    // One requester per control; the focusProperties blocks below chain them for the D-pad: trial
    // (modal only), code field, password field, submit button.
    val userFocusRequester = remember { FocusRequester() }
    val passwordFocusRequester = remember { FocusRequester() }
    val loginFocusRequester = remember { FocusRequester() }
    val trialRequester = remember { FocusRequester() }
    val backFocusRequester = remember { FocusRequester() }

    // "user" or "password" while the keyboard panel is open, null otherwise; keyboardOriginal is
    // the field's value when the panel opened, restored on back.
    var keyboardTarget by remember { mutableStateOf<String?>(null) }
    var keyboardOriginal by remember { mutableStateOf("") }
    var lastKeyboardTarget by remember { mutableStateOf<String?>(null) }
    var recoveryOpen by remember { mutableStateOf(false) }
    val recoveryRequester = remember { FocusRequester() }

    // Keyed on deviceConflict, so it reruns for each newly stored exception; it moves focus only
    // when the exception reports no parsed device list.
    LaunchedEffect(deviceConflict) {
        if (deviceConflict?.hasParsedDevices == false) {
            delay(50)
            recoveryRequester.requestFocus()
        }
    }

    // Runs once per entry into composition. Any exception from the eligibility check counts as not
    // eligible; when eligible, focus goes to the trial button after 180 ms.
    LaunchedEffect(Unit) {
        val eligible = runCatching {
            sessionRepository.checkTrialEligibility()
        }.getOrElse { false }

        isTrialEligible = eligible

        if (eligible) {
            delay(180)
            trialRequester.requestFocus()
        }
    }

    // On the first pass isTrialEligible is still false, so nothing happens. After a failed trial,
    // isTrialLoading flips back to false and focus returns to the trial button. On success the
    // flag stays true.
    LaunchedEffect(isTrialLoading) {
        if (!isTrialLoading && isTrialEligible) {
            delay(80)
            runCatching { trialRequester.requestFocus() }
        }
    }

    // Fires each time the keyboard opens; runCatching discards any failure of the focus request.
    LaunchedEffect(keyboardTarget) {
        if (keyboardTarget != null) {
            delay(300)
            runCatching { backFocusRequester.requestFocus() }
        }
    }

    // Snapshots the field's current text so onBackFromKeyboard can undo edits; it also clears any
    // error or conflict shown for the previous attempt.
    fun openKeyboard(target: String) {
        keyboardTarget = target
        keyboardOriginal = if (target == "password") password else username
        lastKeyboardTarget = target
        errorMessage = ""
        deviceConflict = null
    }

    // Both loading flags block re-entry, so a trial cannot start while a login or another trial is
    // in flight.
    fun loginAsTrial() {
        if (isTrialLoading || isLoading) return

        keyboardTarget = null
        errorMessage = ""
        deviceConflict = null
        isTrialLoading = true

        // isTrialLoading is only reset on failure; on success the flag stays set while
        // onLoginSuccess takes over.
        scope.launch {
            sessionRepository.loginAsTrial()
                .onSuccess {
                    onLoginSuccess()
                }
                .onFailure { throwable ->
                    isTrialLoading = false

                    // A device-limit failure is kept as an exception rather than shown as text, so
                    // errorMessage stays empty for it.
                    if (throwable is DeviceLimitException) {
                        deviceConflict = throwable
                        errorMessage = ""
                        return@onFailure
                    }

                    errorMessage = throwable.message
                        ?: "Não foi possível iniciar o teste grátis."
                }
        }
    }

    // The keyboard is closed before validation, so it closes even when the fields are rejected.
    // For example, a username of "   " is blank, so the message is set and no request is made.
    fun performLogin() {
        keyboardTarget = null

        if (username.isBlank() || password.isBlank()) {
            errorMessage = "Digite usuário e senha."
            return
        }

        isLoading = true
        errorMessage = ""
        deviceConflict = null

        // Sends the credentials exactly as typed; only the username may already have been trimmed
        // by the keyboard's confirm action.
        scope.launch {
            sessionRepository.loginWithIptv(username, password)
                .onSuccess {
                    onLoginSuccess()
                }
                .onFailure { throwable ->
                    isLoading = false

                    if (throwable is DeviceLimitException) {
                        deviceConflict = throwable
                        errorMessage = ""
                        return@onFailure
                    }

                    errorMessage = throwable.message
                        ?: "Falha na autenticação."
                }
        }
    }

    // Needs the selected device id and both credentials. The id is cleared before the request, so
    // repeating the call without choosing a device again lands in the error branch.
    fun confirmDeviceReplacement() {
        val targetDeviceId = switchingDeviceId

        if (targetDeviceId.isNullOrBlank() || username.isBlank() || password.isBlank()) {
            errorMessage = "Não foi possível identificar o dispositivo selecionado."
            return
        }

        switchingDeviceId = null
        deviceConflict = null
        errorMessage = ""
        isLoading = true

        scope.launch {
            sessionRepository.replaceDeviceAndLogin(
                deviceIdToRemove = targetDeviceId,
                username = username,
                password = password,
            ).onSuccess {
                onLoginSuccess()
            }.onFailure { throwable ->
                isLoading = false

                // A new device-limit failure puts the conflict state back instead of showing text,
                // so replacement can be retried.
                if (throwable is DeviceLimitException) {
                    deviceConflict = throwable
                    errorMessage = ""
                } else {
                    errorMessage = throwable.message
                        ?: "Não foi possível remover o dispositivo anterior."
                }
            }
        }
    }

    // Disabled while the keyboard panel is open, leaving back to the panel's own handler further
    // down. While a login is loading, back is swallowed and nothing happens.
    BackHandler(enabled = keyboardTarget == null) {
        if (!isLoading) {
            onBackToTrial()
        }
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .torreviaBackdrop()
            .semantics {
                testTag = "login.mainTvFlow"
            },
    ) {
        // Worked example, non-modal on a 960×540 dp TV with trial eligible and no error. Width:
        // min(300, 936×0.26=243.36) gives cardWidth 243.36. Height: 540 ≥ 470, so the form is not
        // compact, available height is 516 and the estimate is 340+48=388. contentScale = min(1,
        // min(243.36/300≈0.81, 516/388≈1.33)) ≈ 0.81.
        val availableCardWidth = (maxWidth - 24.dp).coerceAtLeast(0.dp)
        val cardTargetWidth = if (modalMode) 440.dp else 300.dp
        val cardWidthFraction = if (modalMode) 0.44f else 0.26f
        val cardWidth = minOf(cardTargetWidth, availableCardWidth * cardWidthFraction)
        // Non-TV screens, or any screen under 470 dp tall, get the smaller paddings and spacing
        // and the 280 dp height estimate.
        val compactForm = !isTv || maxHeight < 470.dp
        val availableCardHeight = ((if (modalMode) maxHeight * 0.85f else maxHeight) - 24.dp)
            .coerceAtLeast(1.dp)
        val density = LocalDensity.current
        // Rough card height in dp, used to shrink the form until it fits the available height
        val estimatedCardHeight = (if (modalMode) 410f else if (compactForm) 280f else 340f) +
            (if (isTrialEligible) 48f else 0f) +
            (if (errorMessage.isNotBlank()) 65f else 0f)
        // A font scale below 1 counts as 1, so small text never enlarges the card. The floor of
        // 0.01 keeps the provided density from reaching zero.
        val contentScale = min(
            1f,
            min(
                cardWidth / cardTargetWidth,
                availableCardHeight.value / (max(1f, density.fontScale) * estimatedCardHeight),
            ),
        ).coerceAtLeast(0.01f)

        // Every dp and sp inside is converted with density×contentScale, so the fixed widths and
        // sizes below shrink in pixels by that factor; fontScale is passed through unchanged.
        CompositionLocalProvider(
            LocalDensity provides Density(
                density = density.density * contentScale,
                fontScale = density.fontScale,
            ),
        ) {
            // Receives false while the keyboard panel is open.
            TvFocusRegion(keyboardTarget == null) {
        // width(cardTargetWidth) under the scaled density comes out at cardWidth in real pixels.
        // heightIn(max) is also read under the scaled density, and verticalScroll catches any
        // overflow past it.
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(horizontal = 12.dp)
                .width(cardTargetWidth)
                .heightIn(max = availableCardHeight)
                .torreviaShell(
                    padding = if (modalMode) 22.dp else if (compactForm) 16.dp else 20.dp,
                    cornerRadius = if (modalMode) 18.dp else 16.dp,
                    focused = false,
                )
                .verticalScroll(rememberScrollState())
                .semantics {
                    testTag = "login.appAuthCard"
                },
            verticalArrangement = Arrangement.spacedBy(
                if (compactForm) 8.dp else 12.dp,
                Alignment.CenterVertically,
            ),
        ) {
            Image(
                painter = painterResource(id = R.drawable.torrevia_logo),
                contentDescription = "TorreVia",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .size(width = 232.dp, height = 60.dp)
                    .align(Alignment.CenterHorizontally),
            )

            Spacer(modifier = Modifier.height(if (compactForm) 8.dp else 12.dp))

            // In modal mode the trial button is the first focus target, and D-pad down leads into
            // the code field.
            if (modalMode) {
                TvActionButton(
                    text = if (isTrialLoading) {
                        "Preparando teste grátis..."
                    } else {
                        "Iniciar teste grátis"
                    },
                    onClick = { loginAsTrial() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(trialRequester)
                        .focusProperties {
                            up = FocusRequester.Default
                            down = userFocusRequester
                            left = FocusRequester.Default
                            right = FocusRequester.Default
                        }
                        .testTag("trial.startButton"),
                    variant = CyberButtonVariant.PRIMARY,
                    enabled = !isTrialLoading && !isLoading,
                    minHeight = 60.dp,
                    textMaxLines = 2,
                    leading = {
                        Icon(
                            painter = painterResource(id = R.drawable.ic_trial),
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = Color.Unspecified,
                        )
                    },
                )

                Spacer(modifier = Modifier.height(16.dp))
                TorreviaSectionLabel(
                    text = "Conta assinante",
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(modifier = Modifier.height(10.dp))
            }

            // The factory runs once per view; its click listener reads isLoading through the state
            // delegate, so it sees the current value. update reruns when username or isLoading
            // change and pushes them into the view.
            AndroidView(
                factory = { context ->
                    TorreviaPinInputView(context).apply {
                        textAlignment = android.view.View.TEXT_ALIGNMENT_CENTER
                        contentDescription = "Acessar com código"
                        setOnClickListener {
                            if (!isLoading) {
                                openKeyboard("user")
                            }
                        }
                    }
                },
                update = { view ->
                    view.pinText = username
                    view.placeholderText = "Acessar com código"
                    view.isEnabled = !isLoading
                    view.focusView = userFocusRequester
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(userFocusRequester)
                    .focusProperties {
                        // Up only leads to the trial button in modal mode, where that button sits
                        // above the field.
                        up = if (modalMode) trialRequester else FocusRequester.Default
                        down = passwordFocusRequester
                        left = FocusRequester.Default
                        right = FocusRequester.Default
                    }
                    .testTag("login.codeField"),
            )

            Spacer(modifier = Modifier.height(if (compactForm) 8.dp else 12.dp))

            // Same wiring as the code field; update also marks the view as a password field on
            // every pass.
            AndroidView(
                factory = { context ->
                    TorreviaPinInputView(context).apply {
                        textAlignment = android.view.View.TEXT_ALIGNMENT_CENTER
                        contentDescription = "Senha"
                        setOnClickListener {
                            if (!isLoading) {
                                openKeyboard("password")
                            }
                        }
                    }
                },
                update = { view ->
                    view.pinText = password
                    view.placeholderText = "Senha"
                    view.isPasswordField = true
                    view.isEnabled = !isLoading
                    view.focusView = passwordFocusRequester
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(passwordFocusRequester)
                    .focusProperties {
                        up = userFocusRequester
                        down = loginFocusRequester
                        left = FocusRequester.Default
                        right = FocusRequester.Default
                    }
                    .testTag("login.passwordField"),
            )

            Spacer(modifier = Modifier.height(if (compactForm) 8.dp else 12.dp))

            // Disabled while either request is in flight; the spinner replaces the leading slot
            // only during a subscriber login.
            TvActionButton(
                text = if (isLoading) "AUTENTICANDO..." else "ACESSAR",
                variant = CyberButtonVariant.PRIMARY,
                enabled = !isLoading && !isTrialLoading,
                minHeight = 60.dp,
                leading = if (isLoading) {
                    {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            strokeWidth = 2.dp,
                        )
                    }
                } else null,
                onClick = { performLogin() },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(loginFocusRequester)
                    .focusProperties {
                        // No down target is set, so moving down from here follows default focus
                        // search, which reaches the bottom trial button in non-modal mode.
                        up = passwordFocusRequester
                        left = FocusRequester.Default
                        right = FocusRequester.Default
                    }
                    .testTag("login.submitButton"),
            )

            // Only one of the two trial buttons exists in a given mode, so they share the test tag
            // and trialRequester without conflict.
            if (!modalMode && trialDurationLabel != null) {
                Spacer(modifier = Modifier.height(20.dp))

                TvActionButton(
                    text = if (isTrialLoading) {
                        "PREPARANDO TESTE..."
                    } else {
                        "TESTE GRÁTIS DE $trialDurationLabel"
                    },
                    variant = CyberButtonVariant.SECONDARY,
                    enabled = !isTrialLoading && !isLoading,
                    minHeight = 56.dp,
                    onClick = { loginAsTrial() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(trialRequester)
                        .focusProperties {
                            up = FocusRequester.Default
                            down = FocusRequester.Default
                            left = FocusRequester.Default
                            right = FocusRequester.Default
                        }
                        .testTag("trial.startButton"),
                )
            }

            // Adds the 65 dp that estimatedCardHeight already counted for a non-blank error,
            // keeping the scale calculation in step with the layout.
            if (!errorMessage.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(if (modalMode) 6.dp else 10.dp))

                Text(
                    text = errorMessage.orEmpty(),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    lineHeight = 19.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp)
                        .semantics {
                            testTag = "login.errorMessage"
                        },
                )
            }
        }
            }
        }

        // A local copy gives a smart-cast non-null value, and the lambdas below capture a target
        // fixed for this open panel.
        val currentKeyboardTarget = keyboardTarget
        if (currentKeyboardTarget != null) {
            // Rebuilt only when the target changes. Closing hands focus back to the field that was
            // being edited, not to the first field.
            val closeKeyboard = remember(currentKeyboardTarget) {
                {
                    keyboardTarget = null

                    if (currentKeyboardTarget == "password") {
                        passwordFocusRequester.requestFocus()
                    } else {
                        userFocusRequester.requestFocus()
                    }
                }
            }
            // Back throws away the edits made in the panel by restoring the snapshot taken in
            // openKeyboard, then closes the panel.
            val onBackFromKeyboard = remember(currentKeyboardTarget, closeKeyboard) {
                {
                    if (currentKeyboardTarget == "password") {
                        password = keyboardOriginal
                    } else {
                        username = keyboardOriginal
                    }

                    closeKeyboard()
                }
            }

            // Composed only while the panel is open, the same condition under which the
            // screen-level handler above is disabled.
            BackHandler(onBack = onBackFromKeyboard)

            // These use the outer, unscaled density while cardWidth came from the scaled one.
            // Example: maxWidth 960, cardWidth 243.36 gives limit 307.2 and fit
            // 480−121.68−24=334.32, so the width is 307.2.
            val panelSafeMargin = 12.dp
            val keyboardPanelWidthLimit = maxWidth * 0.32f
            val keyboardPanelWidthFit = ((maxWidth / 2f) - (cardWidth / 2f) - panelSafeMargin * 2)
                .coerceAtLeast(1.dp)
            val keyboardPanelWidth = minOf(keyboardPanelWidthLimit, keyboardPanelWidthFit)

            // Arguments in order: the text being edited, a password flag, a change callback that
            // also clears errorMessage, a confirm callback, and the back callback.
            LoginKeyboardPanel(
                if (currentKeyboardTarget == "password") {
                    password
                } else {
                    username
                },
                currentKeyboardTarget == "password",
                { newValue ->
                    if (currentKeyboardTarget == "password") {
                        password = newValue
                    } else {
                        username = newValue
                    }

                    errorMessage = ""
                },
                {
                    // Confirm trims only the username; the password is kept byte for byte.
                    if (currentKeyboardTarget == "user") {
                        username = username.trim()
                    }

                    closeKeyboard()
                },
                onBackFromKeyboard,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 12.dp)
                    .width(keyboardPanelWidth)
                    .heightIn(max = availableCardHeight),
            )
        }
    }
}
