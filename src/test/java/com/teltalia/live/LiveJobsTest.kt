package com.teltalia.live

import com.teltalia.AppHarness
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveJobsTest {
    @Test
    fun explore() {
        val activity = AppHarness.launch().get()
        Screen.shows("Accueil")
        Screen.tap("Live TV")
        AppHarness.waitUntil(5) { false }
        println("LIVE: " + Screen.texts())
        Screen.tap("Tout", part = true)
        AppHarness.waitUntil(5) { false }
        println("ALL: " + Screen.texts())
        Screen.tap("Guide TV")
        AppHarness.waitUntil(5) { false }
        println("GUIDE: " + Screen.texts())
    }
}
