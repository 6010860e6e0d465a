/*
 * Builds the profile tab as two columns. The left column holds account details with plan and VIP
 * state, a six-column avatar picker and a grid of watched titles. The right column holds a QR code
 * for the payment address and a logout button. Most inputs are read once through remember. Picking
 * an avatar updates selectedAvatar locally first; a coroutine then saves it through authManager
 * and refreshes the profile for onProfileUpdated. The VIP text and colour depend on a network
 * timestamp that produceState loads once.
 */
package com.example.testemultiplo.ui.app

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.example.testemultiplo.auth.AuthManager
import com.example.testemultiplo.auth.TimeManager
import com.example.testemultiplo.auth.UserProfile
import com.example.testemultiplo.data.model.TmdbMovie
import com.example.testemultiplo.data.repository.WatchHistoryRepository
import com.example.testemultiplo.ui.components.TopBar
import com.example.testemultiplo.util.DebugLog
import com.example.testemultiplo.util.DeviceIdManager
import com.example.testemultiplo.util.Settings

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.launch

/**
 * Perfil: dados da conta (email, plano e VIP), escolha do avatar, QR Code do pagamento,
 * os títulos assistidos pelo usuário e a saída da conta (volta ao Login).
 */
@Composable
fun ProfileScreen(
    authManager: AuthManager,
    onMovieClick: (TmdbMovie) -> Unit,
    onTabSelected: (String) -> Unit,
    userProfile: UserProfile?,
    onProfileUpdated: (UserProfile) -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Has no remember keys, so one repository is created each time the screen enters composition.
    val watchHistoryRepository = remember { WatchHistoryRepository(context) }
    // Read once. Titles watched while this screen stays composed do not appear until it leaves
    // composition and comes back.
    val watchedMovies = remember { watchHistoryRepository.getWatchHistory() }
    // Read once, so the email is not refreshed if the signed-in account changes while the screen
    // stays composed.
    val email = remember { authManager.getCurrentUserEmail() }
    val deviceId = remember { DeviceIdManager.getDeviceId(context) }
    // Settings.url is given DEFAULT_PAYMENT_URL as the fallback for the payment address.
    val paymentUrl = remember { Settings.url("app.payment.url", DEFAULT_PAYMENT_URL) }
    // Keyed on paymentUrl, so the 400×400 px QR bitmap is rebuilt only when the address changes.
    // The encoding runs during composition.
    val paymentQr = remember(paymentUrl) { buildQrBitmap(paymentUrl, PAYMENT_QR_SIZE_PX) }
    // Built once: AVATAR_COUNT addresses under the configured storage base.
    val avatars = remember { profileAvatarUrls() }
    // Attached to the first avatar cell. The grid's focus enter property points at it.
    val firstAvatarFocusRequester = remember { FocusRequester() }
    // Mostra o avatar escolhido na hora, antes de o perfil voltar do servidor.
    var selectedAvatar by remember(userProfile?.avatar_url) { mutableStateOf(userProfile?.avatar_url ?: "") }
    // Horário de rede (segundos) para o estado do VIP; null enquanto carrega ou se falhar.
    val networkTime by produceState<Long?>(null) { value = TimeManager.getNetworkTimestamp() }

    // The local selection changes first so the red ring moves at once; saving and refetching then
    // run in scope. That coroutine is cancelled if the screen leaves composition. onProfileUpdated
    // is skipped when refreshProfile returns null.
    val onAvatarSelected: (String) -> Unit = { avatarUrl ->
        selectedAvatar = avatarUrl
        DebugLog.d("PROFILE_SCREEN", "Avatar escolhido: $avatarUrl")
        scope.launch {
            authManager.updateAvatar(avatarUrl)
            // Runs in sequence inside the coroutine, so the refetch starts only after updateAvatar
            // returns.
            authManager.refreshProfile(userProfile)?.let { onProfileUpdated(it) }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        TopBar("Perfil", onTabClick = onTabSelected)

        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 48.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(32.dp)
        ) {
            // weight(1f) gives this column all the width that the fixed 260 dp right column
            // leaves.
            Column(modifier = Modifier.weight(1f).fillMaxSize()) {
                // ── Conta ───────────────────────────────────────────────
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shows selectedAvatar rather than userProfile.avatar_url, so a new pick
                    // appears before the server refresh comes back.
                    AvatarImage(selectedAvatar, Modifier.size(72.dp))
                    Spacer(modifier = Modifier.width(16.dp))
                    Column {
                        Text(email, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        // With no profile, or a null plan_status, the line reads "Sem plano".
                        Text(
                            "Plano: ${userProfile?.plan_status ?: "Sem plano"}",
                            color = Color.LightGray,
                            fontSize = 14.sp
                        )
                        // The line is green only when isVipActive returns true. A null profile
                        // gives null and falls through to grey.
                        Text(
                            "VIP: ${vipStatusText(userProfile, networkTime, deviceId)}",
                            color = if (userProfile?.isVipActive(networkTime, deviceId) == true) {
                                Color(0xFF2ECC71)
                            } else {
                                Color.LightGray
                            },
                            fontSize = 14.sp
                        )
                    }
                }

                // ── Avatar ──────────────────────────────────────────────
                ProfileSectionTitle("Escolha seu avatar")
                // The 160 dp height fits the 12 avatars in 6 columns: 2 rows of 64 dp plus 8 dp
                // spacing plus 8 dp of padding come to 144 dp.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(AVATAR_COLUMNS),
                    // Entrar na grade foca o primeiro avatar. Não há pedido de foco ao abrir: esta
                    // tela também fica montada por trás dos Detalhes e tomaria o foco deles.
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(160.dp)
                        .focusProperties { enter = { firstAvatarFocusRequester } },
                    contentPadding = PaddingValues(4.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each avatar address is its own key, so the list must hold no duplicates.
                    // Every cell spans one column.
                    items(
                        count = avatars.size,
                        key = AvatarGridKey({ _, avatarUrl -> avatarUrl }, avatars),
                        span = AvatarGridSpan({ _, _ -> GridItemSpan(1) }, avatars),
                        contentType = AvatarGridContentType(avatars),
                        itemContent = { AvatarGridItemContent(avatars, selectedAvatar, firstAvatarFocusRequester, onAvatarSelected)(this, it) }
                    )
                }

                // ── Títulos do usuário ─────────────────────────────────
                ProfileSectionTitle("Meus títulos")
                // An empty history shows a message instead of an empty grid.
                if (watchedMovies.isEmpty()) {
                    Text("Nenhum título assistido ainda.", color = Color.Gray, fontSize = 14.sp)
                } else {
                    // Adaptive(110.dp) fits as many columns at least 110 dp wide as the remaining
                    // width allows.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(110.dp),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 24.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Movies are keyed by id, so the history must not hold two entries with
                        // the same id.
                        items(
                            count = watchedMovies.size,
                            key = MovieGridKey({ movie -> movie.id }, watchedMovies),
                            span = MovieGridSpan({ GridItemSpan(1) }, watchedMovies),
                            contentType = MovieGridContentType(MovieGridNullContentType, watchedMovies),
                            itemContent = { MovieGridItemContent(watchedMovies, onMovieClick)(this, it) }
                        )
                    }
                }
            }

            // ── Pagamento e saída ──────────────────────────────────────
            Column(
                modifier = Modifier.width(260.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "Assine ou renove",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(12.dp))
                // The 400 px bitmap is drawn at 200 dp. The white background and 8 dp padding
                // leave a white border around the code.
                Image(
                    bitmap = paymentQr.asImageBitmap(),
                    contentDescription = "QR Code de pagamento",
                    modifier = Modifier
                        .size(200.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.White)
                        .padding(8.dp)
                )
                Spacer(modifier = Modifier.height(12.dp))
                // Tells the user to sign in with this account's email when paying.
                Text(
                    "Leia o QR Code com o celular e entre com o email $email para pagar.",
                    color = Color.LightGray,
                    fontSize = 13.sp
                )
                Spacer(modifier = Modifier.height(24.dp))
                // Logs out in a coroutine and switches to the "Login" tab only after logout
                // returns.
                ProfileButton(
                    text = "Sair da conta",
                    onClick = {
                        DebugLog.d("PROFILE_SCREEN", "Saindo da conta.")
                        scope.launch {
                            authManager.logout()
                            onTabSelected("Login")
                        }
                    }
                )
            }
        }
    }
}

/** Um avatar da grade: imagem redonda, borda vermelha no escolhido e branca no focado. */
@Composable
fun AvatarItem(
    avatarUrl: String,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The same interaction source feeds clickable and focusable, so collectIsFocusedAsState sees
    // this box's focus changes.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Focus takes priority over selection: a focused, selected avatar shows a white ring, not red.
    // With neither, the border is 0 dp and transparent.
    Box(
        modifier = modifier
            .requiredSize(64.dp) // a grid cell is wider: size() would stretch the circle
            .clip(CircleShape)
            .border(
                width = if (isFocused || isSelected) 3.dp else 0.dp,
                color = when {
                    isFocused -> Color.White
                    isSelected -> Color(0xFFE50914)
                    else -> Color.Transparent
                },
                shape = CircleShape
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .focusable(interactionSource = interactionSource),
        contentAlignment = Alignment.Center
    ) {
        // The 3 dp padding keeps the image inside the 3 dp border ring.
        AvatarImage(avatarUrl, Modifier.fillMaxSize().padding(3.dp))
    }
}

/**
 * Draws a circular avatar on a dark grey disc. An empty address skips AsyncImage entirely, leaving
 * only the person icon.
 */
@Composable
private fun AvatarImage(avatarUrl: String, modifier: Modifier) {
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(Color.DarkGray),
        contentAlignment = Alignment.Center
    ) {
        // O ícone fica por baixo e aparece quando não há imagem.
        Icon(Icons.Default.Person, contentDescription = null, tint = Color.Gray, modifier = Modifier.fillMaxSize().padding(12.dp))
        if (avatarUrl.isNotEmpty()) {
            AsyncImage(
                model = avatarUrl,
                contentDescription = "Avatar",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * Section heading with 20 dp of space above and 8 dp below.
 */
@Composable
private fun ProfileSectionTitle(text: String) {
    Text(
        text,
        color = Color.White,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 20.dp, bottom = 8.dp)
    )
}

/**
 * Full-width button that swaps its colours on focus: a white fill with black text when focused, a
 * faint white fill with white text otherwise.
 */
@Composable
private fun ProfileButton(text: String, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (isFocused) Color.White else Color.White.copy(alpha = 0.12f))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .focusable(interactionSource = interactionSource)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = if (isFocused) Color.Black else Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/** Estado do VIP com a data de vip_until; networkTime em segundos. */
private fun vipStatusText(profile: UserProfile?, networkTime: Long?, deviceId: String): String {
    // With no profile, or is_vip false, the text is "Inativo" whatever the dates.
    if (profile == null || !profile.is_vip) return "Inativo"
    // vip_until is parsed as an offset date-time and shown as dd/MM/yyyy. A null or unparsable
    // value also gives "Inativo", even when is_vip is true.
    val until = try {
        profile.vip_until?.let { OffsetDateTime.parse(it).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) }
    } catch (e: Exception) {
        null
    } ?: return "Inativo"
    // Without a network time, only the end date is shown. Otherwise isVipActive decides between
    // active and expired.
    return when {
        networkTime == null -> "Até $until"
        profile.isVipActive(networkTime, deviceId) -> "Ativo até $until"
        else -> "Expirado em $until"
    }
}

/** QR Code (preto no branco) do texto dado. */
private fun buildQrBitmap(content: String, sizePx: Int): Bitmap {
    // encode returns a sizePx by sizePx BitMatrix, whose get takes the column first and then the
    // row.
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx)
    // Pixels are row-major: with sizePx 400, index 401 is column 401 % 400 = 1 and row 401 / 400 =
    // 1.
    val pixels = IntArray(sizePx * sizePx) { index ->
        if (matrix.get(index % sizePx, index / sizePx)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    return Bitmap.createBitmap(pixels, sizePx, sizePx, Bitmap.Config.ARGB_8888)
}

/** Avatares disponíveis, servidos pelo armazenamento público do Supabase. */
private fun profileAvatarUrls(): List<String> {
    // Trailing slashes are trimmed, so a base ending in "/" builds the same paths as one without
    // it.
    val base = Settings.url("app.supabase.url", DEFAULT_SUPABASE_URL).trimEnd('/')
    // Numbers run from 1 to AVATAR_COUNT inclusive, giving avatar_1.png through avatar_12.png.
    return (1..AVATAR_COUNT).map { "$base/storage/v1/object/public/avatars/avatar_$it.png" }
}

private const val DEFAULT_PAYMENT_URL = "https://pagamento.example/"
private const val DEFAULT_SUPABASE_URL = "https://project.supabase.co"
/**
 * Side of the generated QR bitmap, in pixels.
 */
private const val PAYMENT_QR_SIZE_PX = 400
/**
 * With AVATAR_COLUMNS at 6, the 12 avatars fill exactly two rows, which the 160 dp grid height
 * depends on.
 */
private const val AVATAR_COUNT = 12
private const val AVATAR_COLUMNS = 6
