/*
 * Shows an update dialog that cannot be dismissed, with content set by three inputs. isDownloading
 * shows a progress bar; downloadProgress picks a determinate or indeterminate bar; downloadError
 * shows an error line once no download is running. The single button's label follows the same
 * state, and every press calls onUpdate, so the caller decides what a press does during a
 * download. Focus moves to that button when the dialog opens.
 */
package com.example.testemultiplo.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.testemultiplo.data.model.AppUpdate

/**
 * Atualização obrigatória do app: mostra a versão nova, o progresso do download (downloadProgress 0-100,
 * null enquanto desconhecido) e o erro do último download, se houver.
 */
@Composable
fun AppUpdateDialog(
    update: AppUpdate,
    isDownloading: Boolean,
    downloadProgress: Int?,
    downloadError: String?,
    onUpdate: () -> Unit,
) {
    val updateFocusRequester = remember { FocusRequester() }

    // Back presses and outside taps are disabled and onDismissRequest does nothing, so the dialog
    // closes only when the caller stops composing it.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    ) {
        DialogCard {
            Column(
                modifier = Modifier.padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                DialogHeader(
                    icon = Icons.Default.SystemUpdate,
                    tint = Color(0xFFE50914),
                    title = "Nova versão disponível",
                    message = "A versão ${update.versionName} está pronta para instalar. " +
                        "Atualize para continuar com as últimas melhorias."
                )

                if (isDownloading) {
                    Spacer(modifier = Modifier.height(24.dp))
                    // Shared by both bar variants so they keep the same size and rounded shape.
                    val indicatorModifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                    // A value of 45 draws the bar 0.45 full.
                    if (downloadProgress != null) {
                        LinearProgressIndicator(
                            progress = { downloadProgress / 100f },
                            modifier = indicatorModifier,
                            color = Color(0xFFE50914),
                            trackColor = Color.White.copy(alpha = 0.1f)
                        )
                    } else {
                        // Without a progress lambda the bar is indeterminate and animates until a
                        // percentage arrives.
                        LinearProgressIndicator(
                            modifier = indicatorModifier,
                            color = Color(0xFFE50914),
                            trackColor = Color.White.copy(alpha = 0.1f)
                        )
                    }
                }

                // The error is hidden while a retry runs, so an old message never shows next to
                // the progress bar.
                if (downloadError != null && !isDownloading) {
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = downloadError,
                        color = Color(0xFFFF6B6B),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                }

                Spacer(modifier = Modifier.height(32.dp))

                RenewalDialogButton(
                    text = when {
                        // Downloading takes precedence over an error in the label. A null progress
                        // shows as 0%.
                        isDownloading -> "Baixando... ${downloadProgress ?: 0}%"
                        downloadError != null -> "Tentar novamente"
                        else -> "Atualizar agora"
                    },
                    onClick = onUpdate,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(updateFocusRequester),
                    isPrimary = true
                )
            }
        }
        // Runs once after the dialog content is first composed, when the button's requester is
        // attached, so focus starts on the update button.
        LaunchedEffect(Unit) { updateFocusRequester.requestFocus() }
    }
}
