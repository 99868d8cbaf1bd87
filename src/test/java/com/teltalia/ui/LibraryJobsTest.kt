/*
 * Checks the films and series library of the guest demo: text search, the watch-state, favourite
 * and category filters, A → Z sort, then paging over a 130-film playlist served by FileHost.
 * Titles are read from the view model's media list in display order, so each check compares an
 * exact ordered list after waiting for it. A filter chip shows its current choice, so each call to
 * choose names the label left by the call before it.
 */
package com.teltalia.ui

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import com.teltalia.data.Repository
import com.teltalia.domain.MediaKind
import com.teltalia.domain.SourceConfig
import com.teltalia.domain.SourceKind
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.FileHost

/** J9: the films / series library: search, filters, sort and paging. */
@RunWith(RobolectricTestRunner::class)
class LibraryJobsTest {
    @get:Rule val app = AppRule()

    /**
     * The order follows the view model's media list, which is the order the grid shows.
     */
    private fun titles() = app.vm.state.value.media.map { it.title }
    /**
     * Opens a filter by its current label, picks an option, then waits for composition to settle.
     */
    private fun choose(filter: String, option: String) { app.click(filter); app.click(option); app.compose.waitForIdle() }
    /**
     * Waits for an exact, ordered match, not just membership.
     */
    private fun awaitTitles(vararg expected: String) = app.waitUntil(30) { titles() == expected.toList() }

    @Test fun searchFiltersSortAndPaging() {
        app.home()
        val vm = app.vm
        app.clickTag("nav-movies"); app.await("5 résultats")
        assertEquals(listOf("Horizons", "Orbite silencieuse", "Atlas des lumières", "Matière", "Nocturne"), titles())

        app.clickTag("library-search-toggle")
        app.compose.onNodeWithTag("library-query").performTextInput("orbite")
        // The lowercase query "orbite" still finds "Orbite silencieuse".
        app.await("1 résultats"); assertEquals(listOf("Orbite silencieuse"), titles())
        app.clickTag("library-search-submit"); app.clickTag("library-query-clear"); app.await("5 résultats")

        // Watch state, favourite, category and sort filters, then reset.
        val (nocturne, matiere) = listOf("Nocturne", "Matière").map { t -> vm.state.value.media.first { it.title == t } }
        // Nocturne at 20 s of 60 s is part-watched, and Matière is marked watched and then
        // favourite, giving each filter a distinct result.
        runBlocking { vm.progress(nocturne, 20_000, 60_000).join() }; vm.watched(matiere)
        vm.favorite(matiere)
        app.clickTag("library-filters-toggle")
        choose("Visionnage : Tous", "Partiellement vus"); awaitTitles("Nocturne")
        choose("Visionnage : Partiellement vus", "Vus"); awaitTitles("Matière")
        // "Non vus" leaves out both the part-watched film and the watched one.
        choose("Visionnage : Vus", "Non vus"); awaitTitles("Horizons", "Orbite silencieuse", "Atlas des lumières")
        app.click("Tout réinitialiser"); app.await("5 résultats")
        app.clickTag("library-filters-toggle"); app.click("★ Favoris"); awaitTitles("Matière")
        app.click("Tout réinitialiser"); app.await("5 résultats")
        app.clickTag("library-filters-toggle"); app.click("Explorations"); awaitTitles("Horizons", "Atlas des lumières", "Nocturne")
        app.click("Tout réinitialiser"); app.await("5 résultats")
        app.clickTag("library-filters-toggle"); app.click("A → Z")
        awaitTitles("Atlas des lumières", "Horizons", "Matière", "Nocturne", "Orbite silencieuse")

        app.clickTag("nav-series"); app.await("1 résultats")
        assertEquals(listOf("Carnets d’Atlas"), titles())

        // Paging: a 130-film playlist, loaded 60 at a time as the grid nears its end.
        val playlist = "#EXTM3U\n" + (1..130).joinToString("") { "#EXTINF:5400 group-title=\"Films\",Film ${"%03d".format(it)}\nhttp://127.0.0.1:1/f$it.mp4\n" }
        // The host is closed once the source has synced, since the playlist has been read by then.
        FileHost(mapOf("/films.m3u" to playlist.toByteArray())).start().use { host ->
            vm.saveSource(Repository.newSource("Grande liste", SourceKind.M3U, SourceConfig(url = host.base + "/films.m3u")))
            // syncedAt above 0 on an M3U source means the playlist was loaded.
            app.waitUntil(60) { vm.state.value.sources.any { it.kind == SourceKind.M3U && it.syncedAt > 0 } }
        }
        app.clickTag("nav-movies"); app.await("130 résultats")
        // Fewer than 130 loaded items means the grid is paged.
        assertTrue(vm.state.value.media.size < 130)
        while (vm.state.value.media.size < 130) {
            val before = vm.state.value.media.size
            // Scrolling to the last loaded index brings the grid near its end, which triggers the
            // next page.
            app.compose.onNodeWithTag("library-grid").performScrollToIndex(before - 1)
            app.waitUntil(30) { vm.state.value.media.size > before }
        }
        // Every loaded item is a film from the playlist source; none comes from the demo source
        // "kbe-demo-v1".
        assertTrue(vm.state.value.media.all { it.kind == MediaKind.MOVIE && it.sourceId != "kbe-demo-v1" })
        // 130 distinct ids: the pages overlap nowhere.
        assertEquals(130, vm.state.value.media.map { it.id }.toSet().size)
    }
}
