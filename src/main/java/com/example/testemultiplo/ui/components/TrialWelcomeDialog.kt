/*
 * Shows the trial welcome dialog with two buttons: "Ver planos" calls onSecondaryClick and
 * "Começar a assistir" calls onPrimaryClick. The primary button receives initial focus through a
 * requester created here. The dialog's dismiss request is routed to onPrimaryClick, so a back
 * press or an outside tap behaves like pressing that button. The dialog holds no visibility state
 * of its own; it stays on screen as long as the caller composes it.
 */
package com.example.testemultiplo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/**
 * Boas-vindas ao teste grátis. onPrimaryClick fecha e segue assistindo; onSecondaryClick leva aos planos
 * (Perfil). Voltar conta como o botão principal.
 */
@Composable
fun TrialWelcomeDialog(
    onPrimaryClick: () -> Unit,
    onSecondaryClick: () -> Unit,
) {
    val primaryFocusRequester = remember { FocusRequester() }

    // Because onPrimaryClick doubles as the dismiss handler, the caller cannot tell a back press
    // apart from a press on the primary button.
    Dialog(onDismissRequest = onPrimaryClick) {
        DialogCard {
            Column(
                modifier = Modifier.padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                DialogHeader(
                    icon = Icons.Default.CardGiftcard,
                    tint = Color(0xFFFFD700),
                    title = "Bem-vindo ao seu teste grátis!",
                    message = "Você tem 4 dias de acesso VIP para assistir a filmes, séries e canais. " +
                        "Quando quiser assinar, acesse Perfil e leia o QR Code com o celular."
                )

                Spacer(modifier = Modifier.height(32.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    RenewalDialogButton(
                        text = "Ver planos",
                        onClick = onSecondaryClick,
                        modifier = Modifier.weight(1f)
                    )
                    // Weights 1 and 1.3 give this button 1.3/2.3 of the width left after the 16dp
                    // gap, which is about 57%.
                    RenewalDialogButton(
                        text = "Começar a assistir",
                        onClick = onPrimaryClick,
                        modifier = Modifier
                            .weight(1.3f)
                            .focusRequester(primaryFocusRequester),
                        isPrimary = true
                    )
                }
            }
        }
        // Fires once when the dialog content first composes and moves focus to the primary button,
        // so an OK press on the remote starts watching.
        LaunchedEffect(Unit) { primaryFocusRequester.requestFocus() }
    }
}
