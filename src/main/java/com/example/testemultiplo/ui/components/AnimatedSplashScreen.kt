/*
 * Shows a full-screen black splash with the splash image and the installed version name. It calls
 * onAnimationFinished after at least 3 seconds, and only while isReadyToDismiss is true.
 */
package com.example.testemultiplo.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.testemultiplo.R

import kotlinx.coroutines.delay

@Composable
fun AnimatedSplashScreen(
    isReadyToDismiss: Boolean = true,
    onAnimationFinished: () -> Unit
) {
    val context = LocalContext.current
    // The version is read once and kept by remember; if the package lookup throws, "1.0" is shown
    // instead.
    val versionName = remember {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            "1.0"
        }
    }

    // The effect is keyed on isReadyToDismiss, so a change cancels the running wait and starts a
    // new 3-second one: a flag that turns true at 1 s dismisses at 4 s.
    LaunchedEffect(isReadyToDismiss) {
        delay(3000) // Garante o tempo visual mínimo de 3 segundos
        
        // While the flag is false, nothing happens after the delay; only a later change to true
        // restarts the effect and ends the splash.
        if (isReadyToDismiss) {
            onAnimationFinished()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(id = R.drawable.splash),
            contentDescription = "Splash Screen",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
        
        // The version label is drawn over the image at the bottom centre, half transparent.
        Text(
            text = "v$versionName",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 16.dp),
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 12.sp
        )
    }
}
