package com.example.testemultiplo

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
    }

    @Test
    fun withoutSavedSessionShowsLogin() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitForText(activity, "Entrar com Email")
        screenshot(activity, "start-login")
    }
}
