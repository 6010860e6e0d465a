/*
 * Shows a modal confirmation card with a check icon, a message that includes the VIP end date when
 * it can be read, and one button that closes the dialog. The date string is parsed once per value,
 * and focus moves to the button as soon as the dialog content is composed.
 */
package com.example.testemultiplo.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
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
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/** Confirmação do pagamento; vipUntil (ISO-8601) mostra até quando o VIP vale. */
@Composable
fun PaymentSuccessDialog(
    vipUntil: String?,
    onDismiss: () -> Unit,
) {
    val confirmFocusRequester = remember { FocusRequester() }
    // A null vipUntil skips parsing; a string without an offset, or one that is otherwise invalid,
    // throws, which is caught and yields null, so the message omits the date. The date is printed
    // in the string's own offset, not converted to the device zone.
    val vipUntilText = remember(vipUntil) {
        try {
            vipUntil?.let { OffsetDateTime.parse(it).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) }
        } catch (e: Exception) {
            null
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        DialogCard {
            Column(
                modifier = Modifier.padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                DialogHeader(
                    icon = Icons.Default.CheckCircle,
                    tint = Color(0xFF2ECC71),
                    title = "Pagamento confirmado!",
                    message = if (vipUntilText != null) {
                        "Seu acesso VIP está ativo até $vipUntilText. Aproveite!"
                    } else {
                        "Seu acesso VIP está ativo. Aproveite!"
                    }
                )

                Spacer(modifier = Modifier.height(32.dp))

                RenewalDialogButton(
                    text = "Começar a assistir",
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(confirmFocusRequester),
                    isPrimary = true
                )
            }
        }
        // Keyed on Unit, so it runs once per dialog display; effects start after composition, when
        // the requester is already attached to the button.
        LaunchedEffect(Unit) { confirmFocusRequester.requestFocus() }
    }
}
