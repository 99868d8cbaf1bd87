package com.teltalia.live

import com.teltalia.AppHarness
import android.view.KeyEvent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class LiveJobsTest {
    /** J12: selections (French plan, groups, favourites, all), a channel plays, zap up / down and by number. */
    @Test
    fun liveChannelsPlayAndZap() = TvFixture().use { tv ->
        val (activity, vm) = tv.launch(guide = false)
        Screen.tap("Live TV")
        // The French plan numbers its channels; the group channel without a plan entry stays out.
        assertTrue(Screen.shows("6 · M6"))
        assertTrue(Screen.texts().containsAll(listOf("1 · TF1", "2 · France 2")) && "Docu Plus" !in Screen.texts().joinToString())
        Screen.tap("Docs")
        assertTrue(Screen.shows("1 · Docu Plus"))
        assertTrue(Screen.texts().none { "TF1" in it })
        vm.favorite(vm.state.value.liveChannels.first())
        Screen.tap("Favoris")
        assertTrue(Screen.shows("Favoris · 1 chaînes"))
        Screen.tap("Toutes les chaînes")
        assertTrue(Screen.shows("4 · TF1"))
        Screen.tap("Chaînes françaises")
        Screen.tap("1 · TF1")
        // The full-screen player shows the channel; zapping follows the numbered selection.
        assertTrue(Screen.shows("Suivant") && Screen.shows("TF1"))
        Screen.tap("Suivant")
        assertTrue(Screen.shows("France 2"))
        Screen.tap("Précédent")
        assertTrue(AppHarness.waitUntil { "France 2" !in Screen.texts() && "TF1" in Screen.texts() })
        activity.remoteChannel!!("number", "6")
        assertTrue(Screen.shows("M6"))
        assertTrue(AppHarness.waitUntil { listOf("/tf1.ts", "/f2.ts", "/m6.ts").all { p -> tv.host.requests.any { p in it } } })
    }

    /** J35: on a TV, digit, channel and volume keys act on live playback, and the on-screen remote tunes by number. */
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
        // A first D-pad press puts the focus in the player, as on a TV.
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_6)
        assertTrue(Screen.shows("Chaîne 6 · OK pour valider"))
        assertTrue(Screen.shows("M6"))
        key(KeyEvent.KEYCODE_CHANNEL_DOWN)
        assertTrue(Screen.shows("France 2"))
        key(KeyEvent.KEYCODE_VOLUME_UP)
        assertTrue(Screen.shows("Volume ", part = true))
        Screen.tap("Télécommande")
        Screen.tap("Chaîne chiffre 1")
        assertTrue(AppHarness.waitUntil { "France 2" !in Screen.texts() && "TF1" in Screen.texts() })
    }
}
