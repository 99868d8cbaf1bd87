package com.teltalia.live

import com.teltalia.AppHarness
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class LiveJobsTest {
    /** J12: selections (French plan in number order, groups, all), a channel plays, zap up / down and by number. */
    @Test
    fun liveChannelsPlayAndZap() = TvFixture().use { tv ->
        val (activity, _) = tv.launch(guide = false)
        Screen.tap("Live TV")
        // The French plan numbers and orders its channels; the group channel without a plan entry stays out.
        assertTrue(Screen.shows("6 · M6"))
        assertEquals(listOf("1 · TF1", "2 · France 2", "6 · M6", "9 · W9", "10 · TMC"), Screen.texts().filter { it.firstOrNull()?.isDigit() == true })
        assertTrue("Docu Plus" !in Screen.texts().joinToString())
        Screen.tap("Docs")
        assertTrue(Screen.shows("1 · Docu Plus"))
        assertTrue(Screen.texts().none { "TF1" in it })
        Screen.tap("Toutes les chaînes")
        assertTrue(Screen.shows("4 · TF1"))
        Screen.tap("Chaînes françaises")
        Screen.tap("9 · W9")
        // The full-screen player shows the channel; zapping follows the numbered selection.
        assertTrue(Screen.shows("Suivant") && Screen.shows("W9"))
        Screen.tap("Suivant")
        assertTrue(Screen.shows("TMC"))
        Screen.tap("Précédent")
        assertTrue(AppHarness.waitUntil { "TMC" !in Screen.texts() && "W9" in Screen.texts() })
        activity.remoteChannel!!("number", "6")
        assertTrue(Screen.shows("M6"))
        assertTrue(AppHarness.waitUntil { listOf("/w9.ts", "/tmc.ts", "/m6.ts").all { p -> tv.host.requests.any { p in it } } })
    }

    /** J35: on a TV, digit, channel and volume keys act on live playback, also after D-pad presses and OK; the on-screen remote tunes by number and makes the playing channel a favourite. */
    @Test
    @Config(qualifiers = "w960dp-h1600dp-television")
    fun tvRemoteKeysAndPanel() = TvFixture().use { tv ->
        val (activity, _) = tv.launch(guide = false)
        Screen.tap("Live TV")
        Screen.tap("1 · TF1")
        assertTrue(Screen.shows("Suivant"))
        val view = Screen.composeView(activity).apply { requestFocus() }
        fun key(code: Int) {
            view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        // A first D-pad press puts the focus in the player, as on a TV; the next ones and OK leave it there.
        repeat(4) { key(KeyEvent.KEYCODE_DPAD_DOWN) }
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        key(KeyEvent.KEYCODE_6)
        assertTrue(Screen.shows("Chaîne 6 · OK pour valider"))
        assertTrue(Screen.shows("M6"))
        key(KeyEvent.KEYCODE_CHANNEL_DOWN)
        assertTrue(Screen.shows("France 2"))
        key(KeyEvent.KEYCODE_VOLUME_UP)
        assertTrue(Screen.shows("Volume ", part = true))
        assertTrue("Guide TV" in Screen.texts())
        Screen.tap("Télécommande")
        Screen.tap("Chaîne chiffre 1")
        assertTrue(AppHarness.waitUntil { "France 2" !in Screen.texts() && "TF1" in Screen.texts() })
        // The panel makes the playing channel a favourite, listed under "Favoris", and takes it out again.
        Screen.tap("Télécommande")
        Screen.tap("Ajouter aux favoris")
        Screen.tap("Favoris")
        assertTrue(Screen.shows("1 · TF1"))
        Screen.tap("Retirer des favoris")
        assertTrue(Screen.shows("Ajouter aux favoris"))
        Screen.tap("Toutes les chaînes")
        Screen.tap("Favoris")
        assertTrue(Screen.shows("Favoris · 0 chaînes"))
    }
}
