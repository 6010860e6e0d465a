package com.example.testemultiplo

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.testemultiplo.stubs.AppHost
import com.example.testemultiplo.stubs.StubServer
import java.io.File
import kotlinx.coroutines.async
import java.util.prefs.Preferences

/** One stand-in server per test JVM sandbox, with the app's settings pointed at it. */
object Stubs {
    val server: StubServer by lazy {
        // java.nio lookups of native graphics made on the test thread first (made first on an image thread,
        // they abort the JVM)
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
            .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
        StubServer.start().also { s -> s.systemProperties().forEach { (k, v) -> System.setProperty(k, v) } }
    }

    /** Forgets the supabase-kt session that the JVM keeps in java.util.prefs. */
    fun clearSavedSession() {
        val root = Preferences.userRoot()
        root.childrenNames().forEach { root.node(it).removeNode() }
        root.clear()
        root.flush()
    }
}

/** Activities a test launched; [closeActivities] ends them in the test's @After. */
private val launched = mutableListOf<org.robolectric.android.controller.ActivityController<MainActivity>>()

/** Starts MainActivity as on a TV ([AppHost.launch]), the window focused. */
fun launchMain(): MainActivity = AppHost.launch().windowFocusChanged(true).also { launched += it }.get()

/** A new user [email] (profile row changed by [profile]) logged in, the terms accepted when [acceptTerms],
 *  then the app opened on "Início". */
@OptIn(io.github.jan.supabase.annotations.SupabaseExperimental::class, kotlinx.coroutines.DelicateCoroutinesApi::class)
fun signedInApp(email: String, acceptTerms: Boolean = true, profile: (MutableMap<String, Any?>) -> Unit = {}): MainActivity {
    Stubs.server.addUser(email, "segredo1")
    Stubs.server.setProfile(email, profile)
    if (acceptTerms) com.example.testemultiplo.data.repository.TermsAcceptanceRepository(
        androidx.test.core.app.ApplicationProvider.getApplicationContext()).accept()
    val login = kotlinx.coroutines.GlobalScope.async(kotlinx.coroutines.Dispatchers.IO) {
        com.example.testemultiplo.auth.AuthManager().loginWithEmail(email, "segredo1")
    }
    waitUntil(what = "login") { login.isCompleted }
    org.junit.Assert.assertTrue("login", login.getCompleted())
    return launchMain().also { waitForText(it, "Perfil") }
}

/** The ExoPlayer of the PlayerView on screen. */
fun screenPlayer(activity: Activity): androidx.media3.common.Player? {
    fun find(v: View): androidx.media3.ui.PlayerView? = v as? androidx.media3.ui.PlayerView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(activity.window.decorView)?.player
}

/** Ends the launched activities and lets Compose's UI dispatcher drain: work left pending when Robolectric
 *  resets the main looper stops the next test's composition. */
fun closeActivities() {
    launched.forEach { runCatching { it.pause().stop().destroy() } }
    launched.clear()
    AppHost.run(1000)
}

/** A test's start: the stand-in up, no saved session, and a client that sees the stand-in's settings (the
 *  Application made its client before they were set). */
fun prepareApp() {
    Stubs.server
    // the Application's client has loaded the last test's session: it stops before the storage is cleared, or it
    // could save the session again for the new client to load
    kotlinx.coroutines.runBlocking { com.example.testemultiplo.auth.SupabaseConfig.client.close() }
    Stubs.clearSavedSession()
    com.example.testemultiplo.auth.SupabaseConfig.init(androidx.test.core.app.ApplicationProvider.getApplicationContext())
}

/** Lets the app run until [condition] holds (main looper advanced in small steps), or fails after [timeoutMs]. */
fun waitUntil(timeoutMs: Long = 15_000, what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        AppHost.run(30)
    }
}

/** The Compose roots of every window (the activity's and any dialog's). */
private fun composeRoots(activity: Activity): List<ViewRootForTest> {
    val found = mutableListOf<ViewRootForTest>()
    fun walk(v: View) {
        if (v is ViewRootForTest) found += v
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    (AppHost.windowRoots().ifEmpty { listOf(activity.window.decorView) }).forEach(::walk)
    return found
}

private fun nodes(activity: Activity): List<SemanticsNode> {
    val all = mutableListOf<SemanticsNode>()
    fun walk(n: SemanticsNode) { all += n; n.children.forEach(::walk) }
    // a change inside a window is laid out only when drawn: lay each root out first
    composeRoots(activity).onEach { it.measureAndLayoutForTest() }.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    return all
}

private fun SemanticsNode.texts(): List<String> =
    (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
        (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

/** Every text, editable text and content description on screen. */
fun screenTexts(activity: Activity): List<String> = nodes(activity).flatMap { it.texts() }

fun hasText(activity: Activity, text: String) = screenTexts(activity).any { it.contains(text) }

fun waitForText(activity: Activity, text: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs, "\"$text\" on screen (shown: ${screenTexts(activity).take(40)})") { hasText(activity, text) }

/** Clicks the nearest clickable node that holds [text] (or whose subtree does). */
fun clickText(activity: Activity, text: String) {
    val target = nodes(activity).firstOrNull { n -> n.texts().any { it.contains(text) } }
        ?: throw AssertionError("no \"$text\" on screen: ${screenTexts(activity).take(40)}")
    var n: SemanticsNode? = target
    while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
    val action = n?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: throw AssertionError("\"$text\" is not clickable")
    action()
    AppHost.run(200)
}

/** Clicks the button whose text is exactly [text] (clickText would take a title that contains it). */
fun clickExact(activity: Activity, text: String) {
    val button = nodes(activity).first {
        it.config.getOrNull(SemanticsActions.OnClick) != null && (it.texts() + it.children.flatMap { c -> c.texts() }) == listOf(text)
    }
    button.config[SemanticsActions.OnClick].action!!()
    AppHost.run(200)
}

/** Types [value] into the editable field whose label or placeholder holds [label]. */
fun typeInto(activity: Activity, label: String, value: String) {
    val field = nodes(activity).firstOrNull { n ->
        n.config.getOrNull(SemanticsActions.SetText) != null && (n.texts() + n.children.flatMap { it.texts() }).any { it.contains(label) }
    } ?: throw AssertionError("no field \"$label\": ${screenTexts(activity).take(40)}")
    field.config[SemanticsActions.SetText].action!!(androidx.compose.ui.text.AnnotatedString(value))
    AppHost.run(100)
}

fun pressKey(activity: Activity, code: Int) {
    AppHost.press(activity, code)
    AppHost.run(100)
}

/** Moves the focus with the remote until [text] is on screen (the lists compose only what shows). */
fun downTo(activity: Activity, text: String, key: Int = android.view.KeyEvent.KEYCODE_DPAD_DOWN) {
    for (i in 0 until 12) {
        if (hasText(activity, text)) return
        pressKey(activity, key)
        AppHost.run(300)
    }
    waitForText(activity, text, 2_000)
}

fun screenshot(activity: Activity, name: String) = AppHost.screenshot(activity, File("target/screens/$name.png"))

