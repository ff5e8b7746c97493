/*
 * Compose building blocks for the video screen. PlayerPane hosts a Media3 PlayerView inside
 * Compose: it builds the view once, re-applies focus, player, tap, controller, resize and key
 * settings on later recompositions, and detaches everything on release. PlayerBufferingOverlay
 * draws a black full-screen layer with a spinning arc and a message while visible is true.
 * PlayerFailureOverlay shows a full-width dialog with a retry button and a back button whose focus
 * requesters reference each other, and it moves focus to retry after the first frame. Each overlay
 * composes nothing when visible is false or message is null.
 */
package br.com.torrevia.iptv.ui.components

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import br.com.torrevia.iptv.R
import br.com.torrevia.iptv.ui.theme.UltraColors

/**
 * onPlayerViewReady receives the view once it is built and null when it is released, so a holder
 * only keeps a reference while the view exists. onNativeKeyDown decides, per key code, whether a
 * key-down is consumed.
 */
@Composable
fun PlayerPane(
    player: Player, modifier: Modifier = Modifier, controls: Boolean = false,
    fillVideo: Boolean = false, videoOutputEnabled: Boolean = true,
    useTextureView: Boolean = false,
    nativeFocusEnabled: Boolean = true,
    onNativeKeyDown: ((Int) -> Boolean)? = null,
    onPlayerViewReady: ((PlayerView?) -> Unit)? = null,
    onPlayerTap: (() -> Unit)? = null,
) {
    // factory runs once per view instance, and update runs after it and on every recomposition, so
    // changed parameters take effect without rebuilding the view. update reassigns the player only
    // when the reference differs, so the same player is not rebound. onRelease clears the
    // listeners and the player so the discarded view no longer holds them.
    androidx.compose.ui.viewinterop.AndroidView(
        factory = { context ->
            val playerView = if (useTextureView) {
                // The texture variant is inflated from a layout resource because PlayerView's
                // surface type is set through layout attributes. The cast requires that layout's
                // root to be a PlayerView.
                LayoutInflater.from(context).inflate(R.layout.torrevia_player_texture, null, false) as PlayerView
            } else PlayerView(context)
            playerView.apply {
                isFocusable = nativeFocusEnabled; isFocusableInTouchMode = nativeFocusEnabled
                // With native focus off, FOCUS_BLOCK_DESCENDANTS also stops the controller's child
                // views from taking focus.
                descendantFocusability = if (nativeFocusEnabled) ViewGroup.FOCUS_AFTER_DESCENDANTS else ViewGroup.FOCUS_BLOCK_DESCENDANTS
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                )
                // A null tap callback clears the click listener, and the next line makes the view
                // non-clickable.
                setOnClickListener(onPlayerTap?.let { tap -> View.OnClickListener { tap() } })
                isClickable = onPlayerTap != null
                // Without the built-in controller, this listener consumes every touch event and
                // turns each ACTION_UP into performClick, so a tap anywhere fires onPlayerTap.
                // With controls on, the listener is null and touches reach PlayerView's own
                // handling.
                setOnTouchListener(
                    if (onPlayerTap != null && !controls) View.OnTouchListener { v, event ->
                        if (event.action == MotionEvent.ACTION_UP) v.performClick(); true
                    } else null
                )
                useController = controls
                resizeMode = if (fillVideo) AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                else AspectRatioFrameLayout.RESIZE_MODE_FIT
                keepScreenOn = true
                // When videoOutputEnabled is false the view holds no player and shows no video.
                // The Player object itself is not changed here.
                this.player = if (videoOutputEnabled) player else null
                onPlayerViewReady?.invoke(this)
                // Only ACTION_DOWN is passed to onNativeKeyDown, and a key is consumed only when
                // it returns true. Key-up events and unhandled keys fall through to the view's
                // default handling.
                setOnKeyListener { _, keyCode, event ->
                    event.action == KeyEvent.ACTION_DOWN && (onNativeKeyDown?.invoke(keyCode) == true)
                }
            }
        },
        modifier = modifier,
        onRelease = { playerView ->
            onPlayerViewReady?.invoke(null)
            playerView.setOnKeyListener(null); playerView.setOnClickListener(null)
            playerView.setOnTouchListener(null); playerView.player = null
        },
        update = { playerView ->
            playerView.isFocusable = nativeFocusEnabled
            playerView.isFocusableInTouchMode = nativeFocusEnabled
            playerView.descendantFocusability = if (nativeFocusEnabled) ViewGroup.FOCUS_AFTER_DESCENDANTS else ViewGroup.FOCUS_BLOCK_DESCENDANTS
            val targetPlayer = if (videoOutputEnabled) player else null
            if (playerView.player !== targetPlayer) playerView.player = targetPlayer
            playerView.setOnClickListener(onPlayerTap?.let { tap -> View.OnClickListener { tap() } })
            playerView.isClickable = onPlayerTap != null
            playerView.setOnTouchListener(
                if (onPlayerTap != null && !controls) View.OnTouchListener { v, event ->
                    if (event.action == MotionEvent.ACTION_UP) v.performClick(); true
                } else null
            )
            playerView.useController = controls
            playerView.resizeMode = if (fillVideo) AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else AspectRatioFrameLayout.RESIZE_MODE_FIT
            playerView.setOnKeyListener { _, keyCode, event ->
                event.action == KeyEvent.ACTION_DOWN && (onNativeKeyDown?.invoke(keyCode) == true)
            }
        }
    )
}

@Composable
fun PlayerBufferingOverlay(visible: Boolean, modifier: Modifier = Modifier, message: String = "Carregando...") {
    // Returning early keeps the infinite transition out of composition, so no animation runs while
    // the overlay is hidden.
    if (!visible) return
    val transition = rememberInfiniteTransition(label = "playerBufferSpinner")
    // Rotation goes linearly from 0 to 360 degrees every 820 ms and then restarts, giving a
    // constant spin speed.
    val rotation by transition.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 820, easing = LinearEasing)),
        label = "playerBufferRotation",
    )
    Box(modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Reading rotation inside the graphicsLayer block defers the state read to the layer
            // phase, so each frame updates the layer's rotation instead of recomposing the Column.
            Canvas(Modifier.size(54.dp).graphicsLayer { rotationZ = rotation }) {
                val stroke = 5.dp.toPx()
                // The stroke is centered on the arc's path, so the arc is inset by half its width
                // to stay inside the 54 dp box. A 5 dp stroke gives an arc rectangle 49 dp wide
                // that starts 2.5 dp in.
                val inset = stroke / 2f
                drawArc(Color(0x33FFFFFF), 0f, 360f, false, Offset(inset, inset), Size(size.width - stroke, size.height - stroke), style = Stroke(stroke, cap = StrokeCap.Round))
                // The red arc starts at the top (-90 degrees) and sweeps 235 of the full ring's
                // 360 degrees.
                drawArc(UltraColors.red, -90f, 235f, false, Offset(inset, inset), Size(size.width - stroke, size.height - stroke), style = Stroke(stroke, cap = StrokeCap.Round))
            }
            Spacer(Modifier.height(14.dp))
            UltraText(message, size = 13, color = Color.White, weight = true)
        }
    }
}

@Composable
fun PlayerFailureOverlay(message: String?, onRetry: () -> Unit, onBack: () -> Unit) {
    // A null message means there is no failure, so no dialog is composed.
    if (message == null) return
    // Dismiss requests such as the back key go to onBack, and outside taps are ignored.
    // usePlatformDefaultWidth false lets the content fill the screen.
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        val retryFocus = remember { FocusRequester() }
        val backFocus = remember { FocusRequester() }
        // Keyed on Unit, so focus is requested once each time the dialog enters composition. The
        // frame wait lets the retry button attach its requester first. runCatching drops the
        // exception that requestFocus throws if the requester is still unattached.
        LaunchedEffect(Unit) {
            // Aguarda um frame antes de pedir o foco.
            withFrameNanos {}
            runCatching { retryFocus.requestFocus() }
        }
        Box(
            Modifier.fillMaxSize().background(Color(0xF5101018)).padding(32.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier.width(500.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                UltraText("Reprodução interrompida", size = 23, weight = true)
                Spacer(Modifier.height(16.dp))
                UltraText(message, color = Color.White, size = 16)
                Spacer(Modifier.height(24.dp))
                // Each button's focusRequester is passed to the other as focusDown or focusUp,
                // linking retry and back as a pair.
                TvFocusableBox(
                    onClick = onRetry,
                    modifier = Modifier.width(240.dp).height(48.dp),
                    containerColor = UltraColors.red,
                    focusRequester = retryFocus,
                    focusDown = backFocus,
                ) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        UltraText("TENTAR NOVAMENTE", size = 15, weight = true)
                    }
                }
                Spacer(Modifier.height(12.dp))
                TvFocusableBox(
                    onClick = onBack,
                    modifier = Modifier.width(240.dp).height(44.dp),
                    focusRequester = backFocus,
                    focusUp = retryFocus,
                ) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        UltraText("VOLTAR", color = UltraColors.sub, size = 14, weight = true)
                    }
                }
            }
        }
    }
}
