// Stand-in for the app's Supabase project (what supabase-kt 3.7.0 calls, see /work/AUTH-API.md): GoTrue
// (/auth/v1: sign-up, password and refresh-token sessions, current user, logout) and PostgREST (/rest/v1: the
// profiles table read and update, rpc create_pairing_code / consume_pairing_code). It is a billing stand-in that
// answers unpaid: sign-up makes a profile with no VIP and no trial, and no HTTP call can change the paid columns;
// only test code can (setProfile). The phone's part of pairing is claimPairingCode. Realtime is not served.
package com.example.testemultiplo.stubs

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class AuthStub(private val stub: StubServer) {
    private class User(val id: String, val email: String, val passwordHash: String, val createdAt: String)
    private class Session(val id: String, val userId: String, var active: Boolean = true)
    private class Refresh(val sessionId: String, var usedAt: Long? = null)
    private class Pairing(val secretHash: String, val createdAt: Long, var bundle: String? = null)

    private val lock = Any()
    private val users = LinkedHashMap<String, User>() // by lower-case email
    private val profiles = LinkedHashMap<String, MutableMap<String, Any?>>() // by user id
    private val sessions = HashMap<String, Session>()
    private val refreshTokens = HashMap<String, Refresh>()
    private val pairings = HashMap<String, Pairing>()
    private val random = SecureRandom()
    private val jwtSecret = ByteArray(32).also(random::nextBytes)

    /** Life of a new access token (tests may shorten it to reach the refresh paths). */
    @Volatile
    var accessTokenSeconds: Long = 3600

    fun register() {
        stub.route("/auth/v1/") { ex -> if (apiKeyOk(ex)) auth(ex) }
        stub.route("/rest/v1/") { ex -> if (apiKeyOk(ex)) rest(ex) }
        stub.route("/realtime/v1/") { ex -> ex.json(404, mapOf("message" to "realtime is not served by the stand-in")) }
    }

    private fun apiKeyOk(ex: StubExchange): Boolean {
        if (ex.header("apikey") == ANON_KEY) return true
        ex.json(401, mapOf("message" to "Invalid API key", "hint" to "Double check your Supabase `anon` or `service_role` API key."))
        return false
    }

    // ---------------------------------------------------------------- GoTrue

    private fun auth(ex: StubExchange) {
        when (ex.path.removePrefix("/auth/v1").trimEnd('/')) {
            "/signup" -> if (ex.method == "POST") signUp(ex) else ex.empty(405)
            "/token" -> if (ex.method != "POST") ex.empty(405) else when (ex.param("grant_type")) {
                "password" -> passwordGrant(ex)
                "refresh_token" -> refreshGrant(ex)
                else -> authError(ex, 400, "unsupported_grant_type", "unsupported_grant_type")
            }
            "/user" -> if (ex.method == "GET") currentUser(ex) else ex.empty(405)
            "/logout" -> if (ex.method == "POST") logout(ex) else ex.empty(405)
            "/settings" -> ex.json(200, mapOf("external" to mapOf("email" to true), "mailer_autoconfirm" to true))
            else -> authError(ex, 404, "not_found", "Not found")
        }
    }

    private fun authError(ex: StubExchange, code: Int, errorCode: String, msg: String) =
        ex.json(code, mapOf("code" to code, "error_code" to errorCode, "msg" to msg))

    private fun signUp(ex: StubExchange) {
        val body = ex.bodyJson() ?: return authError(ex, 400, "bad_json", "Could not parse request body as JSON")
        val email = body.str("email")?.trim().orEmpty()
        val password = body.str("password").orEmpty()
        if (!EMAIL.matches(email)) return authError(ex, 400, "validation_failed", "Unable to validate email address: invalid format")
        if (password.length < 6) return ex.json(422, mapOf("code" to 422, "error_code" to "weak_password",
            "msg" to "Password should be at least 6 characters.", "weak_password" to mapOf("reasons" to listOf("length"))))
        // auto-confirmed: a session at once, with the user's fields repeated at the top level
        val answer = synchronized(lock) {
            if (users.containsKey(email.lowercase())) null else createUser(email, password).let { userJson(it) + newSession(it) }
        } ?: return authError(ex, 422, "user_already_exists", "User already registered")
        ex.json(200, answer)
    }

    private fun passwordGrant(ex: StubExchange) {
        val body = ex.bodyJson() ?: return authError(ex, 400, "bad_json", "Could not parse request body as JSON")
        val email = body.str("email")?.trim()?.lowercase().orEmpty()
        val password = body.str("password").orEmpty()
        val session = synchronized(lock) {
            users[email]?.takeIf { it.passwordHash == hash(it.id + password) }?.let { newSession(it) }
        } ?: return authError(ex, 400, "invalid_credentials", "Invalid login credentials")
        ex.json(200, session)
    }

    private fun refreshGrant(ex: StubExchange) {
        val token = ex.bodyJson()?.str("refresh_token").orEmpty()
        val now = System.currentTimeMillis()
        var error = "refresh_token_not_found" to "Invalid Refresh Token: Refresh Token Not Found"
        val answer = synchronized(lock) {
            val refresh = refreshTokens[token] ?: return@synchronized null
            val session = sessions[refresh.sessionId]?.takeIf { it.active }
            if (session == null) {
                error = "session_not_found" to "Invalid Refresh Token: Session Expired (Revoked by Newer Login)"
                return@synchronized null
            }
            // a rotated token stays usable for 10 s (two refreshes racing), as GoTrue's reuse interval
            val usedAt = refresh.usedAt
            if (usedAt != null && now - usedAt > 10_000) {
                error = "refresh_token_already_used" to "Invalid Refresh Token: Already Used"
                return@synchronized null
            }
            refresh.usedAt = usedAt ?: now
            sessionJson(users.values.first { it.id == session.userId }, session)
        }
        if (answer != null) ex.json(200, answer) else authError(ex, 400, error.first, error.second)
    }

    private fun currentUser(ex: StubExchange) {
        val claims = verifiedClaims(ex)
        val user = synchronized(lock) {
            claims?.takeIf { sessions[it.str("session_id")]?.active == true }
                ?.let { c -> users.values.firstOrNull { it.id == c.str("sub") } }
        } ?: return authError(ex, 403, "bad_jwt", "invalid JWT: unable to parse or verify signature, token is expired or its session is gone")
        ex.json(200, userJson(user))
    }

    private fun logout(ex: StubExchange) {
        val claims = verifiedClaims(ex) ?: return authError(ex, 401, "bad_jwt", "invalid JWT")
        val sessionId = claims.str("session_id")
        synchronized(lock) {
            sessions.values.filter { it.userId == claims.str("sub") }.forEach {
                when (ex.param("scope") ?: "global") {
                    "local" -> if (it.id == sessionId) it.active = false
                    "others" -> if (it.id != sessionId) it.active = false
                    else -> it.active = false
                }
            }
        }
        ex.empty(204)
    }

    // ---------------------------------------------------------------- PostgREST

    private fun rest(ex: StubExchange) {
        val bearer = ex.header("Authorization")?.removePrefix("Bearer ")?.trim()
        val claims = if (bearer == null || bearer == ANON_KEY) null else {
            when (val c = claimsOf(bearer)) {
                null -> return restError(ex, 401, "PGRST301", "invalid token")
                else -> if (c.get("exp").asLong <= nowSeconds()) return restError(ex, 401, "PGRST301", "JWT expired") else c
            }
        }
        val uid = claims?.str("sub")
        val name = ex.path.removePrefix("/rest/v1/").trimEnd('/')
        when {
            name == "profiles" -> when (ex.method) {
                "GET", "HEAD" -> selectProfiles(ex, uid)
                "PATCH" -> updateProfiles(ex, uid)
                else -> restError(ex, 403, "42501", "permission denied for table profiles")
            }
            name == "rpc/create_pairing_code" && ex.method == "POST" -> createPairingCode(ex)
            name == "rpc/consume_pairing_code" && ex.method == "POST" -> consumePairingCode(ex)
            name.startsWith("rpc/") -> restError(ex, 404, "PGRST202", "Could not find the function public.${name.removePrefix("rpc/")}")
            else -> restError(ex, 404, "42P01", "relation \"public.$name\" does not exist")
        }
    }

    private fun restError(ex: StubExchange, status: Int, code: String, message: String) =
        ex.json(status, mapOf("code" to code, "details" to null, "hint" to null, "message" to message))

    /** PostgREST filters of the query string (column=op.value); row-level security: a user sees only its own row. */
    private fun matchingRows(ex: StubExchange, uid: String?): List<MutableMap<String, Any?>> {
        // Order, limit, offset and columns are dropped here and never applied, so rows come back
        // in insertion order and unpaged, where PostgREST sorts and pages by them.
        val filters = ex.params.filter { it.first !in setOf("select", "order", "limit", "offset", "columns") }
        // A filter on a column the row lacks compares against null, so eq fails and neq or is.null
        // match, where PostgREST answers an error for an unknown column.
        return profiles.values.filter { row ->
            row["id"] == uid && filters.all { (column, expr) -> matches(row[column], expr) }
        }
    }

    private fun matches(value: Any?, expr: String): Boolean {
        val negate = expr.startsWith("not.")
        val e = expr.removePrefix("not.")
        val op = e.substringBefore(".")
        val arg = e.substringAfter(".")
        val text = value?.toString()
        // Only eq, neq, is and in are known; any other operator PostgREST accepts (gt, lt, like
        // and the rest) is neither applied nor rejected but counts as false, or as true under not.
        val result = when (op) {
            "eq" -> text == arg
            "neq" -> text != arg
            "is" -> if (arg == "null") value == null else text == arg
            "in" -> arg.removeSurrounding("(", ")").split(",").map { it.trim().removeSurrounding("\"") }.contains(text)
            else -> false
        }
        return result != negate
    }

    private fun selectProfiles(ex: StubExchange, uid: String?) {
        // Each select entry is taken as a bare column name, so a renamed, cast or embedded entry,
        // which PostgREST resolves, matches no key and is left out of the rows.
        val columns = ex.param("select")?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: listOf("*")
        val rows = synchronized(lock) {
            matchingRows(ex, uid).map { row -> if ("*" in columns) LinkedHashMap(row) else row.filterKeys { it in columns } }
        }
        if (ex.header("Accept")?.contains("vnd.pgrst.object") == true) {
            return if (rows.size == 1) ex.json(200, rows[0])
            else restError(ex, 406, "PGRST116", "JSON object requested, multiple (or no) rows returned")
        }
        // No Content-Range header is set here, where PostgREST sends one with its results.
        ex.json(200, rows)
    }

    private fun updateProfiles(ex: StubExchange, uid: String?) {
        val body = ex.bodyJson() ?: return restError(ex, 400, "PGRST102", "Empty or invalid json")
        // column privileges: the client may write only these (never the paid columns)
        if (body.keySet().any { it !in WRITABLE }) return restError(ex, 403, "42501", "permission denied for table profiles")
        val rows = synchronized(lock) {
            matchingRows(ex, uid).onEach { row -> body.entrySet().forEach { (k, v) -> row[k] = plain(v) } }.map { LinkedHashMap(it) }
        }
        if (ex.header("Prefer")?.contains("return=representation") == true) ex.json(200, rows) else ex.empty(204)
    }

    private fun createPairingCode(ex: StubExchange) {
        val body = ex.bodyJson() ?: return restError(ex, 400, "PGRST102", "Empty or invalid json")
        val code = body.str("p_code").orEmpty()
        val secretHash = body.str("p_device_secret_hash").orEmpty()
        if (!Regex("\\d{6}").matches(code) || secretHash.isEmpty()) return restError(ex, 400, "22023", "invalid pairing code")
        val created = synchronized(lock) {
            pairings.values.removeIf { System.currentTimeMillis() - it.createdAt > PAIRING_LIFE_MS }
            if (pairings.containsKey(code)) false else { pairings[code] = Pairing(secretHash, System.currentTimeMillis()); true }
        }
        if (created) ex.empty(204)
        else restError(ex, 409, "23505", "duplicate key value violates unique constraint \"pairing_codes_pkey\"")
    }

    private fun consumePairingCode(ex: StubExchange) {
        val body = ex.bodyJson() ?: return restError(ex, 400, "PGRST102", "Empty or invalid json")
        val code = body.str("p_code").orEmpty()
        val secretHash = hash(body.str("p_device_secret").orEmpty())
        val bundle = synchronized(lock) {
            val pairing = pairings[code]?.takeIf { it.secretHash == secretHash && it.bundle != null }
            if (pairing != null) pairings.remove(code) // one use
            pairing?.bundle
        }
        // a text result: the bundle JSON as a JSON string literal, else null
        ex.json(200, if (bundle == null) "null" else StubServer.gson.toJson(bundle))
    }

    // ---------------------------------------------------------------- test and start-command hooks

    fun addUser(email: String, password: String): String = synchronized(lock) {
        (users[email.lowercase()] ?: createUser(email, password)).id
    }

    fun setProfile(email: String, change: (MutableMap<String, Any?>) -> Unit): Boolean = synchronized(lock) {
        val user = users[email.lowercase()] ?: return false
        change(profiles.getValue(user.id))
        true
    }

    fun profile(email: String): Map<String, Any?>? = synchronized(lock) {
        users[email.lowercase()]?.let { profiles[it.id]?.let(::LinkedHashMap) }
    }

    fun claimPairingCode(code: String, email: String): Boolean = synchronized(lock) {
        val pairing = pairings[code]?.takeIf { it.bundle == null && System.currentTimeMillis() - it.createdAt <= PAIRING_LIFE_MS }
            ?: return false
        val user = users[email.lowercase()] ?: return false
        val session = newSession(user)
        pairing.bundle = StubServer.gson.toJson(mapOf("access_token" to session["access_token"], "refresh_token" to session["refresh_token"]))
        true
    }

    /** Pairing codes waiting for a phone (newest last), so a start command can claim the one on screen. */
    fun pendingPairingCodes(): List<String> = synchronized(lock) {
        pairings.entries.filter { it.value.bundle == null }.sortedBy { it.value.createdAt }.map { it.key }
    }

    // ---------------------------------------------------------------- users, sessions, tokens

    private fun createUser(email: String, password: String): User {
        val id = UUID.randomUUID().toString()
        val user = User(id, email.trim(), hash(id + password), Instant.now().toString())
        users[email.trim().lowercase()] = user
        profiles[id] = linkedMapOf(
            "id" to id, "username" to null, "avatar_url" to null, "plan_status" to null, "is_vip" to false,
            "vip_until" to null, "device_id" to null, "authorized_devices" to mutableListOf<String>(),
            "trial_used" to false, "in_checkout" to false, "last_payment_id" to null,
        )
        return user
    }

    private fun newSession(user: User): Map<String, Any?> {
        val session = Session(UUID.randomUUID().toString(), user.id)
        sessions[session.id] = session
        return sessionJson(user, session)
    }

    /** A new access token and a new refresh token for [session]. */
    private fun sessionJson(user: User, session: Session): Map<String, Any?> {
        val now = nowSeconds()
        val exp = now + accessTokenSeconds
        val refresh = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        refreshTokens[refresh] = Refresh(session.id)
        val claims = linkedMapOf("aud" to "authenticated", "exp" to exp, "iat" to now, "iss" to "${stub.baseUrl}/auth/v1",
            "sub" to user.id, "email" to user.email, "role" to "authenticated", "session_id" to session.id, "is_anonymous" to false,
            "jti" to UUID.randomUUID().toString())
        return linkedMapOf("access_token" to jwt(claims), "token_type" to "bearer", "expires_in" to accessTokenSeconds,
            "expires_at" to exp, "refresh_token" to refresh, "user" to userJson(user))
    }

    private fun userJson(user: User): Map<String, Any?> = linkedMapOf(
        "id" to user.id, "aud" to "authenticated", "role" to "authenticated", "email" to user.email,
        "email_confirmed_at" to user.createdAt, "phone" to "", "confirmed_at" to user.createdAt,
        "last_sign_in_at" to Instant.now().toString(),
        "app_metadata" to mapOf("provider" to "email", "providers" to listOf("email")), "user_metadata" to emptyMap<String, Any>(),
        "identities" to emptyList<Any>(), "created_at" to user.createdAt, "updated_at" to user.createdAt, "is_anonymous" to false,
    )

    private fun jwt(claims: Map<String, Any?>): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val head = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = enc.encodeToString(StubServer.gson.toJson(claims).toByteArray())
        return "$head.$payload.${enc.encodeToString(sign("$head.$payload"))}"
    }

    private fun sign(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(jwtSecret, "HmacSHA256")) }.doFinal(text.toByteArray())

    /** The claims of a token signed by this server (expired or not), else null. */
    private fun claimsOf(token: String): JsonObject? {
        val parts = token.split(".")
        if (parts.size != 3) return null
        val signature = runCatching { Base64.getUrlDecoder().decode(parts[2]) }.getOrNull() ?: return null
        if (!MessageDigest.isEqual(signature, sign("${parts[0]}.${parts[1]}"))) return null
        return runCatching { JsonParser.parseString(Base64.getUrlDecoder().decode(parts[1]).decodeToString()).asJsonObject }.getOrNull()
    }

    /** Claims of the request's Bearer token when it is valid and not expired. */
    private fun verifiedClaims(ex: StubExchange): JsonObject? =
        ex.header("Authorization")?.removePrefix("Bearer ")?.trim()?.let(::claimsOf)?.takeIf { it.get("exp").asLong > nowSeconds() }

    private fun nowSeconds() = System.currentTimeMillis() / 1000

    private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

    private fun plain(v: JsonElement): Any? = when {
        v is JsonNull -> null
        v.isJsonPrimitive && v.asJsonPrimitive.isBoolean -> v.asBoolean
        // Numbers are stored as their text, so a later read returns them as JSON strings, where
        // PostgREST returns numbers for numeric columns.
        v.isJsonPrimitive -> v.asString
        else -> StubServer.gson.fromJson(v, Any::class.java)
    }

    companion object {
        const val ANON_KEY = "stub-anon-key"
        private const val PAIRING_LIFE_MS = 10 * 60_000L
        private val WRITABLE = setOf("avatar_url", "device_id")
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

        fun hash(value: String): String =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
