/*
 * Renders the sign-in flow as a three-way switch held in one string state: a selection menu, an
 * email form and a QR pairing panel. LoginScreen owns that mode, hands each child an onBack that
 * resets it, and lets the system back key do the same outside the menu. The email form keeps its
 * fields and flags in MutableState holders and passes them to LoginScreenEmailSubmit inside a
 * coroutine, so that call can read and change them. The QR panel asks AuthManager for a pairing
 * request, draws its code as a bitmap and as text, and collects AuthManager's success flow until
 * login or completion. Every button goes through LoginButton, which recolors on focus so the
 * remote's current selection stays visible.
 */
@file:OptIn(SupabaseExperimental::class)

package com.example.testemultiplo.auth

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.testemultiplo.util.DebugLog
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import io.github.jan.supabase.annotations.SupabaseExperimental
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

internal val qrBackButtonContent: @Composable (RowScope.() -> Unit) = { Text("Voltar para seleção", color = Color.White) }

internal val emailFieldLabel: @Composable (() -> Unit) = { Text("Email") }

internal val passwordFieldLabel: @Composable (() -> Unit) = { Text("Senha") }

internal val emailBackButtonContent: @Composable (RowScope.() -> Unit) = { Text("Voltar", color = Color.White.copy(alpha = 0.5f)) }

/**
 * Palette shared by the screens in this file; LoginAccent marks focused buttons, focused field
 * borders, the cursor and the QR spinner.
 */
private val LoginBackground = Color(0xFF0D0D0D)
private val LoginSurface = Color(0xFF252525)
private val LoginAccent = Color(0xFFE50914)
private val LoginErrorColor = Color(0xFFFF6B6B)

/**
 * Tela de login: escolha entre QR Code (pareamento com o celular) e Email (login ou cadastro).
 */
@Composable
fun LoginScreen(authManager: AuthManager, onLoginSuccess: () -> Unit) {
    // "selection", "email" ou "qr"
    var mode by remember { mutableStateOf("selection") }

    // Enabled only off the menu, so on the menu the back key reaches the system instead of being
    // consumed; elsewhere it returns to the menu.
    BackHandler(enabled = mode != "selection") { mode = "selection" }

    Box(
        modifier = Modifier.fillMaxSize().background(LoginBackground),
        contentAlignment = Alignment.Center,
    ) {
        // Any mode other than "email" or "qr" falls through to the menu, so an unexpected value
        // still renders the selection screen.
        when (mode) {
            "email" -> EmailAuthContent(authManager, onLoginSuccess, onBack = { mode = "selection" })
            "qr" -> QRLoginContent(authManager, onLoginSuccess, onBack = { mode = "selection" })
            else -> LoginSelectionContent(onQrClick = { mode = "qr" }, onEmailClick = { mode = "email" })
        }
    }
}

@Composable
private fun LoginSelectionContent(onQrClick: () -> Unit, onEmailClick: () -> Unit) {
    val focusRequester = remember { FocusRequester() }
    // Runs once on first composition and puts remote focus on the QR button, which carries this
    // requester below.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    Column(
        modifier = Modifier.width(420.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Bem-vindo", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Text("Escolha como deseja entrar", color = Color.White.copy(alpha = 0.6f), fontSize = 16.sp)
        LoginButton(onClick = onQrClick, modifier = Modifier.fillMaxWidth().focusRequester(focusRequester)) {
            Text("Entrar com QR Code")
        }
        LoginButton(onClick = onEmailClick, modifier = Modifier.fillMaxWidth()) {
            Text("Entrar com Email")
        }
    }
}

@Composable
private fun EmailAuthContent(authManager: AuthManager, onLoginSuccess: () -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Kept as MutableState holders rather than delegated vars because the holders themselves are
    // passed to LoginScreenEmailSubmit, which can read and write them.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val isSignUpMode = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    // Focus starts in the email field, which carries this requester.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        focusedBorderColor = LoginAccent,
        unfocusedBorderColor = Color.White.copy(alpha = 0.3f),
        focusedLabelColor = Color.White,
        unfocusedLabelColor = Color.White.copy(alpha = 0.5f),
        cursorColor = LoginAccent,
    )

    Column(
        modifier = Modifier.width(420.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            if (isSignUpMode.value) "Criar conta" else "Entrar com Email",
            color = Color.White,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
        )
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            label = emailFieldLabel,
            leadingIcon = { LoginScreenFieldIcon(Icons.Default.Email)() },
            singleLine = true,
            colors = fieldColors,
            modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = passwordFieldLabel,
            leadingIcon = { LoginScreenFieldIcon(Icons.Default.Lock)() },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            colors = fieldColors,
            modifier = Modifier.fillMaxWidth(),
        )
        // The message is shown only while error is non-null; switching between login and sign-up
        // clears it.
        error.value?.let { message ->
            Text(message, color = LoginErrorColor, fontSize = 14.sp, textAlign = TextAlign.Center)
        }
        LoginButton(
            onClick = {
                if (!isLoading.value) {
                    // The guard only reads isLoading, and this composable never sets it; the
                    // holder goes to LoginScreenEmailSubmit. The coroutine uses the
                    // composition-bound scope, so it is cancelled if the form leaves the screen,
                    // for example after back is pressed.
                    scope.launch {
                        // The call builds a value that is then invoked with this coroutine's scope
                        // as its argument.
                        LoginScreenEmailSubmit(
                            authManager, onLoginSuccess, isLoading, error, isSignUpMode, email, password,
                        ).invoke(this)
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The spinner replaces the label while loading; the button keeps the 52dp height set
            // by LoginButton.
            if (isLoading.value) {
                CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(22.dp))
            } else {
                Text(if (isSignUpMode.value) "Cadastrar" else "Entrar")
            }
        }
        LoginButton(
            onClick = {
                if (!isLoading.value) {
                    // Ignored while loading, so isSignUpMode does not flip while a submit holding
                    // the same holder is running; clearing error also drops a message produced in
                    // the other mode.
                    isSignUpMode.value = !isSignUpMode.value
                    error.value = null
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (isSignUpMode.value) "Já tenho conta" else "Criar nova conta")
        }
        LoginButton(onClick = onBack, content = emailBackButtonContent)
    }
}

@Composable
private fun QRLoginContent(authManager: AuthManager, onLoginSuccess: () -> Unit, onBack: () -> Unit) {
    var pairingRequest by remember { mutableStateOf<PairingRequest?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // attempt is only a restart key: incrementing it relaunches the pairing effect below.
    var attempt by remember { mutableIntStateOf(0) }
    val focusRequester = remember { FocusRequester() }
    // Focus goes to the back button, the only button shown while a code is loading or displayed.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // Reserva um código e consulta o pareamento até o celular confirmar (ou o código expirar).
    LaunchedEffect(attempt) {
        // Cleared first so a retry shows the spinner rather than the previous code or error.
        pairingRequest = null
        error = null
        // Distinguishes the flow finishing after a success callback from the flow finishing
        // without one.
        var loggedIn = false
        try {
            val request = authManager.generatePairingRequest()
            pairingRequest = request
            // collect suspends until the flow completes or this coroutine is cancelled; the
            // callback sets loggedIn before calling onLoginSuccess.
            authManager.observePairingSuccess(request)
                .collect(QRLoginCollector<String>(authManager) { loggedIn = true; onLoginSuccess() })
            // Normal completion with no success callback is reported as an expired code.
            if (!loggedIn) error = "Código expirado. Gere um novo código."
        } catch (e: CancellationException) {
            // Rethrown so cancellation, from a new attempt key or from leaving the composition, is
            // not caught below and shown as an error.
            throw e
        } catch (e: Exception) {
            DebugLog.e("LoginScreen", "Erro no pareamento: ${e.message}")
            // Any other failure while generating or observing shows a generic retry message; the
            // cause goes only to the log.
            error = "Não foi possível gerar o código. Tente novamente."
        }
    }

    Column(
        modifier = Modifier.width(520.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Entrar com QR Code", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(
            "Escaneie o QR Code ou digite o código no celular já conectado à sua conta.",
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
        )
        // Copied into locals so the null checks below smart-cast on stable values.
        val request = pairingRequest
        val errorMessage = error
        // Order matters: after expiry the old request is still set and error is non-null, so the
        // error branch wins and hides the stale code.
        when {
            errorMessage != null -> {
                Text(errorMessage, color = LoginErrorColor, fontSize = 14.sp, textAlign = TextAlign.Center)
                // Changing attempt changes the effect key, which cancels the old pairing coroutine
                // and starts a fresh request.
                LoginButton(onClick = { attempt++ }) { Text("Gerar novo código") }
            }
            request == null -> CircularProgressIndicator(color = LoginAccent)
            else -> {
                // Keyed on the code so the bitmap is rebuilt only for a new code, not on every
                // recomposition.
                val qrBitmap = remember(request.code) { qrCodeBitmap(request.code) }
                Image(
                    bitmap = qrBitmap,
                    contentDescription = "QR Code de pareamento",
                    filterQuality = FilterQuality.None,
                    modifier = Modifier.size(220.dp).background(Color.White).padding(12.dp),
                )
                Text(
                    request.code,
                    color = Color.White,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 6.sp,
                )
                Text("Aguardando confirmação no celular...", color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp)
            }
        }
        LoginButton(onClick = onBack, modifier = Modifier.focusRequester(focusRequester), content = qrBackButtonContent)
    }
}

/** Botão com destaque de foco para o controle remoto. */
@Composable
private fun LoginButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    // Focus state from the same interaction source given to Button drives both the container color
    // and the white border.
    val isFocused by interactionSource.collectIsFocusedAsState()
    Button(
        onClick = onClick,
        modifier = modifier.height(52.dp),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (isFocused) LoginAccent else LoginSurface,
            contentColor = Color.White,
        ),
        border = if (isFocused) BorderStroke(2.dp, Color.White) else null,
        interactionSource = interactionSource,
        content = content,
    )
}

/** QR Code do texto (QRCodeWriter -> BitMatrix -> ImageBitmap), um pixel por módulo. */
private fun qrCodeBitmap(content: String): ImageBitmap {
    // With a requested size of 0x0, ZXing returns the matrix at its natural size, one cell per
    // module; MARGIN 0 drops the quiet zone, which the caller supplies with white padding.
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 0))
    // Pixels are row-major: x is index % width and y is index / width, so for width 21 index 23
    // maps to x 2, y 1.
    val pixels = IntArray(matrix.width * matrix.height) { index ->
        if (matrix.get(index % matrix.width, index / matrix.width)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    // The stride equals the width because the rows are packed with no gap between them.
    bitmap.setPixels(pixels, 0, matrix.width, 0, 0, matrix.width, matrix.height)
    return bitmap.asImageBitmap()
}
