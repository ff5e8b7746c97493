package br.com.torrevia.iptv.feature.player

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.network.SeekPreviewManifestDto
import br.com.torrevia.iptv.ui.components.TvFocusableBox

@Composable
private fun SeekControl(
    positionMs: Long,
    durationMs: Long,
    requester: FocusRequester,
    focusUp: FocusRequester,
    focusDown: FocusRequester,
    scale: Float,
    showPreview: Boolean,
    previewManifest: SeekPreviewManifestDto?,
    onFocused: () -> Unit,
    onSeekFocusLocked: () -> Unit,
    onSeekPreview: (Long) -> Unit,
    onSeekCommit: () -> Unit,
    onSeekClick: (Float) -> Unit
) {
    var seekFocused by remember { mutableStateOf(false) }
    var seekDirection by remember { mutableIntStateOf(0) }
    var seekHoldStartedAt by remember { mutableLongStateOf(0L) }
    var lastSeekEventAt by remember { mutableLongStateOf(0L) }
    var lastSeekAppliedAt by remember { mutableLongStateOf(0L) }

    // The seek step grows the longer one direction is held; repeats closer than 200 ms are dropped.
    fun seekStep(direction: Int): Long {
        val now = SystemClock.uptimeMillis()
        // A new hold starts when the direction flips or more than 420 ms pass between key events,
        // so a short pause restarts the 5 s step tier.
        val isNewHold = seekDirection != direction || now - lastSeekEventAt > 420L
        if (isNewHold) {
            seekDirection = direction
            seekHoldStartedAt = now
            lastSeekAppliedAt = 0L
        }
        lastSeekEventAt = now
        // The first event of a hold always applies; later repeats apply at most once per 200 ms.
        // With repeats every 50 ms, only about every fourth one moves the position.
        if (!isNewHold && lastSeekAppliedAt > 0L && now - lastSeekAppliedAt < 200L) return 0L
        lastSeekAppliedAt = now
        val heldFor = (now - seekHoldStartedAt).coerceAtLeast(0L)
        // Tiers go by time since the hold began: held 1 s gives 10 s jumps, held 3 s gives 20 s,
        // and past 4.5 s every jump is 30 s.
        val jump = when {
            heldFor < 900L -> 5_000L
            heldFor < 2_200L -> 10_000L
            heldFor < 4_500L -> 20_000L
            else -> 30_000L
        }
        return jump * direction
    }

    fun handleDirectionalSeek(direction: Int): Boolean {
        val delta = seekStep(direction)
        if (delta != 0L) {
            // The upper bound is at least the current position, so a zero or unknown duration
            // keeps the bound from falling below zero, and a forward seek then stays where it is.
            val safeDuration = durationMs.coerceAtLeast(positionMs)
            onSeekPreview((positionMs + delta).coerceIn(0L, safeDuration))
        }
        return true
    }

    // A duration of zero becomes 1 to avoid dividing by zero.
    val safeDurationMs = durationMs.coerceAtLeast(1L)
    val progress = (positionMs.toFloat() / safeDurationMs.toFloat()).coerceIn(0f, 1f)
    val barHeight = 4.dp * scale
    val dotSize = (if (seekFocused) 18.dp else 12.dp) * scale
    val previewWidth = 300.dp * scale
    val previewHeight = 169.dp * scale
    val controlHeight = if (showPreview) 226.dp * scale else 44.dp * scale
    TvFocusableBox(
        modifier = Modifier.fillMaxWidth().height(controlHeight)
            .onPreviewKeyEvent { keyEvent ->
                if (keyEvent.key != Key.DirectionLeft && keyEvent.key != Key.DirectionRight) {
                    false
                } else if (keyEvent.type == KeyEventType.KeyUp) {
                    // Releasing left or right ends the hold and commits the previewed position.
                    // Key downs fall through to the box's own key handlers.
                    seekDirection = 0
                    seekHoldStartedAt = 0L
                    lastSeekAppliedAt = 0L
                    onSeekCommit()
                    true
                } else {
                    false
                }
            },
        onClick = {},
        focusedScale = 1f,
        contentPadding = 10.dp,
        containerColor = Color.Transparent,
        focusedContainerColor = Color.Transparent,
        pressedContainerColor = Color.Transparent,
        focusRequester = requester,
        nextFocusLeft = FocusRequester.Cancel,
        nextFocusRight = FocusRequester.Cancel,
        focusUp = focusUp,
        focusDown = focusDown,
        onKeyDown = { handleDirectionalSeek(-1) },
        onKeyUp = { handleDirectionalSeek(1) },
        onFocusChange = {
            onSeekFocusLocked()
            onFocused()
            seekFocused = true
        }
    ) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp * scale)) {
            if (showPreview) {
                BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(previewHeight)) {
                    // The thumbnail slides over the width left beside it. With a 1000 dp row, a
                    // 300 dp preview and progress 0.5, it sits at 350 dp.
                    val previewOffset = ((maxWidth - previewWidth) * progress).coerceAtLeast(0.dp)
                    Box(modifier = Modifier.offset(x = previewOffset)) {
                        VodTimelineThumbnail(
                            manifest = previewManifest,
                            positionMs = positionMs,
                            durationMs = durationMs,
                            loading = false,
                            width = previewWidth,
                            height = previewHeight,
                            rawFlicker = false
                        )
                    }
                }
            }
            BoxWithConstraints(
                modifier = Modifier.fillMaxWidth().height(dotSize)
                    .pointerInput(onSeekClick) {
                        detectTapGestures { offset ->
                            onSeekClick((offset.x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f))
                        }
                    }
            ) {
                // Subtracting the dot size keeps the dot inside the bar, so at progress 1 its
                // right edge meets the bar's end.
                val dotX = (maxWidth - dotSize) * progress
                Box(
                    modifier = Modifier.fillMaxWidth().align(Alignment.CenterStart)
                        .height(barHeight).background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.34f), MaterialTheme.shapes.small)
                )
                Box(
                    modifier = Modifier.fillMaxWidth(progress).align(Alignment.CenterStart)
                        .height(barHeight).background(MaterialTheme.colorScheme.primary, MaterialTheme.shapes.small)
                )
                Box(
                    modifier = Modifier.offset(x = dotX).align(Alignment.CenterStart).size(dotSize)
                        .background(
                            if (seekFocused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                            CircleShape
                        )
                )
            }
        }
    }
}
