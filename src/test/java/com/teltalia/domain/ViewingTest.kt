/*
 * Tests viewing rules. These cover the next episode across seasons and the moment to offer it, and
 * a series' progress and resume target. They also cover the single continue entry per series and
 * the countdown that launches the next episode after five seconds of active time.
 */
package com.teltalia.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Episode order, progress, resume and the next-episode countdown. */
class ViewingTest {
    private fun ep(id: String, season: Int, episode: Int, parent: String = "show") =
        Media(id, "s", id, MediaKind.EPISODE, id, parentId = parent, season = season, episode = episode)
    /**
     * Returns a map entry keyed by id, with a duration of 1000 ms unless set.
     */
    private fun state(id: String, position: Long = 0, duration: Long = 1000, watched: Boolean = false, at: Long = 0) =
        id to PlaybackState("p", id, positionMs = position, durationMs = duration, watched = watched, updatedAt = at)

    @Test fun nextEpisodeCrossesSeasonsWithinTheSameSeries() {
        val eps = listOf(ep("s2e1", 2, 1), ep("s1e2", 1, 2), ep("other", 1, 3, parent = "x"), ep("s1e1", 1, 1))
        // s1e2 leads to s2e1, skipping "other" from another parent, whatever the list order.
        assertEquals("s2e1", nextEpisodeAfter(eps[1], eps)?.id)
        // s2e1 is the last episode, so there is none after it.
        assertNull(nextEpisodeAfter(eps[0], eps))
    }

    @Test fun transitionIsDueAtCreditsOrLeadTimeBeforeTheEnd() {
        // With credits at 50 000, the transition is due exactly there, and 1 ms earlier it is not.
        assertTrue(episodeTransitionDue(50_000, 60_000, false, creditsStartMs = 50_000, leadSeconds = 0))
        assertFalse(episodeTransitionDue(49_999, 60_000, false, creditsStartMs = 50_000, leadSeconds = 0))
        // Without credits, a 10 s lead makes 50 000 of 60 000 due.
        assertTrue(episodeTransitionDue(50_000, 60_000, false, creditsStartMs = 0, leadSeconds = 10))
        assertFalse(episodeTransitionDue(59_000, 14_000, false, creditsStartMs = 0, leadSeconds = 10))
        // The third argument set to true makes it due even at zero.
        assertTrue(episodeTransitionDue(0, 0, true, 0, 0))
    }

    @Test fun seriesProgressResumesLatestPartialElseFirstUnseen() {
        val eps = listOf(ep("e3", 1, 3), ep("e1", 1, 1), ep("e2", 1, 2), ep("e4", 1, 4), ep("e5", 1, 5))
        // e2 at 950 of 1000 counts as watched, giving 5 episodes, 2 watched and 3 left.
        val states = mapOf(state("e1", watched = true), state("e2", position = 950), state("e3", 100, at = 5), state("e4", 100, at = 9))
        val progress = seriesProgress(eps, states, complete = true)
        assertEquals(SeriesSummary(5, 2, 3, true), progress.summary)
        // Of the partial e3 (at 5) and e4 (at 9), the newer one is resumed.
        assertEquals("e4", progress.next?.id)
        // With nothing partial, the first unseen episode in season order is e3.
        assertEquals("e3", seriesProgress(eps, mapOf(state("e1", watched = true), state("e2", position = 950)), false).next?.id)
    }

    @Test fun continueShowsEachSeriesOnceByItsLatestEpisode() {
        val show = Media("show", "s", "show", MediaKind.SERIES, "Show")
        val film = Media("film", "s", "film", MediaKind.MOVIE, "Film")
        val live = Media("live", "s", "live", MediaKind.LIVE, "Live")
        val media = listOf(show, film, live, ep("e1", 1, 1), ep("e2", 1, 2))
        // The film at 960 of 1000 and the live channel are left out. Both episodes fold into the
        // show, which plays e2, updated at 3.
        val states = mapOf(state("e1", 100, at = 1), state("e2", 200, at = 3), state("film", 960, at = 4), state("live", 10, at = 5))
        val entries = continueEntries(media, states)
        assertEquals(listOf("show" to "e2"), entries.map { it.display.id to it.playback.id })
    }

    @Test fun countdownLaunchesAfterFiveActiveSecondsOnly() {
        val countdown = EpisodeCountdown()
        fun tick(now: Long, active: Boolean = true) = countdown.update(now, due = true, active = active, enabled = true, hasNext = true)
        tick(0)
        // After 2 s of active time, 3 of 5 s remain.
        assertEquals(3, tick(2_000).seconds)
        tick(10_000, active = false)
        // The span up to the inactive tick is not counted, so 2 + 2 = 4 s here, then 7 s at 15
        // 000.
        assertFalse(tick(12_000).launch) // paused time is not counted
        assertTrue(tick(15_000).launch)
        assertFalse(tick(16_000).visible) // launched stays until reset
        // Reset and cancel together leave the countdown hidden on the next tick.
        countdown.reset(); countdown.cancel()
        assertFalse(tick(20_000).visible)
    }
}
