/*
 * Tests pure catalogue rules in the domain package. These cover profile access to adult titles and
 * hidden categories, and which sources count as active. They also cover saved home section order,
 * recommendation ranking from a watched seed, film identity keys, year and rating parsing, and the
 * 30-day window for upcoming releases.
 */
package com.teltalia.domain

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Profile access, source choice, home layout, recommendations and catalogue keys. */
class CatalogueRulesTest {
    /**
     * Builds a movie from source "s" with year "2010" and category "Autres" by default, so each
     * case sets only the fields it tests.
     */
    private fun movie(id: String, title: String = id, cast: List<String>? = null, directors: List<String>? = null,
                      genres: List<String>? = null, category: String = "Autres", rating: String = "", added: Long = 0) =
        Media(id, "s", id, MediaKind.MOVIE, title, category = category, rating = rating, added = added, year = "2010",
            cast = cast, directors = directors, genres = genres)

    @Test fun accessNeedsAdultUnlockedProfileAndVisibleCategory() {
        val adult = movie("x").copy(adult = true)
        val grown = Profile("p", "P")
        assertTrue(canAccess(adult, grown, unlocked = true))
        assertFalse(canAccess(adult, grown, unlocked = false))
        // A child profile is refused an adult title even when unlocked.
        assertFalse(canAccess(adult, grown.copy(child = true), unlocked = true))
        val episode = Media("e", "s", "e", MediaKind.EPISODE, "E", category = "Drame")
        // Hidden categories are written as KIND::category; an episode is checked under SERIES, so
        // "SERIES::Drame" hides it.
        assertFalse(canAccess(episode, grown, true, hidden = setOf("SERIES::Drame")))
        assertTrue(canAccess(episode.copy(kind = MediaKind.MOVIE), grown, true, hidden = setOf("SERIES::Drame")))
        // A bare category name hides the same title once it is a movie.
        assertFalse(canAccess(episode.copy(kind = MediaKind.MOVIE), grown, true, hidden = setOf("Drame")))
    }

    @Test fun demoSourcesOnlyStandInWhenNoRealSourceIsActive() {
        val demo = Source("d", "Démo", SourceKind.DEMO)
        val m3u = Source("m", "M3U", SourceKind.M3U)
        // With the M3U source active, the demo source and the inactive source both drop out.
        assertEquals(listOf(m3u), preferredActiveSources(listOf(demo, m3u, Source("x", "X", SourceKind.XTREAM, active = false))))
        assertEquals(listOf(demo), preferredActiveSources(listOf(demo, m3u.copy(active = false))))
    }

    @Test fun homeOrderKeepsSavedIdsFirstAndAppendsTheRest() {
        // Saved ids keep their saved order and the unknown "bogus" is dropped; the remaining
        // sections follow, starting with continue-movies, so the total equals HOME_SECTIONS.size.
        val order = homeOrder("movies,bogus,featured").map { it.id }
        assertEquals(listOf("movies", "featured", "continue-movies"), order.take(3))
        assertEquals(HOME_SECTIONS.size, order.size)
        assertEquals(setOf("series"), homeHidden("series,bogus"))
    }

    @Test fun recommendationsRankCastThenDirectorThenGenreThenCategory() {
        val seed = movie("seed", "Seed", listOf("Élodie Roy"), listOf("Réal"), listOf("Drame"), "Polars")
        val catalogue = listOf(
            seed, movie("seed-hd", "Seed HD"),
            movie("cat", category = "polars"), movie("genre", genres = listOf("drame")),
            movie("dir", directors = listOf("Réal")), movie("cast", cast = listOf("elodie roy")),
            movie("cast-4k", "cast 4K", cast = listOf("Elodie Roy")), movie("none", genres = listOf("Comédie")),
        )
        val states = mapOf("seed" to PlaybackState("p", "seed", watched = true))
        // The watched seed supplies the cast, director, genre and category to match; seed, seed-hd
        // and none are absent from the result.
        val ranked = Recommendations.rank(catalogue, states)
        // Matches ignore case and accents: "elodie roy" and "polars" match the seed's values.
        // cast-4k, titled as a 4K copy of cast, is expected to fold into it.
        assertEquals(listOf("cast", "dir", "genre", "cat"), ranked.map { it.media.id })
        assertEquals("Avec Élodie Roy", ranked[0].reason)
        // Without history: rating first, recency second.
        val cold = Recommendations.rank(listOf(movie("new", added = 1_900_000_000), movie("good", rating = "7"), movie("old", rating = "6")), emptyMap())
        assertEquals(listOf("good", "old", "new"), cold.map { it.media.id })
    }

    @Test fun filmVersionsShareAKeyAcrossQualityTagsAndTrustImdb() {
        val a = filmKeys(movie("a", "Film (2010) 1080p"))
        // A "(2010) 1080p" suffix and a "VF:" prefix are both expected to reduce to the same
        // fallback key.
        assertEquals(a.fallback, filmKeys(movie("b", "VF: Film 2010")).fallback)
        // An IMDb id takes priority and is lower-cased.
        assertEquals("imdb:tt0123456", filmIdentity(movie("c").copy(imdbId = "TT0123456")))
        // Without a year, the identity falls back to the media id.
        assertEquals("id:d", filmIdentity(movie("d").copy(year = "")))
        assertEquals(2021, catalogueYear("2021-03"))
        // "2021-03" gives 2021, but a five-digit run gives 0.
        assertEquals(0, catalogueYear("20215"))
        assertEquals(7.5, catalogueRating("7,5"), 0.0)
        // A comma decimal is accepted, and 11 is outside the range, giving -1.0.
        assertEquals(-1.0, catalogueRating("11"), 0.0)
    }

    @Test fun upcomingReleasesKeepTheNextThirtyDaysEarliestPerShow() {
        val today = LocalDate.of(2026, 3, 10)
        fun r(id: String, group: String, date: String) = ReleaseAnnouncement(id, group, MediaKind.SERIES, id, date)
        val items = listOf(r("past", "g1", "2026-03-09"), r("late", "g2", "2026-03-20"), r("soon", "g2", "2026-03-11"),
            r("edge", "g3", "2026-04-09"), r("far", "g4", "2026-04-10"))
        // Today is 10 March. "past" (the 9th) drops. Group g2 keeps "soon" (the 11th) over "late"
        // (the 20th). "edge" on 9 April, 30 days ahead, is kept, while "far" on 10 April, 31 days
        // ahead, is not.
        assertEquals(listOf("soon", "edge"), upcomingReleases(items, today).map { it.id })
    }
}
