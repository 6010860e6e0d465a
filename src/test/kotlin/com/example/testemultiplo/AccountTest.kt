/*
 * Robolectric tests that drive MainActivity end to end. Each test logs in a fresh user on
 * Stubs.server with a profile row shaped for that test, then reads screen text, clicks and presses
 * keys through the shared helpers. They cover the terms notice, the trial welcome, the renewal
 * reminder, payment confirmation while Perfil monitoring runs, and the update dialog with and
 * without install permission. They also cover the click sound, the double-Back exit, and keeping
 * the screen on during playback. setUp clears any saved session, and tearDown closes activities
 * and resets the update version code that other tests share.
 */
@file:OptIn(SupabaseExperimental::class, DelicateCoroutinesApi::class)

package com.example.testemultiplo

import android.app.Application
import android.provider.Settings
import android.view.KeyEvent
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import com.example.testemultiplo.stubs.AppHost
import com.example.testemultiplo.util.SoundManager
import io.github.jan.supabase.annotations.SupabaseExperimental
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.DelicateCoroutinesApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Terms notice, account dialogs, app update and remote keys through MainActivity, logged in as a stand-in user. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Set by loggedIn, so a test can later change the same user's row through setProfile.
     */
    private var email = ""

    @Before
    fun setUp() = prepareApp()

    @After
    fun tearDown() {
        closeActivities()
        Stubs.server.updateVersionCode = BuildConfig.VERSION_CODE
    }

    /** A new user (profile row changed by [profile]) logged in, then the app opened on "Início". */
    private fun loggedIn(name: String, acceptTerms: Boolean = true, profile: (MutableMap<String, Any?>) -> Unit = {}): MainActivity {
        // nanoTime makes the address unique, so a test never picks up a user created by an earlier
        // one.
        email = "$name-${System.nanoTime()}@teste.com"
        return signedInApp(email, acceptTerms, profile)
    }

    private fun restart(): MainActivity {
        closeActivities()
        // After "Perfil" shows, the app runs 1.5 s longer, giving any start-up dialog time to open
        // before a test asserts it is absent.
        return launchMain().also { waitForText(it, "Perfil"); AppHost.run(1500) }
    }

    /**
     * Lands 60 s short of n whole days; for example, days(1) is about 23 h 59 min ahead.
     */
    private fun days(n: Long) = Instant.now().plus(Duration.ofDays(n)).minusSeconds(60).toString()

    @Test
    fun termsNoticeUntilAcceptedThenNotAfterRestart() {
        val activity = loggedIn("terms", acceptTerms = false)
        waitForText(activity, "Aviso Legal e Termos de Uso")
        clickText(activity, "Li e aceito")
        waitUntil(what = "terms closed") { !hasText(activity, "Aviso Legal") }
        // Acceptance must persist, so after a restart the notice is gone.
        assertFalse(hasText(restart(), "Aviso Legal"))
    }

    @Test
    fun trialWelcomeShownOncePerUser() {
        val activity = loggedIn("trial") {
            it["trial_used"] = true; it["is_vip"] = true; it["plan_status"] = "Teste grátis"; it["vip_until"] = days(4)
        }
        waitForText(activity, "Bem-vindo ao seu teste grátis!")
        clickText(activity, "Começar a assistir")
        waitUntil(what = "welcome closed") { !hasText(activity, "Bem-vindo ao seu teste") }
        // The welcome is remembered for this user across a restart.
        assertFalse(hasText(restart(), "Bem-vindo ao seu teste"))
    }

    @Test
    fun renewalReminderOneDayBeforeExpiryOnceTermsAccepted() {
        // Terms are left unaccepted: the reminder is expected only once they have been accepted.
        val activity = loggedIn("renew", acceptTerms = false) {
            it["is_vip"] = true; it["last_payment_id"] = "pay-1"; it["vip_until"] = days(1)
        }
        waitForText(activity, "Aviso Legal e Termos de Uso")
        clickText(activity, "Li e aceito")
        waitForText(activity, "Sua assinatura expira em breve")
        assertTrue(hasText(activity, "apenas 1 dia de acesso"))
    }

    @Test
    fun paymentSuccessOnlyForNewPaymentAfterMonitoringStarts() {
        // a first payment while Perfil stays open: the next poll shows it
        var activity = loggedIn("pay")
        clickText(activity, "Perfil") // showing Perfil starts the payment monitoring
        AppHost.run(2000)
        // setProfile returns true when the row changed. No payment id was held when monitoring
        // started, so "pay-old" counts as new.
        assertTrue(Stubs.server.setProfile(email) {
            it["is_vip"] = true; it["last_payment_id"] = "pay-old"; it["vip_until"] = days(30)
        })
        // The longer 30 s wait is because the change is seen only at the next poll.
        waitForText(activity, "Pagamento confirmado!", 30_000)
        // a renewal: the payment held when the monitoring starts shows nothing, a new one does
        activity = restart()
        clickText(activity, "Perfil")
        AppHost.run(2000)
        // "pay-old" was already held when monitoring restarted, so no confirmation appears.
        assertFalse(hasText(activity, "Pagamento confirmado!"))
        assertTrue(Stubs.server.setProfile(email) { it["last_payment_id"] = "pay-new"; it["vip_until"] = days(60) })
        clickText(activity, "Início")
        // Once "pay-new" is in the row and the screen has moved to Início, the confirmation must
        // still appear.
        waitForText(activity, "Pagamento confirmado!")
    }

    @Test
    fun paymentSuccessWhenProfileTurnsVipWithoutPaymentId() {
        val activity = loggedIn("vip")
        clickText(activity, "Perfil")
        AppHost.run(2000)
        // No payment id at all: the is_vip change alone must bring the confirmation.
        assertTrue(Stubs.server.setProfile(email) { it["is_vip"] = true; it["vip_until"] = days(30) })
        waitForText(activity, "Pagamento confirmado!", 30_000)
    }

    @Test
    fun updateDialogNeedsInstallPermissionThenDownloadsOrShowsError() {
        // The server offers a version one above the build, so the update dialog opens.
        Stubs.server.updateVersionCode = BuildConfig.VERSION_CODE + 1
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val activity = loggedIn("update")
        waitForText(activity, "Nova versão disponível")
        val requestsBefore = Stubs.server.requests.size
        clickText(activity, "Atualizar agora")
        // Without permission, the button opens the unknown-sources settings screen and no request
        // for the package file reaches the server.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity?.action)
        assertFalse(Stubs.server.requests.drop(requestsBefore).any { it.contains("/update/app-") })

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        Stubs.server.updateVersionCode = BuildConfig.VERSION_CODE + 2 // the offered file is gone
        clickText(activity, "Atualizar agora")
        // download()'s 404 message is shown in the dialog.
        waitForText(activity, "Falha no download da atualização (HTTP 404)")
        Stubs.server.updateVersionCode = BuildConfig.VERSION_CODE + 1
        // The version goes back to +1 so the retry finds the file; success shows up as an
        // installer session.
        clickText(activity, "Tentar novamente")
        waitUntil(what = "installer session") { app.packageManager.packageInstaller.allSessions.isNotEmpty() }
    }

    @Test
    fun clickSoundNotOnVolumeAndBackTwiceWithinFourSecondsExits() {
        val activity = loggedIn("keys")
        // The !! fails the test if SoundManager was never initialised during launch.
        val sound = shadowOf(SoundManager.soundPool!!)
        sound.clearPlayed()
        pressKey(activity, KeyEvent.KEYCODE_VOLUME_UP)
        // Volume keys must not click, while a D-pad key must.
        assertFalse(sound.wasResourcePlayed(R.raw.click))
        pressKey(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(sound.wasResourcePlayed(R.raw.click))

        pressKey(activity, KeyEvent.KEYCODE_BACK)
        // The first Back only shows the toast.
        assertEquals("Clique voltar novamente para sair", ShadowToast.getTextOfLatestToast())
        // Waiting 4.1 s lets the four-second window lapse, so the next Back starts a new window
        // instead of exiting.
        AppHost.run(4100)
        pressKey(activity, KeyEvent.KEYCODE_BACK)
        assertFalse(activity.isFinishing)
        pressKey(activity, KeyEvent.KEYCODE_BACK)
        // A second Back inside the window finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun screenKeptOnWhileChannelPlays() {
        val activity = loggedIn("screen")
        // The infix and binds tighter than !=, so this reads (flags and FLAG_KEEP_SCREEN_ON) != 0.
        val keepOn = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        assertFalse(keepOn())
        clickText(activity, "Canais")
        waitForText(activity, "Globo")
        clickText(activity, "Globo")
        // The flag is set while Globo plays and must clear once Back leaves the player.
        waitUntil(what = "screen kept on") { keepOn() }
        pressKey(activity, KeyEvent.KEYCODE_BACK)
        waitUntil(what = "screen no longer kept on") { !keepOn() }
    }
}
