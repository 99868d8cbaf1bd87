/*
 * Runs the Xtream, Jellyfin and TVmaze clients against local servers started in each test and
 * closed by use. The Xtream tests check how live, film and series entries are mapped, the
 * connection limit, and the French failure messages for refused, expired and revoked credentials.
 * The Jellyfin test signs in, imports a small library and reads playback markers. The TVmaze tests
 * look up a followed series, read upcoming releases and check the rate-limit back-off, where one
 * client's own back-off state is what is tested.
 */
package com.teltalia.data

import android.app.Application
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.Source
import com.teltalia.domain.SourceConfig
import com.teltalia.domain.SourceFailure
import com.teltalia.domain.SourceKind
import com.teltalia.domain.stableId
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.JellyfinServer
import stubs.TvmazeServer
import stubs.XtreamPortal

/** Xtream, Jellyfin and TVmaze clients against their stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClientsTest {
    @Test fun xtreamImportsChannelsFilmsAndSeriesAndCountsConnections() {
        XtreamPortal("u", "p", channels = listOf(XtreamPortal.Channel(7, "TF1", "Nationales", epgId = "tf1.fr", archiveDays = 3)),
            films = listOf(XtreamPortal.Film(8, "Film", "Cinéma", plot = "Intrigue", year = "2010")),
            series = listOf(XtreamPortal.Series(9, "Série", "Séries")), maxConnections = 1).apply { start() }.use { portal ->
            val source = Source("x", "X", SourceKind.XTREAM, SourceConfig(portal.base, "u", "p"))
            // associateBy kind works here because the portal holds one item of each kind.
            val items = XtreamClient().catalogue(source).associateBy { it.kind }
            val live = items.getValue(MediaKind.LIVE)
            // The expected id is stableId of the source id and "LIVE:7".
            assertEquals(stableId("x", "LIVE:7"), live.id)
            assertEquals(3, live.catchupDays)
            assertEquals("tf1.fr", live.tvgId)
            // Stream URLs are built from the base, the user name, the password and the stream id:
            // .ts for live and .mp4 for films, while the series gets an empty URL.
            assertEquals("${portal.base}/live/u/p/7.ts", live.url)
            assertEquals("${portal.base}/movie/u/p/8.mp4", items.getValue(MediaKind.MOVIE).url)
            assertEquals("Intrigue", items.getValue(MediaKind.MOVIE).description)
            assertEquals("", items.getValue(MediaKind.SERIES).url)
            // With maxConnections 1, a single active connection is enough to report none
            // available.
            assertTrue(XtreamClient().connectionAvailable(source))
            portal.activeConnections = 1
            assertFalse(XtreamClient().connectionAvailable(source))
            // A wrong password comes back as a SourceFailure carrying the French refusal text.
            val refused = runCatching { XtreamClient().catalogue(source.copy(config = source.config.copy(password = "bad"))) }.exceptionOrNull()
            assertEquals("Identifiants Xtream refusés.", (refused as SourceFailure).message)
        }
    }

    @Test fun xtreamReportsAnExpiredAccountAndAnExpiredSession() {
        val channel = listOf(XtreamPortal.Channel(7, "TF1", "Nationales"))
        // expiresAt is in epoch seconds, one minute in the past, so the account counts as expired.
        XtreamPortal("u", "p", channels = channel, expiresAt = System.currentTimeMillis() / 1000 - 60).apply { start() }.use { portal ->
            val source = Source("x", "X", SourceKind.XTREAM, SourceConfig(portal.base, "u", "p"))
            assertEquals("L’abonnement fournisseur a expiré.", runCatching { XtreamClient().catalogue(source) }.exceptionOrNull()?.message)
        }
        XtreamPortal("u", "p", channels = channel).apply { start() }.use { portal ->
            val source = Source("x", "X", SourceKind.XTREAM, SourceConfig(portal.base, "u", "p"))
            // The provider revokes the session between the sign-in and the lists.
            val failure = runCatching { XtreamClient().catalogue(source) { portal.password = "revoked" } }.exceptionOrNull()
            assertEquals("La session fournisseur a expiré.", (failure as SourceFailure).message)
        }
    }

    @Test fun jellyfinImportsLibraryAndReadsIntroAndCredits() {
        // The episode has an intro from 1 to 30 s and an outro from 50 to 60 s over a 60 s run
        // time.
        val items = listOf(
            JellyfinServer.Item("m1", "Movie", "Film", genres = listOf("Drame"), overview = "Résumé", year = 2010, actors = listOf("Ana")),
            JellyfinServer.Item("s1", "Series", "Série"),
            JellyfinServer.Item("e1", "Episode", "Pilote", seriesId = "s1", season = 1, episode = 1, runTimeMs = 60_000,
                segments = listOf(Triple("Intro", 1_000L, 30_000L), Triple("Outro", 50_000L, 60_000L))),
        )
        JellyfinServer("ana", "pw", items).apply { start() }.use { server ->
            val client = JellyfinClient()
            // authenticate returns the source with the server's user id filled into its config.
            val source = client.authenticate(Source("j", "J", SourceKind.JELLYFIN, SourceConfig(server.base, "ana", "pw")))
            assertEquals(server.userId, source.config.userId)
            val library = client.catalogue(source).associateBy { it.remoteId }
            val film = library.getValue("m1")
            assertEquals(stableId("j", "MOVIE:m1"), film.id)
            assertEquals("Résumé", film.description)
            assertEquals(listOf("Ana"), film.cast)
            assertTrue(film.metadataCheckedAt > 0)
            assertEquals(MediaKind.SERIES, library.getValue("s1").kind)
            val episode = Media("e", "j", "e1", MediaKind.EPISODE, "Pilote", durationMs = 60_000)
            // Markers holds intro start, intro end and credits start; the outro's end is not part
            // of it.
            assertEquals(JellyfinClient.Markers(1_000, 30_000, 50_000), client.playbackMarkers(source, episode))
            // An unknown remote id gives empty default Markers rather than an exception.
            assertEquals(JellyfinClient.Markers(), client.playbackMarkers(source, episode.copy(remoteId = "missing")))
        }
    }

    @Test fun tvmazeLooksUpFollowedSeriesAndReadsTheReleaseSchedule() = runBlocking {
        // today is injected into the calendar client so the release window does not follow the
        // clock.
        val today = LocalDate.of(2026, 3, 10)
        val show = TvmazeServer.Show(5, "Les Bureaux", "2015-04-27", imdb = "tt1234567", seasons = listOf(TvmazeServer.Season(1, "2015-04-27")),
            airings = listOf(TvmazeServer.Airing(50, 2, 1, "2026-03-12"), TvmazeServer.Airing(51, 2, 2, "2026-05-01")))
        // The second show is a reality type without an IMDb id, airing the day after today.
        TvmazeServer(listOf(show, show.copy(id = 6, name = "Télé-réalité", type = "Reality", imdb = "", airings = listOf(TvmazeServer.Airing(60, 1, 1, "2026-03-11")))))
            .start().use { server ->
                val base = "${server.base}/".toHttpUrl()
                // minimumIntervalMillis 0 removes any pacing between requests so the test does not
                // wait.
                val client = TvmazeSeriesClient(base, minimumIntervalMillis = 0)
                val series = Media("m", "x", "r", MediaKind.SERIES, "Bureaux", imdbId = "tt1234567")
                assertEquals(5, client.lookup(series)?.id)
                // A different IMDb id, an unknown title and an empty year give null rather than a
                // guess.
                assertNull(client.lookup(series.copy(imdbId = "tt7654321", title = "Inconnue", year = "")))
                assertEquals(listOf(1), client.seasons(5).map { it.number })
                val releases = TvmazeCalendarClient(base, today = { today }, minimumIntervalMillis = 0).fetch()
                // Only airing 50 is expected: airing 51 falls weeks later, and show 6's airing is
                // not listed either.
                assertEquals(listOf("tvmaze:episode:50"), releases.map { it.id })
                // The season and episode numbers are rendered as French text.
                assertEquals("Saison 2 · épisode 1", releases[0].episode)
            }
    }

    @Test fun tvmazeRateLimitIsHonouredUntilItsRetryAfterPasses() = runBlocking {
        TvmazeServer(listOf(TvmazeServer.Show(5, "Les Bureaux", "2015-04-27", imdb = "tt1234567"))).apply { start() }.use { server ->
            val base = "${server.base}/".toHttpUrl()
            // A 1 s Retry-After gives 5 000 ms while 120 s gives 120 000 ms, so short values are
            // raised.
            server.retryAfter = 1
            val calendar = runCatching { TvmazeCalendarClient(base, minimumIntervalMillis = 0).fetch() }.exceptionOrNull() as CalendarFailure
            assertEquals(5_000L, calendar.retryAfterMillis)
            server.retryAfter = 120
            val client = TvmazeSeriesClient(base, minimumIntervalMillis = 0)
            val series = Media("m", "x", "r", MediaKind.SERIES, "Bureaux", imdbId = "tt1234567")
            assertEquals(120_000L, (runCatching { client.lookup(series) }.exceptionOrNull() as CalendarFailure).retryAfterMillis)
            // The server stops limiting, yet the same client still fails during its back-off.
            server.retryAfter = null
            // Within the back-off window the client fails at once, without asking the server again.
            assertTrue(runCatching { client.lookup(series) }.exceptionOrNull() is CalendarFailure)
            // A new client has no back-off state, so it reaches the server and finds show 5.
            assertEquals(5, TvmazeSeriesClient(base, minimumIntervalMillis = 0).lookup(series)?.id)
        }
    }
}
