/*
 * Draws the login form of a TV app as a stateless card: the caller owns the username, password,
 * error and loading flags, and every edit or press goes back through the callbacks. Remote D-pad
 * movement follows explicit FocusRequester links that run from username to password, then to
 * login, to the trial button when it is shown, and then to recovery. In modal mode the card adds
 * an accent strip, an account badge and a back button beside the recovery link. The compact flag
 * only shrinks fonts, gaps and heights. Password visibility is the only state the card keeps for
 * itself.
 */
package br.com.torrevia.iptv.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

// Login card body: intro line, username and password fields, the login button,
// the optional trial button and the recovery and back links.
@Suppress("FunctionName")
@Composable
private fun LoginCard(
    username: String,
    password: String,
    loading: Boolean,
    modalMode: Boolean,
    backRequester: FocusRequester,
    onBackToTrial: () -> Unit,
    trialEligible: Boolean,
    trialDurationLabel: String,
    trialLoading: Boolean,
    trialRequester: FocusRequester,
    onTrial: () -> Unit,
    error: String,
    onUsername: (String) -> Unit,
    onPassword: (String) -> Unit,
    onLogin: () -> Unit,
    userRequester: FocusRequester,
    passwordRequester: FocusRequester,
    loginRequester: FocusRequester,
    recoveryRequester: FocusRequester,
    onRecovery: () -> Unit,
    onKeyboard: (String) -> Unit,
    modifier: Modifier,
    compact: Boolean
) {
    // Local UI state: it survives recomposition through remember but starts hidden again whenever
    // the card leaves composition. Both the password field's masking argument and the toggle's
    // icon content read it.
    var passwordVisible by remember { mutableStateOf(false) }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (modalMode) {
            // This strip sits outside the padded inner column, so it runs the full card width,
            // edge to edge.
            Box(modifier = Modifier.fillMaxWidth().height(2.dp).background(Color(0xFFEC163F)))
        }
        // Only modal mode adds its own 18dp padding; otherwise all outer spacing comes from the
        // caller's modifier.
        Column(
            modifier = if (modalMode) Modifier.fillMaxWidth().padding(18.dp) else Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (modalMode) {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier.size(44.dp).border(2.dp, Color(0xFFFF2147), RoundedCornerShape(50)),
                        contentAlignment = Alignment.Center
                    ) {
                        TrialIcon(name = "user", modifier = Modifier.size(26.dp))
                    }
                    Spacer(Modifier.width(10.dp))
                    Box(
                        modifier = Modifier
                            .background(Color(0xFF560B20), RoundedCornerShape(10.dp))
                            .border(1.dp, Color(0xFFEE2249), RoundedCornerShape(10.dp))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        UltraText("SUA CONTA", fontSize = 11, bold = true)
                    }
                }
                Spacer(modifier = Modifier.height(10.dp))
            }
            // Modal mode wins over compact. With modalMode true and compact true the size is 20,
            // and with modalMode false and compact true it is 15.
            UltraText(
                "Acesse sua conta",
                fontSize = if (modalMode) 20 else if (compact) 15 else 18,
                bold = true
            )
            // A blank or whitespace-only error hides both the message and its spacer. maxLines = 3
            // caps how tall a long server message can make the card.
            if (error.isNotBlank()) {
                Spacer(modifier = Modifier.height(if (compact) 5.dp else 8.dp))
                UltraText(
                    text = error,
                    fontSize = if (compact) 9 else 10,
                    color = Color(0xFFFF697D),
                    bold = true,
                    maxLines = 3
                )
            }
            Spacer(modifier = Modifier.height(if (compact) 8.dp else 12.dp))
            UltraText("E-mail ou usuário", fontSize = if (compact) 10 else 12, color = UltraColors.muted, modifier = Modifier.fillMaxWidth())
            Spacer(modifier = Modifier.height(4.dp))
            // The wrapper is keyed on onKeyboard, so it is rebuilt only when a different
            // onKeyboard instance arrives. The field then keeps a stable lambda across
            // recompositions.
            val onUsernameKeyboard = remember(onKeyboard) { { usernameKeyboardAction(onKeyboard) } }
            // nextFocusRequester sends forward focus to the password field, which is the first
            // link in the card's focus chain.
            AppKeyboardField(
                value = username,
                placeholder = "E-mail ou usuário",
                onKeyboard = onUsernameKeyboard,
                onValueChange = onUsername,
                modifier = Modifier.fillMaxWidth(),
                focusRequester = userRequester,
                nextFocusRequester = passwordRequester,
                compact = compact
            )
            Spacer(modifier = Modifier.height(if (compact) 6.dp else 8.dp))
            UltraText("Senha", fontSize = if (compact) 10 else 12, color = UltraColors.muted, modifier = Modifier.fillMaxWidth())
            Spacer(modifier = Modifier.height(4.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                val onPasswordKeyboard = remember(onKeyboard) { { passwordKeyboardAction(onKeyboard) } }
                // The arguments are positional, so their order must match AppKeyboardField's
                // parameter list. The sixth passes !passwordVisible, which is true while the text
                // is hidden. It is followed by this field's requester, the username requester as
                // the previous target and the login requester as the next. weight(1f) gives the
                // field whatever width is left after the 6dp spacer and the 40dp toggle.
                AppKeyboardField(
                    password,
                    "Senha",
                    onPasswordKeyboard,
                    onPassword,
                    Modifier.weight(1f),
                    !passwordVisible,
                    passwordRequester,
                    userRequester,
                    loginRequester,
                    compact
                )
                Spacer(modifier = Modifier.width(6.dp))
                // The lambda is remembered with no keys, so it is created once. It still flips the
                // current value on each press because it writes through the delegated state, not a
                // captured copy.
                val togglePasswordVisibility = remember { {
                    passwordVisible = !passwordVisible
                } }
                // The toggle has no focusRequester of its own, so no other element can move focus
                // to it directly. Its only explicit link is down to the login button.
                TvFocusableBox(
                    onClick = togglePasswordVisibility,
                    modifier = Modifier.width(40.dp).height(if (compact) 44.dp else 50.dp),
                    cornerRadius = 10.dp,
                    normalBorder = Color.White,
                    focusedBackground = Color(0xFF121218),
                    downFocusRequester = loginRequester
                ) {
                    passwordFieldContent(passwordVisible)
                }
            }
            Spacer(modifier = Modifier.height(if (compact) 8.dp else 12.dp))
            val loginButtonModifier = Modifier.fillMaxWidth().height(if (compact) 40.dp else 44.dp)
            // Down from login goes to the trial button only when that button is composed;
            // otherwise it skips to recovery. For example, with trialEligible false, pressing down
            // on login lands on recovery.
            val loginNextFocusRequester = if (trialEligible) trialRequester else recoveryRequester
            // The button stays enabled while loading is true. The loading flag only changes what
            // loginButtonContent draws, so pressing again still calls onLogin.
            TvFocusableBox(
                onClick = onLogin,
                modifier = loginButtonModifier,
                cornerRadius = 10.dp,
                normalBorder = Color.White,
                focusedBackground = UltraColors.red,
                focusRequester = loginRequester,
                upFocusRequester = passwordRequester,
                downFocusRequester = loginNextFocusRequester,
                enabled = true
            ) {
                loginButtonContent(loading, compact)
            }
            // When present, the trial button sits between login and recovery, and its up and down
            // links match the choice made for loginNextFocusRequester.
            if (trialEligible) {
                Spacer(modifier = Modifier.height(8.dp))
                TvFocusableBox(
                    onClick = onTrial,
                    modifier = Modifier.fillMaxWidth().height(36.dp),
                    cornerRadius = 10.dp,
                    normalBorder = Color.White,
                    focusedBackground = Color(0xFF601329),
                    focusRequester = trialRequester,
                    upFocusRequester = loginRequester,
                    downFocusRequester = recoveryRequester
                ) {
                    trialButtonContent(trialLoading, trialDurationLabel, compact)
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // In modal mode, recovery and back split the row equally through weight(1f) with an
            // 8dp gap, and their left and right links point at each other. Up from either one goes
            // straight to login, even when the trial button is shown between them.
            if (modalMode) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    TvFocusableBox(
                        onClick = onRecovery,
                        modifier = Modifier.weight(1f).height(40.dp),
                        cornerRadius = 10.dp,
                        normalBorder = Color.White,
                        focusedBorder = Color(0xFF69717B),
                        focusedBackground = Color(0xFF111820),
                        focusRequester = recoveryRequester,
                        rightFocusRequester = backRequester,
                        upFocusRequester = loginRequester
                    ) {
                        recoveryLinkContent()
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    TvFocusableBox(
                        onClick = onBackToTrial,
                        modifier = Modifier.weight(1f).height(40.dp),
                        cornerRadius = 10.dp,
                        normalBorder = Color.White,
                        focusedBorder = Color(0xFF69717B),
                        focusedBackground = Color(0xFF111820),
                        focusRequester = backRequester,
                        leftFocusRequester = recoveryRequester,
                        upFocusRequester = loginRequester
                    ) {
                        backToTrialContent()
                    }
                }
            } else {
                // Outside modal mode there is no back button, and recovery takes the full width.
                // Its up link picks trial or login with the same trialEligible test, so up
                // reverses the down step that led here. It sets no down link, which makes it the
                // end of the chain.
                TvFocusableBox(
                    onClick = onRecovery,
                    modifier = Modifier.fillMaxWidth().height(36.dp),
                    cornerRadius = 10.dp,
                    normalBorder = Color.White,
                    focusedBackground = Color(0xFF242832),
                    focusRequester = recoveryRequester,
                    upFocusRequester = if (trialEligible) trialRequester else loginRequester,
                    enabled = true
                ) {
                    recoveryContent(compact)
                }
            }
        }
    }
}
