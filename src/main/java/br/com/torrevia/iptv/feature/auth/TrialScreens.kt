/*
 * Shows the free-trial status card over a darkened background image, with the expiry date, an
 * optional signup QR code and buttons to get a signup link, switch to login or go back.
 * TrialSignupScreen keeps all screen state in remembered variables: loadQr fills the URL, busy
 * flag and message from SessionRepository.trialSignupUrl. produceState turns the URL into a bitmap
 * via buildQrBitmap off the main thread. While a URL exists, a LaunchedEffect forces a repository
 * refresh every five seconds and fetches a new link every 900 seconds. Icons are drawn on a Canvas
 * from a kind string.
 */
package br.com.torrevia.iptv.feature.auth

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import br.com.torrevia.iptv.R
import br.com.torrevia.iptv.core.model.ClientState
import br.com.torrevia.iptv.core.provisioning.SessionRepository
import br.com.torrevia.iptv.core.provisioning.parseTrialTime
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The content sits inside the overlay Box, so it draws above both the cropped image and the black
 * scrim, which has alpha 0x88, about 53%.
 */
@Composable private fun TrialBackground(content: @Composable BoxScope.() -> Unit) {
    Box(Modifier.fillMaxSize()) { Image(painterResource(R.drawable.login_background_v1104943), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop); Box(Modifier.fillMaxSize().background(Color(0x88000000)), content = content) }
}

/**
 * Disabled buttons still take focus, because enabled only guards the click inside the lambda.
 * Primary buttons use the red palette and 14-size text; the others use grey and 11.
 */
@Composable private fun TrialButton(text:String, modifier: Modifier=Modifier, requester: FocusRequester?=null, enabled:Boolean=true, primary:Boolean=false, icon:String?=null, onClick:()->Unit) {
    TvFocusableBox({ if(enabled) onClick() }, modifier.height(44.dp), radius = 10.dp, focusedBorderColor = Color.White, backgroundColor = if(primary) Color(0xFFFF294C) else Color(0xFF69717B), focusedBackgroundColor = if(primary) Color(0xFFCC0730) else Color(0xFF111820), focusRequester = requester) { _ ->
        Row(Modifier.fillMaxSize().padding(horizontal=10.dp), Arrangement.Center, Alignment.CenterVertically) { if(icon!=null) { TrialIcon(icon, Modifier.size(20.dp), Color(0xFFD1D6DD)); Spacer(Modifier.width(8.dp)) }; UltraText(text, size=if(primary) 14 else 11, bold=true, maxLines = 2) }
    }
}

/**
 * kind picks the shape: "user", "back" and "play" are recognised, and any other string draws the
 * calendar with dots.
 */
@Composable fun TrialIcon(kind:String, modifier: Modifier, color: Color=Color(0xFFFF2147)) {
    Canvas(modifier) { drawTrialIcon(kind, color) }
}

/**
 * Every coordinate is a fraction of the canvas size, so the icon scales with its modifier. For
 * example, on a 30×30 canvas the user head has radius 4.8 and is centred at (15, 8.1). "user" and
 * "back" return early. Every other kind draws the calendar frame first and then adds either a play
 * triangle or a 2×2 dot grid.
 */
private fun DrawScope.drawTrialIcon(kind:String, color: Color) {
    val stroke = Stroke(width = 1.6.dp.toPx()); val w=size.width; val h=size.height
    if(kind=="user") { drawCircle(color, radius=w*.16f, center=Offset(w*.5f,h*.27f), style=stroke); drawRoundRect(color, topLeft=Offset(w*.18f,h*.55f), size=Size(w*.64f,h*.33f), cornerRadius= CornerRadius(w*.18f), style=stroke); return }
    // The arrow shaft runs from 20% to 85% of the width at mid-height. Both barbs start at the
    // left tip.
    if(kind=="back") { drawLine(color, Offset(w*.2f,h*.5f), Offset(w*.85f,h*.5f), stroke.width); drawLine(color, Offset(w*.2f,h*.5f), Offset(w*.47f,h*.22f), stroke.width); drawLine(color, Offset(w*.2f,h*.5f), Offset(w*.47f,h*.78f), stroke.width); return }
    // The calendar frame spans 22%–87% of the height. The two posts run from 10% to 33%, so they
    // cross the frame's top edge, and the header rule sits at 40%.
    drawRoundRect(color, topLeft=Offset(w*.18f,h*.22f), size=Size(w*.64f,h*.65f), cornerRadius=CornerRadius(w*.06f), style=stroke)
    drawLine(color, Offset(w*.33f,h*.1f), Offset(w*.33f,h*.33f), stroke.width); drawLine(color, Offset(w*.67f,h*.1f), Offset(w*.67f,h*.33f), stroke.width); drawLine(color, Offset(w*.18f,h*.4f), Offset(w*.82f,h*.4f), stroke.width)
    // A filled triangle goes inside the frame below the header rule. Other kinds get four dots of
    // radius 4% of the width, at x 35%/62% and y 55%/72%.
    if(kind=="play") { drawPath(Path().apply { moveTo(w*.42f,h*.49f); lineTo(w*.65f,h*.64f); lineTo(w*.42f,h*.78f); close() }, color) }
    else listOf(.35f,.62f).forEach { x -> listOf(.55f,.72f).forEach { y -> drawCircle(color, w*.04f, Offset(w*x,h*y)) } }
}

/**
 * Adds nothing of its own and passes the message straight to LoginScreen.
 */
@Composable fun WelcomeScreen(repository: SessionRepository, initialMessage:String="") = LoginScreen(repository, initialMessage)

/**
 * When expired is true, the user cannot leave the card: "VOLTAR AO APP" is hidden and back press
 * only works in login mode. first is attached to the main action button.
 */
@Composable fun TrialSignupScreen(repository: SessionRepository, state: ClientState, expired:Boolean, onBack:()->Unit={}) {
    var loginMode by remember { mutableStateOf(false) }; var signupUrl by remember { mutableStateOf("") }; var busy by remember { mutableStateOf(false) }; var message by remember { mutableStateOf("") }; val scope = rememberCoroutineScope(); val first = remember { FocusRequester() }
    // The key is a Boolean, so the loop starts when a URL first appears and stops if the URL
    // becomes blank. Replacing one URL with another, as the regenerate button does, neither
    // restarts the loop nor resets elapsed.
    LaunchedEffect(signupUrl.isNotBlank()) {
        if(signupUrl.isBlank()) return@LaunchedEffect
        var elapsed = 0
        while (true) {
            // elapsed counts seconds in 5-second steps, so 900 is reached after 180 forced
            // refreshes, or 15 minutes.
            delay(5_000)
            repository.refresh(force = true)
            elapsed += 5
            if (elapsed >= 900) {
                elapsed = 0
                // On failure loadQr only sets the message, so the old URL and QR stay on screen
                // and the loop keeps running.
                loadQr(repository, { busy = it }, { signupUrl = it }, { message = it })
            }
        }
    }
    // A new bitmap is built for each distinct URL. The initial value is null, so nothing is shown
    // until the first build finishes.
    val qr by produceState<Bitmap?>(null, signupUrl) { if(signupUrl.isNotBlank()) value = withContext(Dispatchers.Default) { buildQrBitmap(signupUrl) } }
    TrialBackground {
        // With loginMode on, back or dismiss returns to the trial card. Otherwise back reaches
        // onBack only when not expired, and clicks outside never dismiss.
        Dialog(onDismissRequest={ if(loginMode) loginMode=false else if(!expired) onBack() }, properties=DialogProperties(dismissOnBackPress = loginMode || !expired, dismissOnClickOutside=false, usePlatformDefaultWidth=false)) {
            if(loginMode) LoginScreen(repository, modalMode = true, onBackToTrial = { loginMode=false })
            else {
                // This effect re-runs each time this branch re-enters composition, for example
                // after leaving login mode, so focus returns to the main button.
                val keyboard = LocalSoftwareKeyboardController.current; LaunchedEffect(Unit) { focusAfterFrame(keyboard, first) }
                BoxWithConstraints(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(12.dp), contentAlignment = Alignment.Center) {
                    val density = LocalDensity.current
                    val width = 440.dp
                    // This is an estimate used only for scaling: 370dp without a QR, 530dp with
                    // one, plus 55dp when a message shows. The Column itself is not given this
                    // height.
                    val height = (if(signupUrl.isBlank()) 370.dp else 530.dp) + if(message.isBlank()) 0.dp else 55.dp
                    // The card may use 44% of the width and 85% of the height, and text growth
                    // above fontScale 1 is allowed for. Example: with a 960×540dp area, no QR and
                    // fontScale 1, the width limit is 422.4/440 = 0.96 and the height limit is
                    // 459/370 ≈ 1.24, so scale is 0.96. The .01 floor keeps the scale positive.
                    val scale = minOf(1f, (maxWidth * .44f) / width, (maxHeight * .85f) / (height * density.fontScale.coerceAtLeast(1f))).coerceAtLeast(.01f)
                    // Scaling density shrinks every dp and sp inside the card by the same factor,
                    // because fontScale is passed through unchanged.
                    CompositionLocalProvider(LocalDensity provides Density(density.density * scale, density.fontScale)) {
                        Column(Modifier.width(width).clip(RoundedCornerShape(18.dp)).background(Color(0xFF10171E)).border(1.dp, Color(0xFF343F48), RoundedCornerShape(18.dp)), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                            Box(Modifier.fillMaxWidth().height(2.dp).background(Color(0xFFEC163F)))
                            Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) { Box(Modifier.size(48.dp).border(2.dp, Color(0xFFFF2147), RoundedCornerShape(50)), contentAlignment = Alignment.Center) { TrialIcon("play", Modifier.size(30.dp)) }; Spacer(Modifier.width(12.dp)); Box(Modifier.background(Color(0xFF560B20), RoundedCornerShape(10.dp)).border(1.dp, Color(0xFFEE2249), RoundedCornerShape(10.dp)).padding(horizontal=12.dp, vertical=6.dp)) { UltraText(if(expired) "TESTE ENCERRADO" else "TESTE ATIVO", size=12, bold=true) } }
                                Spacer(Modifier.height(10.dp)); UltraText(if(expired) "Seu teste grátis terminou" else "Seu teste grátis está ativo", size=20, bold=true, maxLines = 2); Spacer(Modifier.height(6.dp)); UltraText(if(expired) "Escolha um plano para continuar assistindo." else "Aproveite ${state.trialDurationLabel} de filmes, séries, futebol e TV.", size=12, color=Color(0xFFB7C0CB), maxLines = 2)
                                // A null parse result or a formatting error becomes an empty
                                // string, so the row then shows its label without a date. The
                                // format is day/month/year, a bullet, then 24-hour time in pt-BR.
                                Spacer(Modifier.height(14.dp)); val expiresAt = runCatching { SimpleDateFormat("dd/MM/yyyy '•' HH:mm", Locale("pt","BR")).format(requireNotNull(parseTrialTime(state.trialExpiresAt))) }.getOrDefault("")
                                Row(Modifier.fillMaxWidth().height(42.dp).border(1.dp, Color(0xFF343F48), RoundedCornerShape(10.dp)).padding(horizontal=12.dp), Arrangement.Start, Alignment.CenterVertically) { TrialIcon("calendar", Modifier.size(19.dp), Color(0xFFB7C0CB)); Spacer(Modifier.width(10.dp)); UltraText(if(expired) "Encerrado em" else "Válido até", size=12, color=Color(0xFFB7C0CB)); Spacer(Modifier.weight(1f)); UltraText(expiresAt, size=13, bold=true) }
                                // The white 166dp box appears as soon as a URL exists. The image
                                // fills it only after produceState delivers the bitmap.
                                if(signupUrl.isNotBlank()) { Spacer(Modifier.height(12.dp)); Box(Modifier.size(166.dp).background(Color.White, RoundedCornerShape(12.dp)).padding(8.dp), Alignment.TopStart) { qr?.let { Image(it.asImageBitmap(), "QR Code para criar conta", Modifier.fillMaxSize()) } }; Spacer(Modifier.height(10.dp)); UltraText("Escaneie para criar sua conta e vincular este aparelho.", size=12, color=Color(0xFFB7C0CB), maxLines = 2); UltraText("Depois, escolha seu plano e gere o Pix no app.", size=11, color=Color(0xFFB7C0CB), maxLines = 2) }
                                // The label shows busy first, then whether a URL exists yet. The
                                // fetch runs in the composition's scope, so it is cancelled if
                                // this screen leaves composition.
                                Spacer(Modifier.height(10.dp)); TrialButton(if(busy) "ABRINDO CADASTRO..." else if(signupUrl.isBlank()) "CONTRATAR AGORA" else "GERAR NOVO QR CODE", Modifier.fillMaxWidth(), first, !busy, true) { scope.launch { loadQr(repository, { busy=it }, { signupUrl=it }, { message=it }) } }
                                // Weight lets the login button fill the row alone when the back
                                // button is hidden.
                                Spacer(Modifier.height(10.dp)); Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.Top) { TrialButton("ENTRAR COM\nUMA CONTA", Modifier.weight(1f), enabled=!busy, icon="user") { loginMode=true }; if(!expired) TrialButton("VOLTAR AO APP", Modifier.weight(1f), enabled=!busy, icon="back", onClick=onBack) }
                                Spacer(Modifier.height(12.dp)); UltraText(if(expired) "Entre com sua conta ou contrate para continuar." else "Você pode contratar quando quiser.", size=11, color=Color(0xFF929EA9), maxLines = 2)
                                if(message.isNotBlank()) { Spacer(Modifier.height(8.dp)); UltraText(message, size=11, color=Color(0xFFFFA4B4), maxLines = 3) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * busy is raised before the request and lowered after it. A success stores the URL and clears any
 * old message. A failure keeps the previous URL and shows the error text, or a fixed fallback when
 * the error has no message.
 */
private suspend fun loadQr(repository: SessionRepository, setBusy:(Boolean)->Unit, setUrl:(String)->Unit, setMessage:(String)->Unit) {
    setBusy(true)
    repository.trialSignupUrl().onSuccess { setUrl(it); setMessage("") }.onFailure { setMessage(it.message ?: "Não foi possível abrir o cadastro.") }
    setBusy(false)
}
