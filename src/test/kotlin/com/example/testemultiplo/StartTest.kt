package com.example.testemultiplo

import androidx.test.core.app.ApplicationProvider
import com.example.testemultiplo.auth.AuthManager
import com.example.testemultiplo.auth.SupabaseConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J1: the start goes through the splash to "Login" without a saved session and to "Início" with one. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() {
        Stubs.server
        Stubs.clearSavedSession()
        SupabaseConfig.init(ApplicationProvider.getApplicationContext()) // a client that sees the stand-in's settings
    }

    @Test
    fun withoutSavedSessionShowsLogin() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitForText(activity, "Entrar com Email")
        screenshot(activity, "start-login")
    }

    @Test
    fun savedSessionGoesStraightToHome() {
        Stubs.server.addUser("saved@example.com", "segredo123")
        var loggedIn = false
        kotlin.concurrent.thread { loggedIn = runBlocking { AuthManager().loginWithEmail("saved@example.com", "segredo123") } }.join()
        assertTrue(loggedIn)
        // a new client, as an app restart makes, must load the session from storage
        SupabaseConfig.init(ApplicationProvider.getApplicationContext())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var sawLogin = false
        try { waitUntil(what = "Início") { sawLogin = sawLogin || hasText(activity, "Entrar com Email"); hasText(activity, "Início") } } catch (e: AssertionError) {
            Thread.getAllStackTraces().forEach { (t, st) -> println("THREAD ${t.name} ${t.state}\n" + st.take(25).joinToString("\n") { "    at $it" }) }
            println("SCREEN " + screenTexts(activity)); throw e }
        assertFalse(sawLogin)
    }
}
