/*
 * Draws a scaled seek control inside a constraints box. When showPreview is set, a preview card
 * with a time label slides along the box width by fraction. A bottom row always shows the position
 * label, an interactive bar and the duration label. Pointer input on the bar goes through
 * seekControlPointerHandler, and the bar itself is drawn by seekBarBoxContent.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.network.SeekPreviewManifestDto
import br.com.torrevia.iptv.ui.components.UltraText

// Content of the seek control's constraints box: the optional thumbnail preview
// above the bar, and the row with the time labels and the bar itself.
@Composable
private fun BoxWithConstraintsScope.seekControlBoxContent(
  showPreview: Boolean,
  previewWidth: Dp,
  fraction: Float,
  scale: Float,
  previewHeight: Dp,
  previewManifest: SeekPreviewManifestDto?,
  positionMs: Long,
  isFocused: Boolean,
  durationMs: Long,
  onSeekClick: (Long) -> Unit,
  barHeight: Dp,
  knob: Dp,
) {
  // When showPreview is false, the whole preview column is skipped, but the bottom row below is
  // still drawn.
  if (showPreview) {
    // Keep the preview inside the box while it follows the seek position
    val maxOffset = (maxWidth - previewWidth).coerceAtLeast(0.dp)
    // For example, a 400dp box with a 160dp preview gives maxOffset 240dp, so fraction 0.5 puts
    // the card at 120dp. If the preview is wider than the box, maxOffset is 0 and the card stays
    // at the left edge.
    Column(
      modifier = Modifier
        .offset(x = maxOffset * fraction)
        .width(previewWidth)
        .align(Alignment.TopStart),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Box(
        modifier = Modifier
          .width(previewWidth)
          .height(previewHeight)
          .clip(RoundedCornerShape((10f * scale).dp))
          .background(Color(0xF20A0B0E))
          .border(
            width = (2f * scale).dp,
            color = Color.White,
            shape = RoundedCornerShape((10f * scale).dp),
          ),
        contentAlignment = Alignment.Center,
      ) {
        // With a null manifest, the card shows only its dark bordered frame.
        previewManifest?.let { m ->
          ServerSeekPreviewFrame(
            manifest = m,
            positionMs = positionMs,
            previewWidth = previewWidth,
            previewHeight = previewHeight,
          )
        }
      }
      Spacer(Modifier.height((7f * scale).dp))
      Box(
        modifier = Modifier
          .background(Color(0xD9000000), RoundedCornerShape((7f * scale).dp))
          .padding(horizontal = (10f * scale).dp, vertical = (5f * scale).dp),
        contentAlignment = Alignment.TopStart,
      ) {
        // This label is always rendered as focused, unlike the position label in the row below,
        // which follows isFocused.
        UltraText(
          text = formatTime(positionMs),
          fontSize = (13f * scale).toInt().coerceAtLeast(11),
          isFocused = true,
        )
      }
    }
  }
  // The row is bottom-aligned so it sits under the top-aligned preview column; its height scales
  // from 44dp.
  Row(
    modifier = Modifier
      .align(Alignment.BottomCenter)
      .fillMaxWidth()
      .height((44f * scale).dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Font size truncates and then floors at 11: scale 0.7 gives 9.1, then 9, then 11, while scale
    // 1.5 gives 19.
    UltraText(
      text = formatTime(positionMs),
      fontSize = (13f * scale).toInt().coerceAtLeast(11),
      isFocused = isFocused,
    )
    Spacer(Modifier.width((14f * scale).dp))
    // The handler is rebuilt only when onSeekClick changes. pointerInput restarts gesture
    // detection when either durationMs or the handler changes.
    val pointerMod = remember(onSeekClick) { seekControlPointerHandler(onSeekClick) }
    BoxWithConstraints(
      modifier = Modifier
        .weight(1f)
        .height((24f * scale).dp)
        .pointerInput(durationMs, pointerMod),
      contentAlignment = Alignment.CenterStart,
    ) {
      // The inner BoxWithConstraints scope is passed explicitly, so the bar lays out against the
      // bar box rather than the outer control box.
      seekBarBoxContent(barHeight, fraction, knob, scale, this@BoxWithConstraints)
    }
    Spacer(Modifier.width((14f * scale).dp))
    UltraText(
      text = formatTime(durationMs),
      fontSize = (13f * scale).toInt().coerceAtLeast(11),
    )
  }
}
