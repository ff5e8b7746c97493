package br.com.torrevia.iptv.feature.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.core.network.LinkedDeviceDto
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

// Content of a linked device entry in the device conflict dialog: the
// device's details and the label of the action that unlinks it.
@Composable
private fun ConflictDeviceRow(
    device: LinkedDeviceDto,
    switchingDeviceId: String?
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives the details the remaining width, which keeps the action label at the
        // trailing edge.
        Column(modifier = Modifier.weight(1f)) {
            UltraText(
                text = device.name.ifBlank { "Android TV / TV Box" },
                fontSize = 11,
                bold = true
            )
            val details = buildString {
                if (device.androidVersion.isNotBlank()) append("Android ${device.androidVersion}")
                if (device.appVersion.isNotBlank()) {
                    // The separator is added only after an earlier part, so a blank Android
                    // version never leaves a leading " • ". With all three parts present the
                    // result is "Android X • TorreVia Y • Último acesso Z".
                    if (isNotEmpty()) append(" • ")
                    append("TorreVia ${device.appVersion}")
                }
                if (device.lastSeenDisplay.isNotBlank()) {
                    if (isNotEmpty()) append(" • ")
                    append("Último acesso ${device.lastSeenDisplay}")
                }
            }
            // When every detail is blank the string is empty, so the generic label is shown
            // instead.
            UltraText(
                text = details.ifBlank { "Dispositivo vinculado" },
                fontSize = 8,
                color = UltraColors.muted,
                maxLines = 2
            )
            // The ID line is left out entirely rather than showing "ID …" with nothing after it.
            if (device.shortId.isNotBlank()) {
                UltraText(
                    text = "ID …${device.shortId}",
                    fontSize = 7,
                    color = UltraColors.muted
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // Only the entry whose deviceId equals switchingDeviceId shows the in-progress label.
        // Every other entry keeps the unlink label.
        UltraText(
            text = if (switchingDeviceId == device.deviceId) "TROCANDO..." else "DESVINCULAR E ENTRAR",
            fontSize = 8,
            color = Color(0xFFFF7587),
            bold = true
        )
    }
}
