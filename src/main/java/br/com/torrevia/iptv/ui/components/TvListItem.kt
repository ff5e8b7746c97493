/*
 * Draws one row of a TV list inside TvFocusableBox. Selection sets the border, the background and
 * the title colour, and it can swap the chip text. The focus flag that the box hands to its
 * content only bolds the title. A Row places the optional marker, then a text column that takes
 * the spare width, then the optional chip at the end.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.ui.theme.UltraColors

/**
 * A focusable list row: an optional marker (★ or a channel number), the title with an optional
 * subtitle, and an optional chip at the end ("18+"), which shows [selectedChipText] once the row is
 * selected. [itemKey] tags the row.
 */
@Composable
fun TvListItem(
    title: String,
    subtitle: String?,
    selected: Boolean,
    itemKey: String,
    leadingMarker: String? = null,
    trailingChip: String? = null,
    selectedChipText: String? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The caller's modifier comes first, then a 52 dp minimum height and the itemKey test tag.
    // Title plus subtitle can grow the row, but it never gets shorter than 52 dp.
    TvFocusableBox(
        onClick = onClick,
        modifier = modifier.heightIn(min = 52.dp).testTag(itemKey),
        cornerRadius = 10.dp,
        normalBorder = if (selected) UltraColors.red else Color(0xFF2A2A32),
        backgroundColor = if (selected) Color(0xFF241017) else UltraColors.surface,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
    ) { focused ->
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (leadingMarker != null) {
                // The 28 dp minimum width keeps titles lined up across rows whose markers are
                // narrower, such as ★ beside a two-digit number.
                UltraText(leadingMarker, Modifier.widthIn(min = 28.dp), size = 13, color = UltraColors.muted, bold = true, maxLines = 1)
            }
            // weight(1f) gives the text column all the width the marker and chip leave, which
            // pushes the chip to the row's end.
            Column(Modifier.weight(1f)) {
                UltraText(title, size = 14, color = if (selected) UltraColors.red else UltraColors.text, bold = selected || focused, maxLines = 1)
                if (subtitle != null) UltraText(subtitle, size = 10, color = UltraColors.muted, maxLines = 1)
            }
            // selectedChipText wins only for a selected row, and only if it is non-null; otherwise
            // trailingChip shows. For example, a selected row with selectedChipText null and
            // trailingChip "18+" shows "18+". With both null, no chip box is drawn.
            val chip = (if (selected) selectedChipText else null) ?: trailingChip
            if (chip != null) {
                Box(Modifier.background(UltraColors.red, RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 3.dp)) {
                    UltraText(chip, size = 10, color = Color.White, bold = true, maxLines = 1)
                }
            }
        }
    }
}
