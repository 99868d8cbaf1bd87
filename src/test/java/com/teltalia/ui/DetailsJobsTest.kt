package com.teltalia.ui

import android.view.KeyEvent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import com.teltalia.KbeApp
import com.teltalia.data.DemoCatalogue
import com.teltalia.domain.MediaKind
import com.teltalia.domain.stableId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J11: the details of a film and of a series, opened by a tap on the home screen. */
@RunWith(RobolectricTestRunner::class)
class DetailsJobsTest {
    @get:Rule val app = AppRule()

    private fun open(rail: String, title: String) = app.compose.run {
        onNodeWithTag("home-list").performScrollToKey(rail)
        app.click(title)
        app.waitUntil(30) { onAllNodesWithTag("details-list").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("details-list")
    }

    @Test fun filmAndSeriesDetails() {
        app.home()
        val vm = app.vm
        val kbe = app.compose.activity.application as KbeApp
        // What the player holds, as the activity reports it to a phone remote.
        fun status() = kbe.remoteReceiver.handler!!("status", null, vm.workspace.files.id)
        val film = vm.state.value.media.first { it.title == "Horizons" }
        val details = open("movies", "Horizons")
        details.performScrollToKey("full-synopsis"); app.click("Voir le synopsis complet"); app.await("Fermer"); app.click("Fermer")

        details.performScrollToKey("details-actions")
        app.clickTag("details-favorite"); app.await("★ Favori")
        app.clickTag("details-watchlist"); app.await("✓ À regarder")
        assertTrue(vm.state.value.states[film.id]!!.favorite && film.id in vm.state.value.watchlistIds)

        // A film left at 20 s resumes there; "Recommencer" is offered too.
        runBlocking { vm.progress(film, 20_000, 60_000).join() }
        app.clickTag("details-watchlist"); app.await("+ À regarder"); app.await("▶ Reprendre")
        assertTrue(app.shows("Recommencer"))
        app.clickTag("details-play")
        app.waitUntil(30) { status()["title"] == "Horizons" && status()["canFullscreen"] == true }
        assertTrue("${status()}", status()["positionMs"] as Long in 20_000L..25_000L)
        app.compose.waitForIdle() // the player (and its back handler) is on screen
        app.compose.runOnUiThread { app.compose.activity.onBackPressedDispatcher.onBackPressed() }
        app.await("Marquer vu")
        app.clickTag("details-watched"); app.await("Marquer non vu")
        assertTrue(vm.state.value.states[film.id]!!.watched)

        // Actor search: the cast chip opens the search on that name.
        details.performScrollToNode(hasText("Collectif fictif KBE ›")); app.click("Collectif fictif KBE ›")
        app.waitUntil(30) { vm.state.value.query == "Collectif fictif KBE" && vm.state.value.media.count { it.kind == MediaKind.MOVIE } == 5 }

        // A series: its season, its episodes, the watched count and the next episode to play.
        app.clickTag("nav-home"); app.home()
        val series = open("series", "Carnets d’Atlas")
        app.await("Série non commencée"); series.performScrollToNode(hasText("S01")); assertTrue(app.shows("S01"))
        val episodes = (1..3).map { stableId(DemoCatalogue.SOURCE, "episode:$it") }
        episodes.forEachIndexed { i, id -> series.performScrollToKey(id); assertTrue(app.shows("É${i + 1} · Chapitre ${i + 1} · Les lumières")) }
        app.compose.onNode(hasText("Marquer vu") and hasAnyAncestor(hasTestTag("episode-${episodes[0]}"))).performSemanticsAction(SemanticsActions.OnClick)
        series.performScrollToKey("series-progress"); app.await("Série en cours · 1 / 3 épisodes vus")
        series.performScrollToKey("details-actions"); app.clickTag("details-play")
        app.waitUntil(30) { status()["title"] == "Chapitre 2 · Les lumières" }
    }

    /** On a TV, an episode marked seen after D-pad moves changes the title to play; the list stays where the user is. */
    @Test @Config(qualifiers = "w960dp-h540dp-television")
    fun tvListKeepsItsPlaceAfterMarkingAnEpisode() {
        app.home()
        val series = open("series", "Carnets d’Atlas")
        app.await("▶ Lecture")
        val view = com.teltalia.live.Screen.composeView(app.compose.activity)
        app.compose.runOnUiThread { view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)); view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN)) }
        val episode = stableId(DemoCatalogue.SOURCE, "episode:1")
        series.performScrollToKey(episode)
        app.compose.onNode(hasText("Marquer vu") and hasAnyAncestor(hasTestTag("episode-$episode"))).performSemanticsAction(SemanticsActions.OnClick)
        app.waitUntil { app.vm.state.value.states[episode]?.watched == true }
        app.settle()
        app.compose.onNodeWithTag("episode-$episode").assertIsDisplayed()
    }
}
