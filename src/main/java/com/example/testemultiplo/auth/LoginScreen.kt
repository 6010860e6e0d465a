package com.example.testemultiplo.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val lambda1: @Composable (RowScope.() -> Unit) = { Text("Voltar para seleção", color = Color.White) }

internal val lambda2: @Composable (() -> Unit) = { Text("Email") }

internal val lambda3: @Composable (() -> Unit) = { Text("Senha") }

internal val lambda4: @Composable (RowScope.() -> Unit) = { Text("Voltar", color = Color.White.copy(alpha = 0.5f)) }
