package br.com.torrevia.iptv.mobile

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.ClientState
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.provisioning.StreamUrlFactory
import coil.compose.AsyncImage

// The small UI kit of the mobile screens: colours, text, buttons, fields and rows.

/** The brand red of R.color.ultra_red. */
internal val red = Color(0xFFE50914)
internal val muted = Color(0xFFA9ABB5)
/** Screen background. */
internal val base = Color(0xFF0E0F13)
/** Panels and dialogs over [base]. */
internal val card = Color(0xFF1C1D24)

@Composable
internal fun Txt(text: String, size: Int, bold: Boolean = false, color: Color = Color.White, modifier: Modifier = Modifier) {
    Text(text, modifier, color = color, fontSize = size.sp, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
}

/** A button: filled red when [primary] or [selected], outlined otherwise; greyed when disabled. */
@Composable
internal fun Action(
    text: String,
    modifier: Modifier = Modifier,
    primary: Boolean = true,
    enabled: Boolean = true,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    val filled = primary || selected
    val fill = when {
        !enabled -> Color(0xFF3A3B44)
        filled -> red
        else -> card
    }
    Box(
        modifier.clip(RoundedCornerShape(10.dp)).background(fill)
            .border(1.dp, if (filled) fill else muted, RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) { Txt(text, 15, bold = true, color = if (enabled) Color.White else muted) }
}

@Composable
internal fun Input(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(), singleLine = true,
        label = { Text(label) },
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White, unfocusedTextColor = Color.White,
            focusedBorderColor = red, unfocusedBorderColor = muted, focusedLabelColor = red, unfocusedLabelColor = muted,
        ),
    )
}

/** A bar filled to [fraction] (0..1). */
@Composable
internal fun Progress(fraction: Float) {
    Box(Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(3.dp)).background(Color(0xFF3A3B44))) {
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(5.dp).background(red))
    }
}

@Composable
internal fun Spinner() {
    CircularProgressIndicator(Modifier.size(28.dp), color = red, strokeWidth = 3.dp)
}

@Composable
internal fun EmptyState() {
    Txt("Nada encontrado.", 15, color = muted, modifier = Modifier.padding(16.dp))
}

/** One catalog item: poster, title and, for live channels, the channel number. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun CatalogRow(item: CatalogItemEntity, selected: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(if (selected) red.copy(alpha = .35f) else card)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AsyncImage(item.poster.ifBlank { null }, null, Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)).background(base))
        Column(Modifier.weight(1f)) {
            Txt(item.title, 16, bold = true)
            if (item.type == "live" && item.channelNumber > 0) Txt("Canal ${item.channelNumber}", 12, color = muted)
            else if (item.releaseYear.isNotBlank()) Txt(item.releaseYear, 12, color = muted)
        }
    }
}

/** An expiry date as the account screen shows it. */
internal fun expiry(value: String): String = MobileText.date(value)

/** What the player needs to play this live channel or movie. */
internal fun CatalogItemEntity.target(state: ClientState): PlaybackTarget =
    PlaybackTarget(
        key = key, title = title, url = StreamUrlFactory.forItem(state.provisioning, this), type = type,
        contentId = id, categoryId = categoryId, poster = poster, containerExt = containerExt,
    )
