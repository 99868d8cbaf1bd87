/*
 * Tests the rules behind the home rails and the search entries. These cover choosing the featured
 * title, grouping suggestions and favourites by kind, and picking light mode from device figures.
 * They also cover when catalogue filters count as active, the resume-end threshold, and which
 * remote screen a search opens on.
 */
package com.teltalia.domain

import com.teltalia.data.DevicePerformance
import com.teltalia.remote.remoteSearchDestination
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules behind the home rails (J8) and the search entries (J10). */
class HomeRulesTest {
    private fun media(id: String, kind: MediaKind = MediaKind.MOVIE, added: Long = 0, poster: String = "p") =
        Media(id, "s", id, kind, id, poster = poster, added = added)

    @Test fun featuredIsARecentIllustratedFilmOrSeriesOtherThanTheLastOne() {
        val old = media("old", added = 1)
        // m2 to m31 get added values 2 to 31; only m31 has an empty poster.
        val recent = (2L..31L).map { media("m$it", added = it, poster = if (it == 31L) "" else "p") }
        // Across 501 seeded draws, m30 (the previous feature), posterless m31, the oldest title
        // and the live item are never picked, leaving exactly m2 to m29.
        val picks = (0..500).map { chooseHomeFeature(recent + old + media("live", MediaKind.LIVE, 99), "m30", Random(it))!!.id }.toSet()
        assertEquals((2..29).map { "m$it" }.toSet(), picks)
        // When m31 is the only candidate, it is returned despite having no poster and being the
        // previous feature.
        assertEquals("m31", chooseHomeFeature(listOf(media("m31", poster = "")), "m31")!!.id)
        // An episode alone yields no feature.
        assertNull(chooseHomeFeature(listOf(media("e", MediaKind.EPISODE))))
    }

    @Test fun suggestionAndFavouriteRailsGroupByKind() {
        val films = (1..5).map { media("f$it") }
        val series = media("s", MediaKind.SERIES)
        val rows = (films + films[0] + series).map { Suggestion(it, "") }
        // The duplicate f1 appears once, and the movie rail stops at three.
        assertEquals(mapOf(MediaKind.MOVIE to listOf("f1", "f2", "f3"), MediaKind.SERIES to listOf("s")),
            suggestionSections(rows).mapValues { (_, v) -> v.map { it.media.id } })
        val episode = media("e", MediaKind.EPISODE)
        val states = listOf("f2", "e", "s").associateWith { PlaybackState("p", it, favorite = true) }
        // A favourite episode is filed under SERIES beside the series itself.
        assertEquals(mapOf(MediaKind.MOVIE to listOf("f2"), MediaKind.SERIES to listOf("e", "s")),
            favoriteSections(films + episode + series, states).mapValues { (_, v) -> v.map { it.id } })
    }

    @Test fun lightModeOnLowMemoryOrOldTelevisionsOnly() {
        val gib = 1024L * 1024 * 1024
        // A 0 in the fourth argument does not give light mode, while 1 GiB there does below; each
        // light case changes one argument from the (30, 256, false, 4 GiB, false) baseline.
        assertFalse(DevicePerformance.automatic(30, 256, false, 0, false).light)
        assertFalse(DevicePerformance.automatic(23, 256, false, 4 * gib, false).light)
        assertTrue(DevicePerformance.automatic(30, 256, true, 4 * gib, false).light)
        assertTrue(DevicePerformance.automatic(30, 192, false, 4 * gib, false).light)
        assertTrue(DevicePerformance.automatic(30, 256, false, gib, false).light)
        assertTrue(DevicePerformance.automatic(23, 256, false, 4 * gib, true).light)
    }

    @Test fun filtersAndSearchDestinations() {
        assertFalse(CatalogueFilters(watchlist = true).active)
        assertTrue(CatalogueFilters(sort = "title").active)
        // 57 000 of 60 000 ms (95%) counts as the end, 56 000 does not, and a zero duration never
        // does.
        assertTrue(reachedResumeEnd(57_000, 60_000)); assertFalse(reachedResumeEnd(56_000, 60_000)); assertFalse(reachedResumeEnd(5, 0))
        // Movies and series keep their own search; home and live go to the general search.
        assertEquals(listOf("movies", "series", "search", "search"), listOf("movies", "series", "home", "live").map(::remoteSearchDestination))
    }
}
