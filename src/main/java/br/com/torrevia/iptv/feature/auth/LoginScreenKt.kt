package br.com.torrevia.iptv.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import br.com.torrevia.iptv.core.provisioning.DeviceLimitException
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

// Device-limit dialog: lists the linked devices so the user can pick one to replace.
@Composable
private fun DeviceConflictDialog(
    conflict: DeviceLimitException,
    switchingDeviceId: String,
    onDismiss: () -> Unit,
    onReplace: (String) -> Unit
) {
    // Turning off the platform default width lets the Box below fill the whole screen, so the dark
    // backdrop covers everything behind the panel.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xB8000000)),
            contentAlignment = Alignment.Center
        ) {
            // Height is capped at 620dp and the column scrolls, so a long device list stays
            // reachable. Clip comes before background so the corners are rounded, and scroll comes
            // before padding so the padding scrolls with the content.
            Column(
                modifier = Modifier
                    .width(560.dp)
                    .heightIn(max = 620.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(Color(0xFF101218))
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp)
            ) {
                UltraText(
                    text = "LIMITE DE DISPOSITIVOS",
                    fontSize = 20,
                    bold = true
                )
                Spacer(Modifier.height(6.dp))
                // Fallback text for when the exception carries no message.
                UltraText(
                    text = conflict.message ?: "O limite de dispositivos foi atingido.",
                    color = UltraColors.muted,
                    fontSize = 11
                )
                // The new-device line only appears when a label was given, so a blank label never
                // shows an empty name.
                if (conflict.incomingDeviceLabel.isNotBlank()) {
                    Spacer(Modifier.height(5.dp))
                    UltraText(
                        text = "Novo aparelho: ${conflict.incomingDeviceLabel} • limite ${conflict.maxDevices}",
                        color = Color(0xFFFF7587),
                        fontSize = 9
                    )
                }
                Spacer(Modifier.height(16.dp))
                UltraText(
                    text = "Escolha abaixo qual aparelho antigo será desvinculado. Ele será desconectado automaticamente.",
                    color = Color.White,
                    fontSize = 10
                )
                Spacer(Modifier.height(12.dp))

                // One row per linked device. With an empty list, only the text and the back button
                // appear.
                conflict.devices.forEach { dto ->
                    TvFocusableBox(
                        // Selection is ignored while a replacement is already in progress.
                        onClick = { if (switchingDeviceId.isBlank()) onReplace(dto.deviceId) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 72.dp)
                            .padding(vertical = 4.dp),
                        backgroundColor = if (switchingDeviceId == dto.deviceId) {
                            // Marks the row whose replacement is in progress; every other row
                            // keeps the neutral colour.
                            Color(0xFF3A1118)
                        } else {
                            Color(0xFF1A1D24)
                        },
                        focusedBorderColor = UltraColors.red,
                        cornerRadius = 12.dp
                    ) { focused ->
                        deviceItemContent(switchingDeviceId, dto, this, focused)
                    }
                }

                Spacer(Modifier.height(14.dp))
                // This button dismisses exactly as the system back request does, and it stays
                // active during a replacement.
                TvFocusableBox(
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(42.dp),
                    backgroundColor = Color(0xFF242832),
                    focusedBorderColor = Color.White,
                    cornerRadius = 10.dp
                ) {
                    DismissLabel()
                }
            }
        }
    }
}

@Composable
private fun androidx.compose.foundation.layout.BoxScope.DismissLabel() {
    UltraText(
        text = "VOLTAR",
        color = Color.White,
        fontSize = 11,
        bold = true
    )
}
