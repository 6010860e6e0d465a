package com.example.testemultiplo

import androidx.test.core.app.ApplicationProvider
import com.example.testemultiplo.auth.AuthManager
import com.example.testemultiplo.auth.SupabaseConfig
import com.example.testemultiplo.stubs.AppHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** J1: the start goes through the splash to "Login" without a saved session and to "Início" with one. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() {
        Stubs.server
        Stubs.clearSavedSession()
        SupabaseConfig.init(ApplicationProvider.getApplicationContext()) // a client that sees the stand-in's settings
    }

    private val controllers = mutableListOf<ActivityController<MainActivity>>()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { controllers += it }.get()

    @After
    fun tearDown() {
        controllers.forEach { it.pause().stop().destroy() }
        AppHost.run(300) // lets Compose's UI dispatcher drain, or the next test's composition never resumes
    }

    @Test
    fun withoutSavedSessionShowsLogin() {
        val activity = launch()
        waitForText(activity, "Entrar com Email")
        screenshot(activity, "start-login")
    }

    @Test
    fun savedSessionGoesStraightToHome() {
        Stubs.server.addUser("saved@example.com", "segredo123")
        assertTrue(runBlocking { AuthManager().loginWithEmail("saved@example.com", "segredo123") })
        // a new client, as an app restart makes, must load the session from storage
        SupabaseConfig.init(ApplicationProvider.getApplicationContext())
        val activity = launch()
        var sawLogin = false
        waitUntil(what = "Início") { sawLogin = sawLogin || hasText(activity, "Entrar com Email"); hasText(activity, "Início") }
        assertFalse(sawLogin)
    }
}
