/*
 * Exercises CatalogDb.catalogue paging, filters, sorting and facets over one seeded library, plus
 * the schema upgrade from version 7. Each test builds the database on its own file, seeds it in
 * init (one profile, six items of one M3U source, two playback states) and closes it in @After.
 * The ids helper asks for the first ten films with empty text arguments and returns their ids with
 * the reported total.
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
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreStub

/** Library pages: film versions, filters, sorting, access and facets. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CatalogueQueryTest {
    /**
     * The keystore stub is installed before Vault is created, the same order AppHarness uses.
     */
    private val db = run {
        AndroidKeyStoreStub.install()
        CatalogDb(RuntimeEnvironment.getApplication(), Vault(RuntimeEnvironment.getApplication()), "catalogue-test.db")
    }
    private val profile = Profile("p", "P")
    /**
     * Every film belongs to source s and uses its id as remote id; the genre defaults to Drame, so
     * only b differs.
     */
    private fun film(id: String, title: String, year: String, rating: String, added: Long, genre: String = "Drame", imdb: String? = null, adult: Boolean = false) =
        Media(id, "s", id, MediaKind.MOVIE, title, year = year, rating = rating, added = added, genres = listOf(genre), imdbId = imdb, adult = adult)

    init {
        db.putProfile(profile)
        // a and a-hd share an IMDb id and count as one film; x is adult; l is a live channel that
        // film pages leave out.
        db.replaceCatalog(Source("s", "Ma source", SourceKind.M3U), listOf(
            film("a", "Alpha", "2010", "7.5", 5, imdb = "tt0000001"), film("a-hd", "Alpha HD", "2010", "7.5", 6, imdb = "tt0000001"),
            film("b", "Beta", "1999", "9", 3, genre = "Comédie"), film("c", "Gamma", "2021", "6", 4),
            film("x", "Nuit", "2000", "8", 9, adult = true), Media("l", "s", "l", MediaKind.LIVE, "Chaîne"),
        ))
        // b is part watched (10 of 100 s) and c is a watched favourite; a, a-hd and x have no
        // state.
        db.putState(PlaybackState("p", "b", positionMs = 10_000, durationMs = 100_000, updatedAt = 1))
        db.putState(PlaybackState("p", "c", favorite = true, watched = true, updatedAt = 2))
    }

    @After fun close() = db.close()

    private fun ids(filters: CatalogueFilters = CatalogueFilters(), unlocked: Boolean = false) =
        db.catalogue.page(MediaKind.MOVIE, "", "", filters, profile, unlocked, 10).let { it.items.map(Media::id) to it.total }

    @Test fun versionsOfOneFilmShowOnceAndLockedAdultTitlesStayOut() {
        // The expected order matches newest added first: a-hd (6) stands for a (5), then c (4) and
        // b (3); x (9) leads only when unlocked.
        assertEquals(listOf("a-hd", "c", "b") to 3, ids())
        assertEquals(listOf("x", "a-hd", "c", "b") to 4, ids(unlocked = true))
        // Page size 1 at offset 1 gives the second visible film, c.
        assertEquals(listOf("c"), db.catalogue.page(MediaKind.MOVIE, "", "", CatalogueFilters(), profile, false, 1, offset = 1).items.map(Media::id))
    }

    /** An installed version 7 database gets each row's adult flag on upgrade, so a locked profile still counts the episodes. */
    @Test fun upgradeFromVersionSevenFillsTheAdultFlag() {
        val series = Media("sr", "s", "sr", MediaKind.SERIES, "Série")
        db.putMedia(listOf(series) + (1..2).map { Media("e$it", "s", "e$it", MediaKind.EPISODE, "Épisode $it", parentId = "sr") })
        // Marking every row adult=-1 and setting version 7 makes the next open run the upgrade.
        db.writableDatabase.run { execSQL("UPDATE media SET adult=-1"); version = 7 }
        db.close()
        // Reopening the same file upgrades it; backfillIndexBatch is then called until it returns
        // 0.
        CatalogDb(RuntimeEnvironment.getApplication(), Vault(RuntimeEnvironment.getApplication()), "catalogue-test.db").use { upgraded ->
            while (upgraded.backfillIndexBatch() > 0) Unit
            assertEquals(2, upgraded.seriesSummary(series, profile, unlocked = false).total)
        }
    }

    @Test fun filtersFollowWatchStateFavouritesYearsGenreAndRating() {
        assertEquals(listOf("b"), ids(CatalogueFilters(watchState = "partial")).first)
        assertEquals(listOf("c"), ids(CatalogueFilters(watchState = "watched")).first)
        // unseen leaves only a-hd, since b has a position and c is watched.
        assertEquals(listOf("a-hd"), ids(CatalogueFilters(watchState = "unseen")).first)
        assertEquals(listOf("c"), ids(CatalogueFilters(favorite = true)).first)
        // yearTo 2015 drops c (2021) and keeps a-hd (2010) and b (1999).
        assertEquals(listOf("a-hd", "b"), ids(CatalogueFilters(yearTo = 2015)).first)
        // Lower case, unaccented comedie still matches Comédie.
        assertEquals(listOf("b"), ids(CatalogueFilters(genre = "comedie")).first)
        // minRating 7 keeps a (7.5) and b (9); under the rating sort the film is shown as a, not
        // a-hd.
        assertEquals(listOf("b", "a"), ids(CatalogueFilters(minRating = 7.0, sort = "rating")).first)
        // The title sort also shows a rather than a-hd, so which version stands for the film
        // depends on the sort.
        assertEquals(listOf("a", "b", "c"), ids(CatalogueFilters(sort = "title")).first)
    }

    @Test fun facetsOfferWhatTheVisibleCatalogueHolds() {
        val facets = db.catalogue.facets(MediaKind.MOVIE, profile, unlocked = false)
        // Years run newest first and leave out the locked adult film's 2000.
        assertEquals(listOf(2021, 2010, 1999), facets.years)
        // Ratings run highest first and are whole numbers: 7.5 shows as 7.0, and x's 8 is absent.
        assertEquals(listOf(9.0, 7.0, 6.0), facets.ratings)
        assertEquals(listOf("Comédie", "Drame"), facets.genres.map { it.label })
        assertEquals(listOf("s" to "Ma source"), facets.sources.map { it.value to it.label })
    }
}
