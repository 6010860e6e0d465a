/*
 * Wraps the Supabase client's auth and Postgrest modules for the signed-in user: email sign-in and
 * sign-up, importing a session from a serialized bundle, and reading or updating that user's row
 * in the profiles table. Database calls run inside withTokenRetry. It first refreshes a token
 * within two minutes of expiry. If the call then fails with an auth-looking message, it refreshes
 * once and repeats the call. Refreshes are serialized by refreshMutex and check which access token
 * was in use, so concurrent failures cause a single refresh. Device pairing reserves a six-digit
 * code with a hashed secret, then polls an RPC until it returns a non-blank JSON string.
 */
package com.example.testemultiplo.auth

import android.util.Base64
import com.example.testemultiplo.util.DebugLog
import io.github.jan.supabase.annotations.SupabaseExperimental
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.user.UserSession
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.filter.FilterOperation
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.postgrest.rpc
import io.github.jan.supabase.realtime.selectAsFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * selectAsFlow, used in observeProfileChanges, is an experimental API in supabase-kt, so the class
 * carries the opt-in annotation.
 */
@SupabaseExperimental
class AuthManager {
    private val client = SupabaseConfig.client
    private val auth = client.auth
    /**
     * Shared by every refresh path in this instance, so only one coroutine at a time can refresh
     * the session.
     */
    private val refreshMutex = Mutex()

    /**
     * The block may run twice: once normally, and once more after a refresh if the first failure
     * looks like an auth error. Non-auth errors are rethrown unchanged, and a second failure
     * propagates to the caller.
     */
    private suspend fun <T> withTokenRetry(block: suspend () -> T): T {
        refreshSessionIfExpiring()
        // The token is captured before the block runs so that refreshCurrentSession can tell
        // whether another coroutine has already replaced it.
        val expiredToken = auth.currentSessionOrNull()?.accessToken
        return try {
            block()
        } catch (e: Exception) {
            if (!isAuthenticationError(e)) throw e

            DebugLog.w("AuthManager", "JWT rejeitado. Renovando a sessão antes de repetir a requisição.")
            refreshCurrentSession(expiredToken)
            block()
        }
    }

    /**
     * Returns without doing anything when there is no session or its exp cannot be read. For
     * example, a token with 90 s left is refreshed, while one with 300 s left is kept.
     */
    internal suspend fun refreshSessionIfExpiring() {
        val session = auth.currentSessionOrNull() ?: return
        val remainingSeconds = getRemainingExpiresInFromToken(session.accessToken) ?: return

        if (remainingSeconds <= TOKEN_REFRESH_MARGIN_SECONDS) {
            DebugLog.d("AuthManager", "Sessão expirada ou próxima da expiração (${remainingSeconds}s). Renovando...")
            refreshCurrentSession(session.accessToken)
        }
    }

    /**
     * A null expected token forces a refresh. A missing session throws IllegalStateException,
     * which reaches the callers' catch blocks through withTokenRetry.
     */
    private suspend fun refreshCurrentSession(expectedAccessToken: String?) {
        refreshMutex.withLock {
            val session = auth.currentSessionOrNull()
                ?: throw IllegalStateException("Não existe sessão para renovar")

            // Suppose two requests fail with token A. The first refreshes to token B, and the
            // second then sees B instead of A and skips the refresh, so its retry simply uses B.
            if (expectedAccessToken != null && session.accessToken != expectedAccessToken) {
                DebugLog.d("AuthManager", "Sessão já foi renovada por outra requisição.")
                return
            }

            auth.refreshCurrentSession()
            DebugLog.d("AuthManager", "Sessão renovada e persistida com sucesso.")
        }
    }

    /**
     * Walks the whole cause chain and skips exceptions without a message. A wrapper exception
     * whose cause says "JWT expired" therefore still counts. Matching is a case-insensitive
     * substring search.
     */
    private fun isAuthenticationError(error: Throwable): Boolean {
        return generateSequence(error) { it.cause }
            .mapNotNull { it.message }
            .any { message ->
                message.contains("JWT expired", ignoreCase = true) ||
                    message.contains("invalid token", ignoreCase = true) ||
                    message.contains("unauthorized", ignoreCase = true)
            }
    }

    /**
     * Any failure becomes false and is only logged, so callers cannot tell wrong credentials from
     * a network error.
     */
    suspend fun loginWithEmail(email: String, password: String): Boolean {
        return try {
            auth.signInWith(Email) {
                this.email = email
                this.password = password
            }
            true
        } catch (e: Exception) {
            DebugLog.e("AuthManager", "Erro no login: ${e.message}")
            false
        }
    }

    suspend fun signUpWithEmail(email: String, password: String): Boolean {
        return try {
            auth.signUpWith(Email) {
                this.email = email
                this.password = password
            }
            true
        } catch (e: Exception) {
            DebugLog.e("AuthManager", "Erro no cadastro: ${e.message}")
            false
        }
    }

    /**
     * Sign-out errors are logged and swallowed, so the caller always returns normally.
     */
    suspend fun logout() {
        try {
            auth.signOut()
            DebugLog.d("AuthManager", "Usuário deslogado com sucesso.")
        } catch (e: Exception) {
            DebugLog.e("AuthManager", "Erro ao fazer logout: ${e.message}")
        }
    }

    /**
     * Only checks whether a session exists in memory, not whether its token has expired.
     */
    fun isUserLoggedIn(): Boolean = auth.currentSessionOrNull() != null

    /**
     * Tries two paths. The first exchanges the refresh token for a fresh session. If that fails,
     * the bundle's access token is used as is, provided it has not expired yet.
     */
    suspend fun loginWithRefreshToken(bundleJson: String): Boolean {
        val bundle = try {
            Json.decodeFromString<SessionBundle>(bundleJson)
        } catch (e: Exception) {
            DebugLog.e("AuthManager", "Bundle de pareamento inválido: ${e.message}")
            return false
        }

        try {
            DebugLog.d("AuthManager", "Reivindicando sessão pareada com o refresh token...")
            val session = auth.refreshSession(bundle.refresh_token)
            auth.importSession(session)
            DebugLog.d("AuthManager", "Sessão renovada, importada e persistida com sucesso.")
            return true
        } catch (e: Exception) {
            DebugLog.w("AuthManager", "Não foi possível renovar imediatamente a sessão pareada: ${e.message}")
        }

        return try {
            // The helper clamps the result at zero, so an expired token yields 0 and is rejected
            // on the next line; an unreadable one yields null.
            val remainingSeconds = getRemainingExpiresInFromToken(bundle.access_token) ?: throw IllegalStateException(
                "Não foi possível determinar a validade do access token"
            )
            if (remainingSeconds <= 0) throw IllegalStateException("O access token recebido já está expirado")

            // Asks the server for the user behind the access token, which also rejects a token the
            // server does not accept, and supplies the user object the session needs.
            val user = auth.retrieveUser(bundle.access_token)
            // expiresIn is set to the time remaining, not the token's original lifetime.
            val session = UserSession(
                accessToken = bundle.access_token,
                refreshToken = bundle.refresh_token,
                expiresIn = remainingSeconds,
                tokenType = "bearer",
                user = user,
            )
            auth.importSession(session)
            DebugLog.d("AuthManager", "Sessão importada pelo access token com ${remainingSeconds}s restantes.")
            true
        } catch (e: Exception) {
            DebugLog.e("AuthManager", "Falha ao importar sessão pareada: ${e.message}", e)
            false
        }
    }

    /**
     * Reads the JWT payload without checking its signature and returns the seconds until exp,
     * never negative. For example, exp 5000 with now 4400 gives 600, and now 5100 gives 0. Returns
     * null for a token without exactly three parts, a missing or non-numeric exp, or any decode
     * error.
     */
    private fun getRemainingExpiresInFromToken(accessToken: String): Long? {
        return try {
            val parts = accessToken.split(".")
            if (parts.size != 3) return null
            val payload = parts[1]

            // Decodificação Base64Url sem padding
            val decodedString = Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP).decodeToString()

            // Extrai o campo exp usando parser JSON nativo
            val jsonElement = Json.parseToJsonElement(decodedString)
            // A payload that is not a JSON object is routed into the catch below, which logs it
            // and returns null.
            if (jsonElement !is JsonObject) throw Exception("Invalid JSON")
            val expTimestamp = jsonElement["exp"]?.let {
                (it as? JsonPrimitive)?.content?.toLongOrNull()
            } ?: return null

            // Integer division truncates the milliseconds, so the result can be up to one second
            // off.
            val currentTimeSeconds = System.currentTimeMillis() / 1000
            (expTimestamp - currentTimeSeconds).coerceAtLeast(0)
        } catch (e: Exception) {
            DebugLog.e("AuthManager", "Erro ao decodificar expiração do token: ${e.message}")
            null
        }
    }

    fun getCurrentUserEmail(): String {
        // The placeholder is returned when nobody is signed in or the user has no email.
        return auth.currentUserOrNull()?.email ?: "Usuário"
    }

    fun getCurrentUserId(): String? {
        return auth.currentUserOrNull()?.id
    }

    /**
     * Uses the user cached in the session when available and only asks the server otherwise.
     * Returns null when no row matches or when the call still fails after the token retry.
     */
    suspend fun getUserProfile(): UserProfile? {
        return try {
            withTokenRetry {
                val user = auth.currentSessionOrNull()?.user
                    ?: auth.retrieveUserForCurrentSession()

                client.postgrest["profiles"]
                    .select {
                        filter { eq("id", user.id) }
                    }
                    .decodeList<UserProfile>()
                    .firstOrNull()
            }
        } catch (e: Exception) {
            DebugLog.e("AuthManager", "Erro ao buscar perfil: ${e.message}")
            null
        }
    }

    /**
     * With the defaults, this makes up to 5 reads separated by 4 waits of 250 ms, and returns the
     * first non-null profile.
     */
    suspend fun getUserProfileWithRetry(
        maxAttempts: Int = 5,
        delayMillis: Long = 250L,
    ): UserProfile? {
        repeat(maxAttempts) { index ->
            getUserProfile()?.let { return it }
            // No wait follows the final attempt.
            if (index < maxAttempts - 1) delay(delayMillis)
        }
        return null
    }

    /** Horário de rede (em milissegundos) obtido na última restauração da sessão; null se indisponível. */
    var serverTimeMs: Long? = null
        /**
         * Only loadSavedSession writes this property.
         */
        private set

    /**
     * Restaura a sessão salva: espera o Auth terminar de carregá-la, busca o perfil (com novas tentativas),
     * sincroniza o dispositivo e relê o perfil; por fim obtém o horário de rede.
     * Retorna null quando não há sessão salva ou o perfil não foi encontrado.
     */
    suspend fun loadSavedSession(deviceId: String): UserProfile? {
        // Suspends until the auth module leaves Initializing, so a session still loading from
        // storage is not mistaken for being logged out.
        val status = auth.sessionStatus.first { it !is SessionStatus.Initializing }
        DebugLog.d("MAIN_AUTH", "Status da Sessão: $status")
        if (status !is SessionStatus.Authenticated) return null

        var profile = getUserProfileWithRetry()
        if (profile == null) {
            DebugLog.e("MAIN_AUTH", "Perfil não encontrado após autenticação.")
            return null
        }
        // A failed device sync is only logged; the profile read before it is still returned.
        if (!syncDeviceId(deviceId)) {
            DebugLog.e("MAIN_AUTH", "Falha ao sincronizar dispositivo; trial não pôde ser avaliado.")
        } else {
            // Re-reads the row after device_id is written; if that read fails, the earlier profile
            // is kept.
            getUserProfileWithRetry()?.let { refreshedProfile ->
                profile = refreshedProfile
                DebugLog.d(
                    "MAIN_AUTH",
                    "Perfil após sincronização: id=${refreshedProfile.id}, plano=${refreshedProfile.plan_status}, trial=${refreshedProfile.trial_used}, vip=${refreshedProfile.is_vip}, vipUntil=${refreshedProfile.vip_until}"
                )
            }
        }

        // TimeManager devolve segundos; serverTimeMs guarda milissegundos.
        serverTimeMs = TimeManager.getNetworkTimestamp()?.let { it * 1000 }
        return profile
    }

    /**
     * Relê o perfil do servidor. Devolve o perfil novo se algum campo relevante mudou, o atual se nada mudou,
     * ou null se a leitura falhou.
     */
    suspend fun refreshProfile(current: UserProfile?): UserProfile? {
        // A failed read returns null even when current is non-null. Changes in fields other than
        // the five compared ones return the old current object.
        val profile = getUserProfile() ?: return null
        val changed = profile.last_payment_id != current?.last_payment_id ||
            profile.is_vip != current?.is_vip ||
            profile.in_checkout != current?.in_checkout ||
            profile.vip_until != current?.vip_until ||
            profile.avatar_url != current?.avatar_url
        return if (changed) profile else current
    }

    /**
     * Does nothing when nobody is signed in, and errors are only logged.
     */
    suspend fun updateAvatar(path: String) {
        val userId = auth.currentUserOrNull()?.id ?: return
        try {
            withTokenRetry {
                client.postgrest["profiles"].update({
                    set("avatar_url", path)
                }) {
                    filter { eq("id", userId) }
                }
            }
        } catch (e: Exception) {
            DebugLog.e("AuthManager", "Erro ao atualizar avatar: ${e.message}")
        }
    }

    /**
     * Returns true when the update call did not throw, and false when there is no user or the call
     * failed.
     */
    suspend fun syncDeviceId(deviceId: String): Boolean {
        val userId = auth.currentUserOrNull()?.id ?: return false
        return try {
            DebugLog.d("AuthManager", "Sincronizando identificação do dispositivo.")
            withTokenRetry {
                client.postgrest["profiles"].update({
                    set("device_id", deviceId)
                }) {
                    filter { eq("id", userId) }
                }
            }
            true
        } catch (e: Exception) {
            DebugLog.e("AuthManager", "Erro ao sincronizar Device ID: ${e.message}")
            false
        }
    }

    /**
     * Makes up to PAIRING_CREATE_ATTEMPTS tries, each with a fresh code and secret. A failed RPC
     * moves on to the next try, and the method throws once all tries have failed. The plaintext
     * secret stays in the returned PairingRequest for the later consume call.
     */
    suspend fun generatePairingRequest(): PairingRequest {
        repeat(PAIRING_CREATE_ATTEMPTS) {
            // nextInt(900_000) yields 0 to 899_999, so adding 100_000 always gives six digits from
            // 100000 to 999999.
            val code = (100_000 + pairingRandom.nextInt(900_000)).toString()
            // 32 random bytes encode to a 43-character URL-safe Base64 string without padding.
            val secretBytes = ByteArray(PAIRING_SECRET_BYTES).also(pairingRandom::nextBytes)
            val secret = Base64.encodeToString(
                secretBytes,
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
            )

            try {
                // Only the hash of the secret is sent to the server
                client.postgrest.rpc(
                    function = "create_pairing_code",
                    parameters = CreatePairingCodeParams(code, sha256(secret)),
                )
                // Non-local return out of the inline repeat, which ends the method on the first
                // successful reservation.
                return PairingRequest(code = code, deviceSecret = secret)
            } catch (e: Exception) {
                DebugLog.w("AuthManager", "Não foi possível reservar o código de pareamento: ${e.message}")
            }
        }

        throw IllegalStateException("Não foi possível gerar um código de pareamento seguro")
    }

    /**
     * A cold flow: each collection starts polling again. It emits at most once, then completes.
     * With 100 attempts and 3 s gaps, it waits about 297 s in total before completing without a
     * value.
     */
    fun observePairingSuccess(pairingRequest: PairingRequest): Flow<String> = flow {
        repeat(PAIRING_POLL_ATTEMPTS) { attempt ->
            val responseJson = try {
                val response = client.postgrest.rpc(
                    function = "consume_pairing_code",
                    parameters = ConsumePairingCodeParams(
                        p_code = pairingRequest.code,
                        p_secret = pairingRequest.deviceSecret,
                    ),
                )

                // An unexpected response shape is treated like no answer yet, and polling
                // continues.
                try {
                    response.decodeAs<String>()
                } catch (e: Exception) {
                    null
                }
            } catch (e: Exception) {
                DebugLog.w("AuthManager", "Falha temporária ao consultar pareamento: ${e.message}")
                null
            }

            // Null or blank means the pairing is not ready, or this poll failed, so the loop
            // continues.
            if (!responseJson.isNullOrBlank()) {
                emit(responseJson)
                return@flow
            }

            if (attempt < PAIRING_POLL_ATTEMPTS - 1) delay(PAIRING_POLL_INTERVAL_MILLIS)
        }
    }

    /**
     * With no signed-in user, the flow emits a single null and completes. Otherwise it emits the
     * first row of each realtime snapshot filtered by the user's id, or null when the list is
     * empty.
     */
    fun observeProfileChanges(): Flow<UserProfile?> {
        val userId = auth.currentUserOrNull()?.id ?: return flowOf(null)

        return client.postgrest["profiles"]
            .selectAsFlow(
                primaryKey = UserProfile::id,
                filter = FilterOperation("id", FilterOperator.EQ, userId),
            )
            .map { profiles -> profiles.firstOrNull() }
    }

    /**
     * The refresh margin is in seconds and the poll interval is in milliseconds.
     */
    private companion object {
        const val TOKEN_REFRESH_MARGIN_SECONDS = 120L
        const val PAIRING_CREATE_ATTEMPTS = 5
        const val PAIRING_POLL_ATTEMPTS = 100
        const val PAIRING_POLL_INTERVAL_MILLIS = 3_000L
        const val PAIRING_SECRET_BYTES = 32

        /**
         * Kept in the companion, so one SecureRandom serves every instance.
         */
        val pairingRandom = SecureRandom()

        /**
         * Produces lowercase hex, two characters per byte, 64 in total. For example, byte -1 masks
         * to 255 and gives "ff", and byte 10 gives "a", padded to "0a".
         */
        fun sha256(value: String): String = MessageDigest
            .getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { it.toInt().and(0xFF).toString(16).padStart(2, '0') }
    }
}
