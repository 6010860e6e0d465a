package com.example.testemultiplo.stubs

// Stand-in for the TV device: starts the local stand-in server, launches MainActivity under Robolectric with
// the app's settings pointed at it, keeps the main looper running and forwards remote-control keys read from
// the file named by -Dapp.input (tools/start.sh hands it standard input), one a line:
//   DPAD_UP / DPAD_DOWN / DPAD_LEFT / DPAD_RIGHT / DPAD_CENTER / BACK / ... (KeyEvent names without KEYCODE_)
//   :png FILE      save a PNG of the window        :wait MS      let the app run MS milliseconds
//   :claim CODE EMAIL  the phone's part of QR pairing: claim the code shown on screen for that signed-up user
//   anything else  typed as text into the focused field
// At end of input it saves target/screens/final.png and stops.

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.test.platform.app.InstrumentationRegistry
import com.example.testemultiplo.MainActivity
import com.example.testemultiplo.auth.SupabaseConfig
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = [ShadowFetchingWebView::class])
class AppHost {

    @Test
    fun run() {
        val lines = LinkedBlockingQueue<String>()
        val eof = "\u0000EOF"
        Thread {
            System.getProperty("app.input")?.let { File(it) }?.takeIf { it.exists() }?.forEachLine { lines.put(it) }
            lines.put(eof)
        }.apply { isDaemon = true }.start()

        // native graphics sets up its NIO class references on this thread (on Coil's decode thread the JVM may abort)
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
        var app = launch()
        var activity = app.get()
        run(6_000)
        while (true) {
            val line = lines.poll(20, TimeUnit.MILLISECONDS)
            if (line == null) { run(20); continue }
            if (line == eof) break
            val words = line.trim().split(Regex("\\s+"), limit = 2)
            when {
                line.isBlank() -> Unit
                words[0] == ":png" -> screenshot(activity, File(words.getOrElse(1) { "target/screens/shot.png" }))
                words[0] == ":restart" -> { // the app ended and started again: a new client reads the saved session
                    app.pause().stop().destroy(); run(1000)
                    SupabaseConfig.init(activity.application)
                    app = launch(); activity = app.get(); run(6_000)
                }
                words[0] == ":wait" -> run(words.getOrElse(1) { "1000" }.toLong())
                words[0] == ":claim" -> words.getOrElse(1) { "" }.split(" ").let { w ->
                    println("claim $w: " + server.claimPairingCode(w[0], w.getOrElse(1) { "" }))
                }
                KeyEvent.keyCodeFromString("KEYCODE_" + words[0]) != KeyEvent.KEYCODE_UNKNOWN && words.size == 1 ->
                    press(activity, KeyEvent.keyCodeFromString("KEYCODE_" + words[0]))
                else -> KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(line.toCharArray())
                    ?.forEach { (windowRoots().lastOrNull() ?: activity.window.decorView).dispatchKeyEvent(it); run(10) }
            }
            run(300)
        }
        run(500)
        screenshot(activity, File("target/screens/final.png"))
        server.stop()
    }

    companion object {
        private const val REMOTE_ID = 7
        private val remote by lazy {
            InputDevice.Builder().setId(REMOTE_ID).setName("Controle remoto").setSources(InputDevice.SOURCE_DPAD)
                .setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC).build()
        }
        private lateinit var server: StubServer

        /** The stand-ins start, and the settings point at them, before the Application is made (as on a device,
         *  where the app starts with its settings in place). */
        @BeforeClass @JvmStatic
        fun startStandIns() {
            server = StubServer.start()
            server.systemProperties().forEach { (k, v) -> System.setProperty(k, v) }
        }

        /** Starts MainActivity as on a TV: it has no touch screen, so its windows start out of touch mode and the
         *  app's focus requests take effect. */
        fun launch(): ActivityController<MainActivity> {
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
            return Robolectric.buildActivity(MainActivity::class.java).setup()
        }

        /** The root views of every window on screen, the activity's first, a dialog's after it. */
        @Suppress("UNCHECKED_CAST")
        fun windowRoots(): List<View> {
            val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
            val field = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }
            return (field.get(global) as List<View>).filter { it.isAttachedToWindow }
        }

        /** A remote-control key press, sent to the topmost window (an open dialog, else the activity). */
        fun press(activity: Activity, code: Int) {
            // a remote's key takes the window out of touch mode, as the window manager does on a device
            windowRoots().lastOrNull()?.takeIf { it.isInTouchMode }?.let { it.viewRootImpl?.touchModeChanged(false); run(30) }
            val now = SystemClock.uptimeMillis()
            val target: (KeyEvent) -> Boolean = windowRoots().lastOrNull()?.let { it::dispatchKeyEvent } ?: activity::dispatchKeyEvent
            // a remote's key: from a D-pad input device (Compose text fields move focus only for such keys)
            fun key(action: Int, time: Long) = KeyEvent(now, time, action, code, 0, 0, REMOTE_ID, 0, 0, InputDevice.SOURCE_DPAD)
                .also { Shadows.shadowOf(it).setDevice(remote) }
            val handled = target(key(KeyEvent.ACTION_DOWN, now))
            // as a device's ViewRootImpl does: an unhandled D-pad key with nothing focused focuses the window's default view
            if (!handled && code in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_RIGHT)
                windowRoots().lastOrNull()?.takeIf { it.findFocus() == null }?.restoreDefaultFocus()
            run(30)
            target(key(KeyEvent.ACTION_UP, SystemClock.uptimeMillis()))
        }

        /** Lets the app run for [ms]: the paused main looper is advanced in small steps while background work goes on,
         *  and Compose's pending measure and layout is done each step (a device does it when the window draws, which
         *  Robolectric's windows never do: lazy lists would keep their old items). */
        fun run(ms: Long) {
            val end = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
                windowRoots().forEach(::layoutCompose)
                Thread.sleep(10)
            }
        }

        private fun layoutCompose(v: View) {
            if (v is ViewRootForTest && v.hasPendingMeasureOrLayout) v.measureAndLayoutForTest()
            if (v is ViewGroup) for (i in 0 until v.childCount) layoutCompose(v.getChildAt(i))
        }

        /** Draws the windows' root views into a bitmap, dialogs centred over the activity (Compose's
         *  captureToImage hangs under Robolectric). */
        fun screenshot(activity: Activity, file: File) {
            val root = activity.window.decorView.rootView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            root.draw(canvas)
            windowRoots().filter { it !== root }.forEach { w ->
                canvas.save()
                canvas.translate((root.width - w.width) / 2f, (root.height - w.height) / 2f)
                w.draw(canvas)
                canvas.restore()
            }
            file.absoluteFile.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: $file")
        }
    }
}
