package com.example.testemultiplo

import androidx.test.core.app.ApplicationProvider
import com.example.testemultiplo.auth.AuthManager
import com.example.testemultiplo.auth.SupabaseConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start goes through the splash to "Login" without a saved session and to "Início" with one. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() = prepareApp()

    @After
    fun tearDown() = closeActivities()

    @Test
    fun withoutSavedSessionShowsLogin() {
        val activity = launchMain()
        waitForText(activity, "Entrar com Email")
        screenshot(activity, "start-login")
    }

    @Test
    fun savedSessionGoesStraightToHome() {
        Stubs.server.addUser("saved@example.com", "segredo123")
        assertTrue(runBlocking { AuthManager().loginWithEmail("saved@example.com", "segredo123") })
        // a new client, as an app restart makes, must load the session from storage
        SupabaseConfig.init(ApplicationProvider.getApplicationContext())
        val activity = launchMain()
        var sawLogin = false
        waitUntil(what = "Início") { sawLogin = sawLogin || hasText(activity, "Entrar com Email"); hasText(activity, "Início") }
        assertFalse(sawLogin)
    }
}
