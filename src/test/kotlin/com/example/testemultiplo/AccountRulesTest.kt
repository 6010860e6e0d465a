/*
 * Robolectric tests that call the account and update rules directly rather than through screens.
 * They check renewal reminders computed from a UserProfile at a fixed clock, the trial welcome
 * remembered per user by TrialWelcomeRepository, and AppUpdateRepository against the version code
 * served by Stubs.server. They also check AppUpdateInstaller's progress reports, its install
 * session and its 404 message. Stubs.server is shared, so tearDown puts its version code back to
 * the build's own.
 */
package com.example.testemultiplo

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.testemultiplo.auth.RenewalReminder
import com.example.testemultiplo.auth.UserProfile
import com.example.testemultiplo.data.repository.AppUpdateRepository
import com.example.testemultiplo.data.repository.TrialWelcomeRepository
import com.example.testemultiplo.util.AppUpdateInstaller
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Account and update rules: renewal window, trial welcome once per user, update version check, download progress and error. */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A fixed epoch-second "now", so expiry offsets are exact.
     */
    private val now = 1_700_000_000L

    /**
     * Trial profiles have no payment id, while the others carry "pay-1". vip_until is now plus
     * secondsLeft as an ISO instant, or null when secondsLeft is null.
     */
    private fun profile(id: String, secondsLeft: Long?, trial: Boolean = false) = UserProfile(
        id = id, is_vip = true, trial_used = trial, last_payment_id = if (trial) null else "pay-1",
        vip_until = secondsLeft?.let { Instant.ofEpochSecond(now + it).toString() },
    )

    @After
    fun tearDown() {
        Stubs.server.updateVersionCode = BuildConfig.VERSION_CODE
    }

    @Test
    fun renewalReminderFromTwoDaysBeforeExpiry() {
        // Three days left gives no reminder, and 86,340 s left reports 1 day. A trial one hour
        // past expiry gives 0 days with isTrial true.
        assertNull(profile("a", 3 * 86400L).renewalReminder(now))
        assertEquals(1, profile("a", 86400L - 60).renewalReminder(now)!!.daysLeft)
        assertEquals(RenewalReminder(daysLeft = 0, isTrial = true), profile("a", -3600L, trial = true).renewalReminder(now))
    }

    @Test
    fun trialWelcomeOncePerUser() {
        val repo = TrialWelcomeRepository(context)
        // The user id is returned while unseen. Marking u1 seen silences only u1, and a non-trial
        // profile (u3) gets nothing.
        assertEquals("u1", repo.shouldShowWelcome(profile("u1", 4 * 86400L, trial = true)))
        repo.markSeen("u1")
        assertNull(repo.shouldShowWelcome(profile("u1", 4 * 86400L, trial = true)))
        assertEquals("u2", repo.shouldShowWelcome(profile("u2", 4 * 86400L, trial = true)))
        assertNull(repo.shouldShowWelcome(profile("u3", 30 * 86400L)))
    }

    @Test
    fun updateFoundOnlyForHigherVersionCode() = runBlocking {
        Stubs.server.updateVersionCode = BuildConfig.VERSION_CODE
        assertNull(AppUpdateRepository().checkForUpdate())
        Stubs.server.updateVersionCode = BuildConfig.VERSION_CODE + 1
        assertEquals(BuildConfig.VERSION_CODE + 1, AppUpdateRepository().checkForUpdate()!!.versionCode)
    }

    @Test
    fun downloadReportsProgressAndInstallsOrGivesError() = runBlocking {
        // Permission is granted so that download() goes straight on to install().
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        Stubs.server.updateVersionCode = BuildConfig.VERSION_CODE + 1
        val update = AppUpdateRepository().checkForUpdate()!!
        val installer = AppUpdateInstaller(context)
        val progress = mutableListOf<Int>()
        assertNull(installer.download(update) { progress += it })
        // Progress must arrive in more than two steps, end at 100 and never go down.
        assertTrue("progress $progress", progress.size > 2 && progress.last() == 100 && progress == progress.sorted())
        assertTrue(File(context.cacheDir, "update.apk").length() > 100_000)
        // Exactly one session proves that download() reached install().
        assertEquals(1, context.packageManager.packageInstaller.allSessions.size)

        // A renamed file yields a 404, which comes back as the message rather than being thrown.
        val error = installer.download(update.copy(downloadUrl = update.downloadUrl.replace(".apk", "-x.apk"))) {}
        assertTrue("$error", error!!.contains("404"))
    }
}
