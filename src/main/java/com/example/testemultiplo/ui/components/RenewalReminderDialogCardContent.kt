/*
 * Builds the body of the renewal reminder card from the days left, the trial flag and three hooks
 * owned by the caller. The days count and trial flag choose the icon, tint, title, message and
 * primary button label, and any count at or below zero is treated as ended. The benefit rows are
 * fixed text. The "Depois" button calls onDismiss. The primary button calls onRenewNow and carries
 * the focus requester passed in, so the caller decides when focus moves there.
 */
package com.example.testemultiplo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Dangerous
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Conteúdo do Card do diálogo de lembrete de renovação
internal class RenewalReminderDialogCardContent(
    private val daysLeft: Int,
    private val isTrial: Boolean,
    private val onDismiss: () -> Unit,
    private val renewFocusRequester: FocusRequester,
    private val onRenewNow: () -> Unit
) {
    /**
     * Operator invoke lets a constructed instance be called like a composable lambda. It reads
     * only the immutable constructor values, so showing a different day count or trial state needs
     * a new instance.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // --- ÍCONE ---
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .background(
                        if (daysLeft <= 0) Color(0xFFE50914).copy(alpha = 0.1f)
                        else Color(0xFFFFD700).copy(alpha = 0.1f),
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The same daysLeft <= 0 test drives the circle background, the icon and the tint.
                // A negative count such as -3 therefore shows the ended look, just like 0.
                Icon(
                    imageVector = if (daysLeft <= 0) Icons.Default.Dangerous else Icons.Default.Autorenew,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = if (daysLeft <= 0) Color(0xFFE50914) else Color(0xFFFFD700)
                )
            }

            Spacer(modifier = Modifier.height(20.dp))

            // --- TÍTULO ---
            Text(
                text = when {
                    // Order matters here: the trial-and-ended case has to come before the plain
                    // isTrial branch, which would otherwise catch it. For example, isTrial true
                    // with 0 days shows the trial-ended title, while isTrial false with -2 falls
                    // through to the expired title.
                    isTrial && daysLeft <= 0 -> "Seu teste grátis terminou"
                    isTrial -> "Seu teste grátis termina em breve"
                    daysLeft <= 0 -> "Acesso Expirado"
                    else -> "Sua assinatura expira em breve"
                },
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(12.dp))

            // These four branches mirror the title's branches in the same order, so the title and
            // the message always describe the same case. The day word is singular only at exactly
            // 1, so 1 gives "1 dia" and 2 gives "2 dias".
            val messageText = when {
                isTrial && daysLeft <= 0 -> "Seus 4 dias de teste chegaram ao fim. Acesse Perfil, leia o QR Code com o celular e assine para continuar assistindo."
                isTrial -> "Restam ${daysLeft} ${if (daysLeft == 1) "dia" else "dias"} do seu teste. Acesse Perfil e leia o QR Code para continuar sem interrupções."
                daysLeft <= 0 -> "Sua assinatura VIDEOMAX PREMIUM chegou ao fim. Renove agora para não perder o acesso ao melhor do entretenimento."
                else -> "Você tem apenas ${daysLeft} ${if (daysLeft == 1) "dia" else "dias"} de acesso restante. Renove agora e garanta sua diversão sem interrupções!"
            }

            Text(
                text = messageText,
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp
            )

            Spacer(modifier = Modifier.height(28.dp))

            // --- BENEFÍCIOS RÁPIDOS ---
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White.copy(alpha = 0.05f), RoundedCornerShape(16.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The benefit list is constant and does not depend on the days or the trial state.
                BenefitSmallItem(icon = Icons.Default.Movie, text = "+50 Mil Filmes e Séries")
                BenefitSmallItem(icon = Icons.Default.LiveTv, text = "+300 Canais Exclusivos")
                BenefitSmallItem(icon = Icons.Default.HighQuality, text = "Qualidade Full HD ")
            }

            // The two buttons split the row by weights 1 and 1.3 after the 16dp gap. The primary
            // button therefore gets 1.3/2.3 of the remaining width, about 57%.
            Spacer(modifier = Modifier.height(32.dp))

            // --- BOTÕES ---
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Botão "Depois"
                RenewalDialogButton(
                    text = "Depois",
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f)
                )

                // Botão principal (assinar ou renovar)
                RenewalDialogButton(
                    text = if (isTrial) "Assinar Agora" else "Renovar Agora",
                    onClick = onRenewNow,
                    modifier = Modifier
                        .weight(1.3f)
                        .focusRequester(renewFocusRequester),
                    isPrimary = true
                )
            }
        }
    }
}
