/*
 * Drives Repository.sync and importEpg against local file hosts and an Xtream portal. Each test
 * uses a fresh database file built after the keystore stub is installed, and @After closes it. The
 * M3U test writes an XMLTV guide, gzips it and serves it beside the playlist. It checks that the
 * guide URL, the catch-up days and the per-line headers are adopted, and that only the recent
 * programme is kept.
 */
package com.teltalia.data

import android.app.Application
import com.teltalia.domain.MediaKind
import com.teltalia.domain.Source
import com.teltalia.domain.SourceConfig
import com.teltalia.domain.SourceKind
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStub
import stubs.FileHost
import stubs.XtreamPortal

/** Source imports through Repository: M3U with its guide, HLS, Xtream replacing the demo. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ImportTest {
    private val repo = run {
        AndroidKeyStoreStub.install()
        val app = RuntimeEnvironment.getApplication()
        Repository(app, CatalogDb(app, Vault(app), "import-test.db"))
    }

    @After fun close() = repo.db.close()

    /**
     * Gzips the guide so the host serves compressed bytes, as a .gz guide URL implies.
     */
    private fun gzip(text: String) = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(text.toByteArray()) } }.toByteArray()

    @Test fun m3uImportAdoptsItsGuideAndTheGzipGuideKeepsFourteenDays() = runBlocking {
        val now = System.currentTimeMillis()
        // XMLTV time stamps: local date and time in UTC followed by a numeric offset.
        val time = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC)
        fun programme(title: String, start: Long) =
            """<programme start="${time.format(Instant.ofEpochMilli(start))}" stop="${time.format(Instant.ofEpochMilli(start + 3_600_000))}" channel="tf1.fr"><title>$title</title></programme>"""
        val guide = """<?xml version="1.0"?><tv><channel id="tf1.fr"><display-name>TF1</display-name></channel>
            ${programme("Maintenant", now - 600_000)}${programme("Ancien", now - 20 * 86_400_000L)}</tv>"""
        // The relative guide path resolves against the playlist URL, and the text after | on the
        // stream line becomes request headers.
        val list = "#EXTM3U x-tvg-url=\"guide.xml.gz\" catchup-days=\"2\"\n#EXTINF:-1 tvg-id=\"tf1.fr\" group-title=\"TNT\",TF1\nlive/tf1.ts|User-Agent=Box\n"
        FileHost(mapOf("/list.m3u" to list.toByteArray(), "/guide.xml.gz" to gzip(guide))).start().use { host ->
            val synced = repo.sync(Source("m", "Liste", SourceKind.M3U, SourceConfig("${host.base}/list.m3u")))
            assertEquals("${host.base}/guide.xml.gz", synced.config.epgUrl)
            val channel = repo.db.items(MediaKind.LIVE).single()
            assertEquals(2, channel.catchupDays)
            assertEquals(mapOf("User-Agent" to "Box"), channel.headers)
            assertEquals(1, repo.importEpg(synced))
            // The query reaches 30 days back, so the 20-day-old programme is missing because the
            // import dropped it, not because of the window.
            assertEquals(listOf("Maintenant"), repo.db.programmes(channel, now - 30 * 86_400_000L, now + 86_400_000L).map { it.title })
        }
    }

    @Test fun hlsPlaylistBecomesOneLiveStream() = runBlocking {
        // A media playlist with segments, not a channel list, becomes one live item whose URL is
        // the playlist itself.
        FileHost(mapOf("/live.m3u8" to "#EXTM3U\n#EXT-X-VERSION:3\n#EXTINF:6,\nseg1.ts\n".toByteArray())).start().use { host ->
            repo.sync(Source("h", "Flux", SourceKind.M3U, SourceConfig("${host.base}/live.m3u8")))
            val stream = repo.db.items().single()
            assertEquals(MediaKind.LIVE to "${host.base}/live.m3u8", stream.kind to stream.url)
        }
    }

    @Test fun xtreamImportSwitchesTheDemoOff() = runBlocking {
        repo.initialize(includeDemo = true)
        // With the demo included, the demo source is the only active one before the sync.
        assertEquals(setOf("kbe-demo-v1"), repo.db.sources().filter { it.active }.map { it.id }.toSet())
        XtreamPortal("u", "p", channels = listOf(XtreamPortal.Channel(1, "Info", "News"))).start().use { portal ->
            repo.sync(Source("x", "Portail", SourceKind.XTREAM, SourceConfig(portal.base, "u", "p")))
        }
        val sources = repo.db.sources().associateBy { it.id }
        // After the Xtream sync, the demo source is still stored but inactive, and only the
        // portal's channel is listed.
        assertFalse(sources.getValue("kbe-demo-v1").active)
        assertEquals(listOf("Info"), repo.db.items().map { it.title })
    }
}
