/*
 * Walks the guest demo home screen through AppRule in a single test: the films and series rails,
 * making the featured title a favourite, a half-watched film under "À reprendre" with its removal,
 * and the customisation dialog. The steps run in order, and each one relies on the view model
 * state the previous steps left. Checks read the screen text through AppRule and read settings and
 * lists from the view model.
 */
package com.teltalia.ui

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import com.teltalia.KbeApp
import com.teltalia.MainActivity
import com.teltalia.domain.MediaKind
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J8: the home screen of the guest demo catalogue. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    @get:Rule val app = AppRule()

    /**
     * Scrolls the lazy home list by item key, not by text, so the rail is composed before its text
     * is checked.
     */
    private fun scrollTo(key: String) = app.compose.onNodeWithTag("home-list").performScrollToKey(key)
    /**
     * Scrolls the dialog's own scrollable list to the rail's key, then looks for the text only
     * inside that rail's tagged node, so "Masquer" or "↑" of another rail is never matched.
     */
    private fun inRail(rail: String, text: String): SemanticsNodeInteraction {
        app.compose.onNode(hasScrollToIndexAction() and hasAnyAncestor(isDialog())).performScrollToKey(rail)
        return app.compose.onNode(hasText(text) and hasAnyAncestor(hasTestTag("home-rail-$rail")))
    }

    @Test fun railsContinueWatchingFavouritesCustomisationAndPerformanceMode() {
        app.home()
        val vm = app.vm
        scrollTo("movies"); assertTrue(app.shows("Films · votre collection") && app.shows("Atlas des lumières"))
        scrollTo("series"); assertTrue(app.shows("Séries à explorer") && app.shows("Carnets d’Atlas"))

        // Featured ☆ marks the featured title favourite; the favourites rail then holds it.
        scrollTo("featured")
        // home() has already waited for featured to be set.
        val featured = vm.state.value.featured!!
        app.click("☆"); app.await("★")
        // The favourites rail key carries the kind name of the featured title.
        scrollTo("favorites-${featured.kind.name}"); assertTrue(app.shows("Favoris"))

        // A film left half-way comes back under "À reprendre", with suggestions from what was watched.
        val film = vm.state.value.media.first { it.kind == MediaKind.MOVIE && it.id != featured.id }
        // 20 s of 60 s leaves the film part-watched; join waits until the progress is stored.
        runBlocking { vm.progress(film, 20_000, 60_000).join() }
        app.clickTag("nav-home")
        app.waitUntil(30) { vm.state.value.continuing.any { it.display.id == film.id } }
        scrollTo("continue-movies"); app.await("À reprendre · Films")
        app.waitUntil(30) { vm.state.value.suggestions.isNotEmpty() }
        scrollTo("suggestions-MOVIE"); assertTrue(app.shows("Suggestions pour vous"))
        scrollTo("continue-movies")
        app.clickTag("continue-remove-${film.id}")
        // awaitGone waits for the rail to disappear; the later settle checks that it does not
        // return after going home again.
        app.awaitGone("À reprendre · Films")
        app.clickTag("nav-home")
        app.settle()
        assertFalse(app.shows("À reprendre · Films"))

        // Customise: hide the films rail, move the series rail up, then the light performance mode.
        scrollTo("home-customize"); app.clickTag("home-customize")
        inRail("movies", "Masquer").performSemanticsAction(SemanticsActions.OnClick)
        inRail("series", "↑").performSemanticsAction(SemanticsActions.OnClick)
        app.compose.onNode(hasScrollToIndexAction() and hasAnyAncestor(isDialog())).performScrollToNode(hasText("Léger"))
        app.click("Léger"); app.click("Appliquer et rouvrir l’application")
        val kbe = app.compose.activity.application as KbeApp
        assertEquals("light", kbe.performance.mode)
        assertTrue(kbe.performance.current.light)
        // Applying the performance mode starts a new MainActivity, which this reads without
        // starting it.
        val restart = shadowOf(app.compose.activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        // CLEAR_TASK replaces the current task rather than stacking a second activity.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        app.click("Enregistrer")
        // Exact equality: only the films rail is hidden.
        app.waitUntil(30) { vm.state.value.settings.homeHidden == "movies" }
        // homeOrder is a comma-separated list of rail keys.
        val order = vm.state.value.settings.homeOrder.split(',')
        assertTrue(order.indexOf("series") < order.indexOf("movies"))
        app.settle(); assertFalse(app.shows("Films · votre collection"))
    }
}
