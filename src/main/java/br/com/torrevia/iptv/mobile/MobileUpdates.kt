/*
 * Shows a full-screen modal dialog for the current app update state, or nothing when the state is
 * Idle. Each non-Idle state carries a version, whose mandatory flag and the state together decide
 * the title, status text, primary button label and whether the user may postpone. The primary
 * callback is the same for every state, so the caller must act according to the state it passed
 * in.
 */
package br.com.torrevia.iptv.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import br.com.torrevia.iptv.core.update.AppUpdateUiState

@Composable
fun MobileUpdateDialog(
    state: AppUpdateUiState,
    primary: () -> Unit,
    later: () -> Unit,
) {
    // Every non-Idle variant carries its own version, so each is unpacked here; Idle returns
    // before any dialog is composed.
    val version = when (state) {
        AppUpdateUiState.Idle -> return
        is AppUpdateUiState.Available -> state.version
        is AppUpdateUiState.Downloading -> state.version
        is AppUpdateUiState.PermissionRequired -> state.version
        is AppUpdateUiState.ReadyToInstall -> state.version
        is AppUpdateUiState.Installing -> state.version
        is AppUpdateUiState.Error -> state.version
    }
    // Busy covers only Downloading and Installing, and it also disables the primary button further
    // down.
    val busy = state is AppUpdateUiState.Downloading || state is AppUpdateUiState.Installing
    // Mandatory updates and running work cannot be postponed.
    val canLater = !version.mandatory && !busy
    // Back press is turned off through the properties when postponing is not allowed, and the
    // callback checks canLater again. Clicks outside never dismiss. Turning off the platform width
    // lets the Box fill the screen.
    Dialog(
        onDismissRequest = { if (canLater) later() },
        properties = DialogProperties(
            dismissOnBackPress = canLater,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The safe drawing padding keeps the card clear of system bars and cutouts, and 20dp is
        // added on top of it.
        Box(Modifier.fillMaxSize().safeDrawingPadding().padding(20.dp), contentAlignment = Alignment.Center) {
            // Width is capped at 440dp and fills up to that. Scrolling is applied after the clip
            // and background, so a long changelog scrolls inside the rounded card.
            Column(
                Modifier
                    .widthIn(max = 440.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(card)
                    .verticalScroll(rememberScrollState())
                    .padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(15.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Txt(if (version.mandatory) "Atualização obrigatória" else "Nova versão disponível", 23, true)
                Txt(version.versionName, 18, true, color = red)
                // A blank or whitespace-only changelog is skipped.
                if (version.changelog.isNotBlank()) Txt(version.changelog, 14, color = muted)
                when (state) {
                    is AppUpdateUiState.Downloading -> {
                        // The percent is turned into a fraction, so 45 becomes 0.45.
                        Progress(state.progress / 100f)
                        Txt("Baixando atualização • ${state.progress}%", 15, bold = true)
                    }
                    is AppUpdateUiState.PermissionRequired -> Txt(
                        "Autorize o TorreVia a instalar atualizações nesta tela do Android e volte ao app.",
                        14,
                        color = muted,
                    )
                    is AppUpdateUiState.Installing -> Txt("Conclua a instalação na tela do Android.", 15, true)
                    is AppUpdateUiState.Error -> Txt(state.message, 14, color = red)
                    else -> Txt("Atualize para receber as melhorias. Sua conta e seus dados serão mantidos.", 14, color = muted)
                }
                // Available, Downloading and Installing all fall to the default label.
                Action(
                    when (state) {
                        is AppUpdateUiState.Error -> "Tentar novamente"
                        is AppUpdateUiState.PermissionRequired -> "Autorizar instalação"
                        is AppUpdateUiState.ReadyToInstall -> "Instalar atualização"
                        else -> "Atualizar agora"
                    },
                    Modifier.fillMaxWidth(),
                    enabled = !busy,
                    onClick = primary,
                )
                // This uses the same condition that enables back press.
                if (canLater) Action("Mais tarde", Modifier.fillMaxWidth(), false, onClick = later)
            }
        }
    }
}
