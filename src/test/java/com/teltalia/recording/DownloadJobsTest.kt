/*
 * Robolectric tests of the video download queue, run from end to end: each test launches the main
 * activity, waits until the view model is ready, serves a catalogue over local HTTP hosts, queues
 * films or episodes and runs the queue. Queuing goes through the screens or through DownloadQueue
 * directly, and running goes through VideoDownloadWorker or runQueue. They then check job
 * statuses, that the stored file differs from the served bytes and that reading it back through
 * protectedReader gives them again. The start method builds the film bytes every host serves. The
 * catalogue helper must run inside an open host, because its playlist entries point at that host's
 * base address.
 */
package com.teltalia.recording

import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.ViewModelProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.teltalia.AppHarness
import com.teltalia.KbeApp
import com.teltalia.domain.MediaKind
import com.teltalia.domain.Source
import com.teltalia.domain.SourceConfig
import com.teltalia.domain.SourceKind
import com.teltalia.ui.AppViewModel
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource
import stubs.FileHost
import stubs.PacedHost
import stubs.StubServer
import stubs.XtreamPortal

@RunWith(RobolectricTestRunner::class)
class DownloadJobsTest {
    private lateinit var activity: com.teltalia.MainActivity
    private lateinit var app: KbeApp
    private lateinit var vm: AppViewModel
    /**
     * Sample MP4 bytes followed by three chunks of zeros; every host serves these bytes, and every
     * decrypted download is compared with them.
     */
    private lateinit var film: ByteArray

    @Before
    fun start() {
        activity = AppHarness.launch().get()
        app = activity.application as KbeApp
        vm = ViewModelProvider(activity)[AppViewModel::class.java]
        // Every test saves sources and reads media from this state, so nothing may run before
        // ready turns true.
        assertTrue(AppHarness.waitUntil(90) { vm.state.value.ready })
        // Longer than a sealed chunk of the protected file, so that a pause keeps whole chunks to resume from.
        film = sampleMp4(app.cacheDir).readBytes() + ByteArray(3 * ProtectedVideo.CHUNK)
        // The platform extractor is native: Robolectric's stands in for what it finds in any decrypted download.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("MediaDataSource"), MediaFormat.createVideoFormat("video/avc", 160, 90), ByteArray(16))
    }

    /**
     * Builds one M3U entry per title, in group "Films", at host.base/movie/<title>.mp4; for "A",
     * "B" that gives two #EXTINF entries. The playlist is served, and the source "dl" saved, only
     * for as long as then() runs. The helper waits until the count of MOVIE items whose title is
     * among the titles equals the number of titles.
     */
    private fun catalogue(host: StubServer, vararg titles: String, then: () -> Unit) {
        val list = "#EXTM3U\n" + titles.joinToString("") { "#EXTINF:60 group-title=\"Films\",$it\n${host.base}/movie/$it.mp4\n" }
        FileHost(mapOf("/list.m3u" to list.toByteArray())).start().use { playlist ->
            vm.saveSource(Source("dl", "Films", SourceKind.M3U, SourceConfig("${playlist.base}/list.m3u")))
            assertTrue(AppHarness.waitUntil { vm.state.value.media.count { it.kind == MediaKind.MOVIE && it.title in titles } == titles.size })
            then()
        }
    }

    /**
     * Reads the whole decrypted recording into one array with a single read from offset 0, so it
     * suits only files whose size fits in an Int.
     */
    private fun plain(row: LocalRecording) = app.videoDownloads.recorder.protectedReader(row).use { reader ->
        ByteArray(reader.size.toInt()).also { reader.read(0, it, 0, it.size) }
    }

    /** J21: "Télécharger" on a film's details queues it; the download worker fetches it from the stand-in and files it, sealed, in Mes vidéos. */
    @Test
    fun filmDownloadedFromItsDetails() {
        // The pace argument here is four times the film size, 24 times the value the queue test
        // uses, so this film transfers quickly.
        PacedHost(mapOf("/movie/Film.mp4" to film), film.size * 4).start().use { host ->
            catalogue(host, "Film") {
                assertTrue(Screens.tap("Films"))
                assertTrue(AppHarness.waitUntil { Screens.tap("Film") && "details-list" in Screens.tags() })
                // When the button is not on screen yet, the list scrolls 200 px and false.also
                // makes the lambda fail, so waitUntil tries again.
                assertTrue(AppHarness.waitUntil { Screens.tap("Télécharger") || false.also { Screens.scroll("details-list", 200f) } })
                val queue = app.videoDownloads
                assertTrue(AppHarness.waitUntil { queue.jobs.value.any { it.title == "Film" } })
                // Calls the worker's doWork directly and blocks until it returns, instead of
                // scheduling it through WorkManager.
                val result = runBlocking { TestListenableWorkerBuilder<VideoDownloadWorker>(app).build().doWork() }
                assertEquals(ListenableWorker.Result.success(), result)
                assertEquals("complete", queue.jobs.value.single().status)
                val row = queue.recorder.files.value.single { it.title == "Film" }
                assertTrue(row.protectedKey != null)
                // The stored bytes must differ from the film (it is sealed) while the reader below
                // returns the film exactly.
                assertFalse(File(android.net.Uri.parse(row.uri).path!!).readBytes().contentEquals(film))
                assertTrue(plain(row).contentEquals(film))
            }
        }
    }

    /** J21: a series' details queue one episode, then the rest of its season (what is queued left out); all land, sealed, in Mes vidéos under the series. */
    @Test
    fun episodeAndSeasonDownloadedFromSeriesDetails() {
        val titles = listOf("Pilote", "Retour", "Fin")
        // One series with id 3 and a single season holding the three titles; each episode streams
        // the same film.
        XtreamPortal("ana", "secret", series = listOf(XtreamPortal.Series(3, "La Maison", "Drame", seasons = mapOf(1 to titles))), stream = film).start().use { portal ->
            vm.saveSource(Source("x", "Portail", SourceKind.XTREAM, SourceConfig(portal.base, "ana", "secret")))
            assertTrue(AppHarness.waitUntil { vm.state.value.media.any { it.title == "La Maison" } })
            // Opens the series, taps the season button, and with pick deselects all and taps each
            // picked label, e.g. pick 1 taps "É1 · Pilote". It then confirms on the button that
            // names count episodes.
            fun season(count: Int, vararg pick: Int) {
                assertTrue(AppHarness.waitUntil { Screens.tap("Séries") && Screens.tap("La Maison") && "details-list" in Screens.tags() })
                assertTrue(AppHarness.waitUntil { Screens.tap("Télécharger la saison 1") || false.also { Screens.scroll("details-list", 200f) } })
                if (pick.isNotEmpty()) assertTrue(AppHarness.waitUntil { Screens.tap("Tout désélectionner") } && pick.all { Screens.tap("É$it · ${titles[it - 1]}") })
                assertTrue(AppHarness.waitUntil { Screens.tap("Télécharger · $count épisode(s)") })
            }
            season(1, 1)
            val queue = app.videoDownloads
            assertTrue(AppHarness.waitUntil { queue.jobs.value.map { it.title } == listOf("Pilote") })
            // No pick keeps the default selection; only 2 episodes are expected because Pilote is
            // already queued, which brings the queue to 3 jobs.
            season(2)
            assertTrue(AppHarness.waitUntil { queue.jobs.value.size == 3 })
            assertEquals(ListenableWorker.Result.success(), runBlocking { TestListenableWorkerBuilder<VideoDownloadWorker>(app).build().doWork() })
            assertTrue(queue.jobs.value.all { it.status == "complete" })
            // Sorted by episode number so the order can be compared with the season's title list.
            val rows = queue.recorder.files.value.filter { it.metadata?.seriesTitle == "La Maison" }.sortedBy { it.metadata!!.episode }
            assertEquals(titles, rows.map { it.title })
            assertTrue(rows.all { plain(it).contentEquals(film) })
            assertEquals(3, portal.requests.count { "/series/" in it })
        }
    }

    /** J21 rules: prioritise / move order, Wi-Fi only, a pause keeps the part file and resume completes it, cancel deletes it. */
    @Test
    fun queueOrderWifiPauseResumeCancel() {
        // A pace of one sixth of the film size keeps each transfer slow enough to pause or cancel
        // it midway.
        PacedHost(listOf("A", "B", "C").associate { "/movie/$it.mp4" to film }, film.size / 6).start().use { host ->
            catalogue(host, "A", "B", "C") {
                // Its own queue with a no-op callback, driven through runQueue instead of the
                // worker.
                val queue = DownloadQueue(app, {})
                val owner = app.workspace.files.id
                val profile = vm.state.value.profile.id
                val media = listOf("A", "B", "C").map { t -> vm.state.value.media.first { it.title == t } }
                queue.enqueueMany(media.map { it to null }, owner, profile)
                assertTrue(AppHarness.waitUntil { queue.jobs.value.size == 3 })
                fun job(title: String) = queue.jobs.value.first { it.title == title }
                fun order() = queue.jobs.value.joinToString("") { it.title }
                assertEquals("ABC", order())
                // Prioritize moves C to the front (ABC to CAB), and move-down then swaps it with
                // the next job (CAB to ACB).
                queue.action(job("C").id, "prioritize", owner, profile)
                assertTrue(AppHarness.waitUntil { order() == "CAB" })
                queue.action(job("C").id, "move-down", owner, profile)
                assertTrue(AppHarness.waitUntil { order() == "ACB" })

                queue.action(job("A").id, "wifi-on", owner, profile)
                assertTrue(AppHarness.waitUntil { job("A").wifiOnly == true })
                // With no Wi-Fi transport yet, this run returns true, leaves A queued with the
                // Wi-Fi message and sends no request at all.
                assertTrue(runBlocking { queue.runQueue { } })
                assertEquals("queued" to "En attente du Wi-Fi", job("A").status to job("A").message)
                assertTrue(host.requests.isEmpty())
                val network = app.getSystemService(ConnectivityManager::class.java)!!
                // Giving the active network the Wi-Fi transport lets A start on the next run.
                shadowOf(network).setNetworkCapabilities(network.activeNetwork,
                    ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })

                // runQueue blocks while it transfers, so it runs on its own thread and this thread
                // pauses and cancels jobs meanwhile.
                val runner = thread { runBlocking { queue.runQueue { } } }
                // Waiting past one full chunk ensures the pause keeps at least one sealed chunk.
                assertTrue(AppHarness.waitUntil { job("A").status == "active" && job("A").bytes > ProtectedVideo.CHUNK })
                queue.action(job("A").id, "pause", owner, profile)
                // The queue goes on with C once A's transfer has stopped, keeping its sealed chunks.
                assertTrue(AppHarness.waitUntil { job("C").status == "active" && job("C").bytes > 0 })
                val part = queue.file(job("A"))
                val kept = part.readBytes()
                assertEquals("paused", job("A").status)
                // Paused progress is a whole number of chunks, above zero and below the film size.
                assertTrue(job("A").bytes % ProtectedVideo.CHUNK == 0L && job("A").bytes in 1 until film.size)
                val cancelled = queue.file(job("C"))
                assertTrue(cancelled.exists())
                queue.action(job("C").id, "cancel", owner, profile)
                assertTrue(AppHarness.waitUntil { queue.jobs.value.none { it.title == "C" } })
                // Waits up to 60 s while the runner goes on to B after C is cancelled.
                runner.join(60_000)
                // Neither the cancelled C nor the completed B leaves a part file.
                assertFalse(cancelled.exists() || queue.file(job("B")).exists())
                assertEquals("complete", job("B").status)
                assertTrue(part.exists())

                queue.action(job("A").id, "resume", owner, profile)
                assertTrue(AppHarness.waitUntil { job("A").status == "queued" })
                // After the resume this run returns false, unlike the first run that waited for
                // Wi-Fi.
                assertFalse(runBlocking { queue.runQueue { } })
                assertEquals("complete", job("A").status)
                val a = queue.recorder.files.value.first { it.title == "A" }
                assertTrue(plain(a).contentEquals(film))
                // Resumed, not restarted: the sealed chunks kept at the pause (and their key) open the file.
                assertTrue(File(android.net.Uri.parse(a.uri).path!!).readBytes().copyOf(kept.size).contentEquals(kept))
                // One request for the paused transfer and one for the resumed one.
                assertEquals(2, host.requests.count { it.endsWith("/A.mp4") })
            }
        }
    }
}
