/*
 * Holds the VIP renewal dialog and the building blocks shared with the other account dialogs: a
 * fixed-width dark card, a header of icon, title and message, a focus-aware button and a small
 * benefit row. The renewal dialog builds its card body as a RenewalReminderDialogCardContent
 * object, invokes it with the card's column scope and passes it a FocusRequester that is focused
 * once the dialog opens. A dismiss request from the dialog, such as back or an outside tap, calls
 * onDismiss.
 */
package com.example.testemultiplo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * Lembrete de renovação do VIP: daysLeft <= 0 quando já expirou; isTrial muda os textos para o teste grátis.
 */
@Composable
fun RenewalReminderDialog(
    daysLeft: Int,
    isTrial: Boolean,
    onDismiss: () -> Unit,
    onOpenPayment: () -> Unit,
) {
    val renewFocusRequester = remember { FocusRequester() }
    // Rebuilt on each composition, so the card always sees the current arguments; onOpenPayment is
    // passed on as onRenewNow.
    val cardContent = RenewalReminderDialogCardContent(
        daysLeft = daysLeft,
        isTrial = isTrial,
        onDismiss = onDismiss,
        renewFocusRequester = renewFocusRequester,
        onRenewNow = onOpenPayment,
    )

    Dialog(onDismissRequest = onDismiss) {
        DialogCard { cardContent(this) }
        // O foco começa no botão principal para o controle remoto.
        LaunchedEffect(Unit) { renewFocusRequester.requestFocus() }
    }
}

/** Cartão escuro comum aos diálogos da conta. */
@Composable
internal fun DialogCard(content: @Composable ColumnScope.() -> Unit) {
    // content runs in the Card's ColumnScope, so callers lay out their children as a column.
    Card(
        modifier = Modifier.width(460.dp),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF141414)),
        content = content,
    )
}

/** Ícone, título e mensagem no topo dos diálogos da conta. */
@Composable
internal fun DialogHeader(icon: ImageVector, tint: Color, title: String, message: String) {
    // Emits its parts as separate children with no container of its own, so the caller's layout
    // stacks them; inside a Column they sit one below the other.
    Box(
        modifier = Modifier
            .size(64.dp)
            .background(tint.copy(alpha = 0.1f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The icon is decorative, so it has no content description; the circle behind it uses the
        // same tint at 10% alpha.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(32.dp), tint = tint)
    }
    Spacer(modifier = Modifier.height(20.dp))
    Text(
        text = title,
        color = Color.White,
        fontSize = 22.sp,
        fontWeight = FontWeight.Black,
        textAlign = TextAlign.Center
    )
    Spacer(modifier = Modifier.height(12.dp))
    Text(
        text = message,
        color = Color.White.copy(alpha = 0.7f),
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        lineHeight = 20.sp
    )
}

/** Botão dos diálogos: destaca-se em branco quando recebe o foco do controle remoto. */
@Composable
internal fun RenewalDialogButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isPrimary: Boolean = false,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Focus takes precedence over the primary style: a focused primary button turns white with
    // black text, an unfocused one takes the fixed primary colour, and a secondary one stays faint
    // white.
    val containerColor = when {
        isFocused -> Color.White
        isPrimary -> Color(0xFFE50914)
        else -> Color.White.copy(alpha = 0.1f)
    }

    // Passing the shared interaction source into Button lets the focus state above follow the
    // button's own focus.
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        interactionSource = interactionSource,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = if (isFocused) Color.Black else Color.White,
        ),
    ) {
        Text(text = text, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

@Composable
internal fun BenefitSmallItem(icon: ImageVector, text: String) {
    // The 18dp icon is decorative and tinted with a fixed colour, with a 10dp gap before the text.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color(0xFFFFD700),
        )
        Spacer(modifier = Modifier.width(10.dp))
        Text(text = text, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
    }
}
