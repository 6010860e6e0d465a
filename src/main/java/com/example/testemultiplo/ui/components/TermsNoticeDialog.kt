/*
 * Shows a blocking terms dialog whose only button calls onAccept. The dialog never dismisses
 * itself, so it stays on screen until the caller stops composing it after acceptance. A focus
 * requester created here is attached to that button and focused when the dialog content first
 * composes, so an OK press on the remote accepts right away.
 */
package com.example.testemultiplo.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Gavel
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
import androidx.compose.ui.window.DialogProperties

/**
 * Aviso legal e Termos de Uso. Só fecha pelo aceite: voltar e toques fora do cartão não o dispensam.
 */
@Composable
fun TermsNoticeDialog(onAccept: () -> Unit) {
    val acceptFocusRequester = remember { FocusRequester() }

    // Both dismiss flags are off and onDismissRequest is empty, so back presses and taps outside
    // the card do nothing. Calling onAccept is the only way out.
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
                    icon = Icons.Default.Gavel,
                    tint = Color(0xFFFFD700),
                    title = "Aviso Legal e Termos de Uso",
                    message = "O uso do aplicativo é pessoal e intransferível. Os conteúdos exibidos são " +
                        "fornecidos por terceiros e são de responsabilidade de seus provedores. Ao continuar, " +
                        "você declara que leu e aceita os Termos de Uso e a Política de Privacidade."
                )

                Spacer(modifier = Modifier.height(32.dp))

                RenewalDialogButton(
                    text = "Li e aceito",
                    onClick = onAccept,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(acceptFocusRequester),
                    isPrimary = true
                )
            }
        }
        // This effect sits inside the Dialog content, so the button is part of the dialog's
        // composition when focus is requested. Because it is keyed on Unit, it fires once each
        // time the dialog is shown, not on every recomposition.
        LaunchedEffect(Unit) { acceptFocusRequester.requestFocus() }
    }
}
