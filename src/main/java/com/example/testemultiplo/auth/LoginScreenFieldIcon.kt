/*
 * Composable function object that draws the given vector as a field icon, white at 30% opacity,
 * with a null content description that marks it as decorative.
 */
package com.example.testemultiplo.auth

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal class LoginScreenFieldIcon(
    private val image: ImageVector
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = image,
            contentDescription = null,
            tint = Color.White.copy(alpha = 0.3f)
        )
    }
}
