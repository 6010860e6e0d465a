/*
 * Draws a full-screen black column with the top bar above and the title repeated in large bold
 * white text, centred in the rest.
 */
package com.example.testemultiplo.ui.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.testemultiplo.ui.components.TopBar

@Composable
fun PlaceholderScreen(
    title: String,
    onTabClick: (String) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black)
    ) {
        // The top bar receives the same title and onTabClick unchanged, so tab handling stays with
        // the caller.
        TopBar(
            title,
            onTabClick = onTabClick
        )
        // Measured after the top bar, this Box fills only the remaining height, so the title
        // centres below it.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = title,
                color = Color.White,
                fontSize = 48.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
