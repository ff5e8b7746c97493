package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import br.com.torrevia.iptv.ui.components.UltraText

// Centered close glyph shown inside a focusable box; the focus flag is not used.
internal val closeGlyphContent: @Composable BoxScope.(Boolean) -> Unit = { _ ->
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // The full-size box centers this bold size-22 character whatever size the enclosing
        // focusable box gives it.
        UltraText(
            text = "\u00d7",
            size = 22,
            bold = true,
        )
    }
}
