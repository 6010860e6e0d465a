/*
 * Checks the sign-in rules of AuthManager and UserProfile without any screen. The AuthManager
 * tests run against Stubs.server through the Supabase client that SupabaseConfig builds, and read
 * the server's request log and token settings. The UserProfile checks are plain calls with fixed
 * epoch seconds. setUp runs before each test: it references Stubs.server, clears the saved session
 * and builds the client again, so no session carries over from one test to the next.
 */
package com.example.testemultiplo

import androidx.test.core.app.ApplicationProvider
import com.example.testemultiplo.auth.AuthManager
import com.example.testemultiplo.auth.SupabaseConfig
import com.example.testemultiplo.auth.UserProfile
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules sign-in rests on: token refresh near expiry, the pairing secret, VIP and trial of UserProfile. */
@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {
    @Before
    fun setUp() {
        Stubs.server
        Stubs.clearSavedSession()
        SupabaseConfig.init(ApplicationProvider.getApplicationContext()) // a client that sees the stand-in's settings
    }

    /**
     * Counts the recorded requests that carry a refresh-token grant. The server's log accumulates
     * across tests, so the tests compare counts before and after a call and never use the absolute
     * value.
     */
    private fun refreshes() = Stubs.server.requests.count { it.contains("grant_type=refresh_token") }

    @Test
    fun profileReadRefreshesTokenOnlyNearExpiry() = runBlocking {
        val authManager = AuthManager()
        Stubs.server.addUser("expiring@example.com", "segredo123")
        try {
            Stubs.server.auth.accessTokenSeconds = 100 // inside the 120 s margin
            assertTrue(authManager.loginWithEmail("expiring@example.com", "segredo123"))
            // Only the login token is short-lived. Tokens issued by the refresh last an hour, so
            // the second profile read below finds a fresh one.
            Stubs.server.auth.accessTokenSeconds = 3600
            val oldToken = SupabaseConfig.client.auth.currentAccessTokenOrNull()
            val before = refreshes()
            assertNotNull(authManager.getUserProfile())
            // Exactly one refresh happened: the first read found the token inside the margin and
            // renewed it. The renewal also replaces the current access token, which is checked
            // next.
            assertEquals(before + 1, refreshes())
            assertNotEquals(oldToken, SupabaseConfig.client.auth.currentAccessTokenOrNull())
            assertNotNull(authManager.getUserProfile()) // fresh token: no refresh
            assertEquals(before + 1, refreshes())
        } finally {
            // Reset even when an assertion fails, because the setting lives on the shared server
            // and would shorten tokens in later tests.
            Stubs.server.auth.accessTokenSeconds = 3600
        }
    }

    @Test
    fun wrongPairingSecretGetsNothing() = runBlocking {
        val authManager = AuthManager()
        Stubs.server.addUser("pair@example.com", "segredo123")
        val request = authManager.generatePairingRequest()
        assertTrue(Stubs.server.claimPairingCode(request.code, "pair@example.com"))
        // The 2 s timeout turns a flow that never emits into null, so a wrong secret shows as
        // silence rather than as an error.
        val wrong = withTimeoutOrNull(2_000) { authManager.observePairingSuccess(request.copy(deviceSecret = "wrong")).firstOrNull() }
        assertNull(wrong)
        // the right secret still gets the bundle: the wrong one neither read nor spent it
        assertTrue(authManager.observePairingSuccess(request).first().contains("refresh_token"))
    }

    @Test
    fun vipAndTrialRules() {
        val now = 1_767_225_600L // 2026-01-01T00:00:00Z, in seconds
        val vip = UserProfile(id = "u", is_vip = true, vip_until = "2026-01-01T01:00:00Z", authorized_devices = listOf("tv1", "tv2"))
        assertTrue(vip.isVipActive(now))
        assertFalse(vip.isVipActive(now + 7200)) // expired
        assertFalse(vip.isVipActive(now * 1000)) // milliseconds are not seconds
        assertFalse(vip.isVipActive(null)) // no network time
        assertFalse(vip.copy(is_vip = false).isVipActive(now))
        // With a device id, the check also needs that id in authorized_devices: tv1 is listed and
        // tv3 is not.
        assertTrue(vip.isVipActive(now, "tv1"))
        assertFalse(vip.isVipActive(now, "tv3")) // a third screen
        assertTrue(UserProfile(id = "u", trial_used = true).isTrialPlan())
        // A recorded payment id takes the profile off the trial plan even when trial_used is set.
        assertFalse(UserProfile(id = "u", trial_used = true, last_payment_id = "pay1").isTrialPlan())
        assertTrue(vip.copy(trial_used = true, plan_status = "Teste grátis").isFourDayTrial(now))
    }
}
