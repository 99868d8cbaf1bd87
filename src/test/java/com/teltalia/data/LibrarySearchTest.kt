/*
 * Checks the catalogue database with real calls under Robolectric. The initializer stores one
 * profile and a single M3U source holding two films, a series with two episodes and a live
 * channel. The searches go through the catalogue paging call. The resume checks write playback
 * states and read the resume list back. JUnit builds a new instance for each test, so the init
 * block runs again, and the After hook closes the database.
 */
package com.teltalia.data

import android.app.Application
import com.teltalia.domain.CatalogueFilters
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.PlaybackState
import com.teltalia.domain.Profile
import com.teltalia.domain.Source
import com.teltalia.domain.SourceKind
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStub

/** Search and the resume list under the library, search and home (J8-J10). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibrarySearchTest {
    /**
     * The keystore stub is installed before the Vault is built, because the database is opened
     * with a Vault over the application context and a fixed file name.
     */
    private val db = run {
        AndroidKeyStoreStub.install()
        CatalogDb(RuntimeEnvironment.getApplication(), Vault(RuntimeEnvironment.getApplication()), "library-search-test.db")
    }
    private val profile = Profile("p", "P")
    private val series = Media("s", "src", "s", MediaKind.SERIES, "Carnets d’Atlas", category = "Séries")
    private val episodes = (1..2).map { Media("e$it", "src", "e$it", MediaKind.EPISODE, "Chapitre $it", parentId = "s", season = 1, episode = it, category = "Séries") }
    private val films = listOf(
        Media("m", "src", "m", MediaKind.MOVIE, "Matière", category = "Créations", cast = listOf("Élodie Roy"), added = 2),
        Media("n", "src", "n", MediaKind.MOVIE, "Nocturne", category = "Explorations", added = 1),
    )

    init {
        db.putProfile(profile)
        db.replaceCatalog(Source("src", "Src", SourceKind.M3U), films + series + episodes + Media("l", "src", "l", MediaKind.LIVE, "La nuit chaîne", category = "Ambiances"))
    }

    @After fun close() = db.close()

    /**
     * Calls the catalogue page with empty filters, the test profile, false and a page size of 10,
     * and keeps only ids so results compare as plain lists.
     */
    private fun search(query: String, kind: MediaKind? = null, category: String = "") =
        db.catalogue.page(kind, query, category, CatalogueFilters(), profile, false, 10).items.map(Media::id)

    @Test fun searchIgnoresCaseAndAccentsReadsTheCastAndKeepsEpisodesUnderTheirSeries() {
        assertEquals(listOf("m"), search("MATIERE"))
        assertEquals(listOf("m"), search("elodie"))
        assertEquals(listOf("n"), search("", MediaKind.MOVIE, "Explorations"))
        assertEquals(listOf("l"), search("nuit"))
        assertEquals(listOf("s"), search("", MediaKind.SERIES))
        // Episodes match "Chapitre" by title but are expected to stay out of search; they are
        // reached through their parent on the next line.
        assertEquals(emptyList<String>(), search("Chapitre"))
        assertEquals(listOf("e1", "e2"), db.items(MediaKind.EPISODE, parent = "s").map(Media::id).sorted())
    }

    @Test fun resumeListDropsRemovedAndNearlyFinishedTitlesUntilPlayedAgain() {
        db.putState(PlaybackState("p", "m", positionMs = 10_000, durationMs = 100_000, updatedAt = 1))
        // At 96 000 of 100 000 ms this film is 96% through, and the assertion below expects it to
        // be left out.
        db.putState(PlaybackState("p", "n", positionMs = 96_000, durationMs = 100_000, updatedAt = 2))
        db.putState(PlaybackState("p", "e1", positionMs = 5_000, durationMs = 100_000, updatedAt = 3))
        // Expected newest first by updatedAt: e1 (3) before m (1).
        assertEquals(listOf("e1", "m"), db.resumeMedia("p").map(Media::id))
        // Hiding the series, not the episode, is expected to remove e1.
        db.hideContinue("p", series); db.hideContinue("p", films[0])
        assertEquals(emptyList<String>(), db.resumeMedia("p").map(Media::id))
        // Hiding keeps the saved position.
        assertEquals(10_000L, db.state("p", "m")!!.positionMs)
        // A new state with continueHidden false brings the film back.
        db.putState(db.state("p", "m")!!.copy(positionMs = 20_000, updatedAt = 4, continueHidden = false))
        assertEquals(listOf("m"), db.resumeMedia("p").map(Media::id))
    }
}
