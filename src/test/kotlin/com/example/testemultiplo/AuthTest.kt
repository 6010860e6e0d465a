/*
 * Drives the Login screen of MainActivity under Robolectric, finding widgets by their visible
 * Portuguese text through shared helpers. Each test starts with prepareApp and ends with
 * closeActivities. emailForm and submit hold the email-form steps that the first two tests share.
 * A test counts as a success when the home tab label appears.
 */
package com.example.testemultiplo

import com.example.testemultiplo.stubs.AppHost
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Email sign-up and login, and QR pairing login, driven through the Login screen. */
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    @Before
    fun setUp() = prepareApp()

    @After
    fun tearDown() = closeActivities()

    /**
     * Opens the email form, then waits for the password label so that typing does not start before
     * the form is shown.
     */
    private fun emailForm(): MainActivity {
        val activity = launchMain()
        waitForText(activity, "Entrar com Email")
        clickText(activity, "Entrar com Email")
        waitForText(activity, "Senha")
        return activity
    }

    private fun submit(activity: MainActivity, email: String, password: String, button: String) {
        typeInto(activity, "Email", email)
        typeInto(activity, "Senha", password)
        clickExact(activity, button)
    }

    @Test
    fun signUpFailsForTakenEmailThenSucceeds() {
        Stubs.server.addUser("taken@example.com", "segredo123")
        val activity = emailForm()
        clickText(activity, "Criar nova conta")
        submit(activity, "taken@example.com", "segredo123", "Cadastrar")
        waitForText(activity, "Erro ao criar conta. Tente outro email.")
        // A nanoTime-based address keeps the second sign-up unique across runs on the shared
        // server.
        submit(activity, "new-${System.nanoTime()}@example.com", "segredo123", "Cadastrar")
        waitForText(activity, "Início")
    }

    @Test
    fun loginRejectsWrongPasswordThenSucceeds() {
        Stubs.server.addUser("login@example.com", "segredo123")
        // Makes the profile VIP until a far-off year, so the Profile tab must show an active
        // status with that end date.
        Stubs.server.setProfile("login@example.com") { it["is_vip"] = true; it["vip_until"] = "2099-01-01T00:00:00Z" }
        val activity = emailForm()
        submit(activity, "login@example.com", "errada999", "Entrar")
        waitForText(activity, "Email ou senha incorretos.")
        submit(activity, "login@example.com", "segredo123", "Entrar")
        waitForText(activity, "Início")
        // the new session's profile and network time are loaded, as on a restore
        clickText(activity, "Perfil")
        waitForText(activity, "VIP: Ativo até 01/01/2099")
    }

    @Test
    fun qrPairingWaitsUntilClaimedThenLogsIn() {
        Stubs.server.addUser("phone@example.com", "segredo123")
        val activity = launchMain()
        waitForText(activity, "Entrar com QR Code")
        clickText(activity, "Entrar com QR Code")
        waitForText(activity, "QR Code de pareamento")
        // Reads the six-digit pairing code off the screen, so it can be claimed on the server
        // below the way a phone would claim it.
        val code = screenTexts(activity).first { it.matches(Regex("\\d{6}")) }
        // polled every 3 s: unclaimed, it stays on the QR screen
        AppHost.run(4_000)
        assertTrue(hasText(activity, "Aguardando confirmação no celular...") && !hasText(activity, "Início"))
        // The claim is what the polling waits for; after it, the next poll signs the app in.
        assertTrue(Stubs.server.claimPairingCode(code, "phone@example.com"))
        waitForText(activity, "Início")
    }
}
