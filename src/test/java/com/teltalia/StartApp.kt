/*
 * Launches the app under Robolectric with native graphics, waits up to 60 s for "Accueil", prints
 * every non-blank text on that screen and writes a PNG of the decor view. The companion's class
 * setup starts a cloud server that serves the app and an empty TVmaze server, keeps both for the
 * class teardown to close, and sets kbe.tvmaze.url to the TVmaze server's base before the test
 * launches the app.
 */
package com.teltalia

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.CloudServer
import stubs.StubServer
import stubs.TvmazeServer
import java.io.File

/**
 * The start command (README): KbeApp from the manifest and MainActivity under Robolectric, with the stand-ins up on
 * 127.0.0.1; prints what the first screen shows once startup is done and saves a screenshot. Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        private val servers = mutableListOf<StubServer>()

        @BeforeClass @JvmStatic
        fun standIns() {
            val cloud = (CloudServer().start() as CloudServer).serveTheApp()
            val tvmaze = TvmazeServer(emptyList()).start()
            servers += listOf(cloud, tvmaze)
            System.setProperty("kbe.tvmaze.url", tvmaze.base + "/")
        }

        @AfterClass @JvmStatic
        fun stop() = servers.forEach(StubServer::close)
    }

    @Test
    fun start() {
        val activity = AppHarness.launch().get()
        // The result is ignored: if 60 s pass, whatever the screen shows at that point is printed
        // anyway.
        AppHarness.waitUntil(60) { AppHarness.screenTexts(activity).contains("Accueil") }
        println("=== First screen ===")
        AppHarness.screenTexts(activity).filter { it.isNotBlank() }.forEach { println(it) }
        val view = activity.window.decorView
        // The system property start.screenshot overrides the default output path.
        val file = File(System.getProperty("start.screenshot", "target/start-screen.png")).absoluteFile
        // runCatching keeps a failed bitmap, draw or write from failing the run; the outcome is
        // only printed.
        runCatching {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.onSuccess { println("Screenshot: $file") }.onFailure { println("No screenshot in this graphics mode: $it") }
    }
}
