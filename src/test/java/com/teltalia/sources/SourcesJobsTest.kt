/*
 * Drives the Sources screen against local stub servers (a file host, an Xtream portal and a
 * Jellyfin server) and checks the database after each add, edit, refresh, switch or delete. The
 * catalogue is read from the repository's database through the application, while the screen's own
 * state is only used for the active flags. Background work is run synchronously with
 * TestListenableWorkerBuilder on the application context, so each worker's result and effects can
 * be checked right after it returns. Every wait goes through the local until, which on time-out
 * reports the stored sources and the current message.
 */
package com.teltalia.sources

import android.net.Uri
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.teltalia.KbeApp
import com.teltalia.data.CatalogIndexWorker
import com.teltalia.data.MetadataWorker
import com.teltalia.data.RefreshWorker
import com.teltalia.domain.MediaKind
import com.teltalia.domain.SourceKind
import com.teltalia.ui.AppRule
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.FileHost
import stubs.JellyfinServer
import stubs.XtreamPortal

/** J2-J7: sources added, edited, refreshed, switched and deleted through the Sources screen; guides; background work. */
@RunWith(RobolectricTestRunner::class)
class SourcesJobsTest {
    /**
     * The rule is also kept as the plain value app, so the helpers below can use it under that
     * name.
     */
    val app = AppRule()
    @get:Rule val rules = app

    /**
     * Read from the activity each time, so it always refers to the application of the running
     * test.
     */
    private val kbe get() = app.compose.activity.application as KbeApp
    /**
     * The repository's database, from which every catalogue check reads.
     */
    private val db get() = kbe.repository.db

    /**
     * One TNT channel, TF1 with tvg-id tf1.fr, whose header names "guide.xml" relative to the
     * list's address.
     */
    private val list = "#EXTM3U x-tvg-url=\"guide.xml\"\n#EXTINF:-1 tvg-id=\"tf1.fr\" group-title=\"TNT\",TF1\nlive/tf1.ts\n"

    /**
     * Builds an XMLTV guide for tf1.fr with one programme running from now to an hour later, so it
     * falls in any window around the present.
     */
    private fun guide(title: String): String {
        // XMLTV times: fourteen digits of date and time in UTC, then a space and the offset.
        val time = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC)
        val now = System.currentTimeMillis()
        return """<?xml version="1.0"?><tv><channel id="tf1.fr"><display-name>TF1</display-name></channel><programme start="${time.format(Instant.ofEpochMilli(now))}" """ +
            """stop="${time.format(Instant.ofEpochMilli(now + 3_600_000))}" channel="tf1.fr"><title>$title</title></programme></tv>"""
    }

    /**
     * Starts from home and opens Sources through the app menu, done once "Ajouter une source" is
     * shown.
     */
    private fun openSources() {
        app.home(); app.clickTag("app-menu"); app.clickTag("app-menu-sources"); app.await("Ajouter une source")
    }

    /**
     * Replaces the field's whole text, so edit forms can be overwritten.
     */
    private fun type(tag: String, text: String) = app.compose.onNodeWithTag(tag).performTextReplacement(text)

    /** Fills the add form ([kind] is the form's kind button) and saves; returns when [done] holds. */
    private fun addSource(kind: String, name: String, url: String, user: String = "", password: String = "", done: () -> Boolean) {
        // Every add starts from an empty form.
        app.clickTag("source-add"); app.await("Nouvelle source")
        // The kind button decides which fields the form offers.
        app.click(kind)
        type("source-name", name); type("source-url", url)
        // Credentials are typed only for kinds that take them.
        if (user.isNotEmpty()) { type("source-user", user); type("source-password", password) }
        app.clickTag("source-save")
        // done checks the effect in the database or on screen, so the caller states what a
        // successful or refused save looks like.
        until { done() }
    }

    /** Waits for [done]; on time-out says what the app holds. */
    private fun until(done: () -> Boolean) = try { app.compose.waitUntil(30_000, done) } catch (e: ComposeTimeoutException) {
        // Turns the Compose time-out into a failure that lists the stored sources and the view
        // model's message.
        throw AssertionError("sources ${db.sources()}; message \"${app.vm.state.value.message}\"", e)
    }

    /**
     * single fails if there is no source of that kind or more than one.
     */
    private fun source(kind: SourceKind) = db.sources().single { it.kind == kind }

    /**
     * Adds an M3U source by address, edits it, refreshes it, then adds another from a picked local
     * file.
     */
    @Test fun j2M3uSourceByUrlAndFileEditedAndRefreshed() {
        // A second list with a different channel, used to show the edit replaces the catalogue.
        val other = "#EXTM3U\n#EXTINF:-1 group-title=\"Infos\",Info 24\nlive/info.ts\n"
        // Serves both lists from local paths; use stops the host when the block ends.
        FileHost(mapOf("/list.m3u" to list.toByteArray(), "/other.m3u" to other.toByteArray())).start().use { host ->
            openSources()
            // The form's own check: no URL, no save.
            app.clickTag("source-add"); app.await("Nouvelle source")
            // With no address the save button is disabled, so the form cannot be saved.
            app.compose.onNodeWithTag("source-save").assertIsNotEnabled()
            app.click("Annuler")
            // The channel is stored once the list has been fetched and parsed.
            addSource("M3U", "Ma liste", "${host.base}/list.m3u") { db.items(MediaKind.LIVE).map { it.title } == listOf("TF1") }
            // The relative guide name from the list header is resolved against the list's own
            // address.
            assertEquals("${host.base}/guide.xml", source(SourceKind.M3U).config.epgUrl)
            app.await("Ma liste")

            // Edit: another address and name replace the catalogue.
            app.click("Modifier"); app.await("Modifier Ma liste")
            // The old name and address are replaced in the edit form.
            type("source-name", "Infos"); type("source-url", "${host.base}/other.m3u")
            app.clickTag("source-save")
            // The edited source's channels replace the old ones; TF1 is no longer listed.
            until { db.items(MediaKind.LIVE).map { it.title } == listOf("Info 24") }
            app.await("Infos")

            // Refresh fetches the list again.
            app.click("Actualiser")
            // Two requests for the second list: one from saving the edit and one from
            // "Actualiser".
            until { host.requests.count { it == "GET /other.m3u" } == 2 }

            // A local file picked through the system picker (a content:// address).
            val file = Uri.parse("content://com.example.files/document/local.m3u")
            // Answers reads of that content address with a one-channel list, since no provider is
            // installed for it.
            shadowOf(kbe.contentResolver).registerInputStreamSupplier(file) { "#EXTM3U\n#EXTINF:-1,Locale\nhttp://127.0.0.1:1/l.ts\n".byteInputStream() }
            app.clickTag("source-add"); app.await("Nouvelle source")
            // The button starts the system picker for a result.
            app.click("Choisir un fichier")
            val activity = shadowOf(app.compose.activity)
            val picker = activity.nextStartedActivityForResult
            // The picker's result is delivered on the UI thread, as the activity would receive it.
            app.compose.runOnUiThread { activity.receiveResult(picker.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(file)) }
            // The form shows the chosen address once it has accepted the file.
            app.await(file.toString())
            type("source-name", "Fichier")
            app.clickTag("source-save")
            // The local file's channel joins the catalogue.
            until { "Locale" in db.items(MediaKind.LIVE).map { it.title } }
        }
    }

    /** Waits until [list] can scroll to a node showing [text]. */
    private fun reveal(list: String, text: String) = app.compose.waitUntil(30_000) {
        // Scrolling throws while no node matches yet, so each failed try counts as false and is
        // retried until the time-out.
        runCatching { app.compose.onNodeWithTag(list).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    /**
     * Opens a tab, clicks the title and waits for the details list.
     */
    private fun openDetails(tab: String, title: String) {
        app.clickTag("nav-$tab"); app.await(title); app.click(title)
        until { app.compose.onAllNodesWithTag("details-list").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Checks a wrong login is refused, a good one imports one channel, one film and one series,
     * and episodes come only when details open.
     */
    @Test fun j3XtreamSourceImportsLiveFilmsSeriesAndLoadsDetailsOnDemand() {
        // The portal accepts only user "ana" with password "secret".
        XtreamPortal("ana", "secret", channels = listOf(XtreamPortal.Channel(1, "Info 24", "Actualités")),
            films = listOf(XtreamPortal.Film(2, "Le Voyage", "Aventure", plot = "Un long voyage.", year = "2011")),
            series = listOf(XtreamPortal.Series(3, "La Maison", "Drame", seasons = mapOf(1 to listOf("Pilote", "Retour"))))).start().use { portal ->
            openSources()
            // A wrong password shows the refusal message.
            addSource("Xtream", "Portail", portal.base, "ana", "faux") { app.shows("Identifiants Xtream refusés.") }
            // The refused source was not stored.
            assertTrue(db.sources().none { it.kind == SourceKind.XTREAM })
            // Three items: the channel, the film and the series; episodes are not fetched yet.
            addSource("Xtream", "Portail", portal.base, "ana", "secret") { db.items().size == 3 }
            // One category per kind, in order live, films, series.
            assertEquals(listOf("Actualités", "Aventure", "Drame"), listOf(MediaKind.LIVE, MediaKind.MOVIE, MediaKind.SERIES).flatMap { db.categories(it) })
            assertTrue(db.items(MediaKind.EPISODE).isEmpty())

            // A series' episodes are fetched when its details open.
            openDetails("series", "La Maison")
            // Opening the series' details fetches its episodes, sorted here by episode number.
            until { db.items(MediaKind.EPISODE).sortedBy { it.episode }.map { it.title } == listOf("Pilote", "Retour") }
            reveal("details-list", "Pilote")
            // The episodes come from the portal's series info request.
            assertTrue(portal.requests.any { "get_series_info" in it })
        }
    }

    /**
     * Imports a film and a series with one episode from Jellyfin, then plays the episode and
     * checks its intro and credits markers.
     */
    @Test fun j4JellyfinSourceImportsFilmsSeriesEpisodesAndMarkers() {
        // The episode's two segments are given as name, start and end in ms over a 60 000 ms run
        // time.
        val items = listOf(
            JellyfinServer.Item("m1", "Movie", "Le Fleuve", overview = "Un fleuve.", year = 2010),
            JellyfinServer.Item("s1", "Series", "Les Saisons"),
            JellyfinServer.Item("e1", "Episode", "Printemps", seriesId = "s1", season = 1, episode = 1, runTimeMs = 60_000,
                segments = listOf(Triple("Intro", 1_000L, 20_000L), Triple("Outro", 50_000L, 60_000L))),
        )
        // A real sample stream, so the episode can start playing.
        val video = javaClass.getResource("/media/sample.ts")!!.readBytes()
        JellyfinServer("ana", "pw", items, video).start().use { server ->
            openSources()
            // The episode is not awaited here; it shows once the series' details are opened.
            addSource("Jellyfin", "Salon", server.base, "ana", "pw") { db.items(MediaKind.MOVIE).size == 1 && db.items(MediaKind.SERIES).size == 1 }
            openDetails("series", "Les Saisons")
            reveal("details-list", "Printemps")
            val episode = db.items(MediaKind.EPISODE).single()
            // Scrolls to the actions item so the play button exists before it is clicked.
            app.compose.onNodeWithTag("details-list").performScrollToKey("details-actions")
            app.clickTag("details-play")
            // Markers are awaited after playback starts; the intro ends at 20 000 ms, the end of
            // the Intro segment.
            until { db.media(episode.id)?.introEndMs == 20_000L }
            val marked = db.media(episode.id)!!
            // The intro starts at 1 000 ms, and the credits start at 50 000 ms, where the Outro
            // segment begins.
            assertEquals(listOf(1_000L, 50_000L), listOf(marked.introStartMs, marked.creditsStartMs))
        }
    }

    /**
     * Scrolls the sources list to the text before clicking, as rows further down may not be
     * composed.
     */
    private fun tap(text: String) { reveal("sources-list", text); app.click(text) }

    /**
     * Only one source is active at a time, deactivating leaves the other one off, and deleting
     * leaves just the inactive demo.
     */
    @Test fun j5ActivateDeactivateAndDeleteASource() {
        FileHost(mapOf("/list.m3u" to list.toByteArray())).start().use { host ->
            openSources()
            // What the screen shows (the view model's state), which follows the database.
            fun active() = app.vm.state.value.sources.filter { it.active }.map { it.kind }
            // The new source is the only active one.
            addSource("M3U", "Ma liste", "${host.base}/list.m3u") { active() == listOf(SourceKind.M3U) }
            tap("Activer")  // the demo: the real source goes off
            until { active() == listOf(SourceKind.DEMO) }
            tap("Activer")  // the real source again: the demo goes off
            until { active() == listOf(SourceKind.M3U) }
            tap("● Active")  // deactivating touches nothing else
            until { active().isEmpty() }
            tap("Supprimer"); app.await("Supprimer Ma liste ?")
            app.compose.onNode(hasText("Supprimer") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
            // After confirming in the dialog only the demo source remains, and it is still
            // inactive.
            until { db.sources().map { it.kind } == listOf(SourceKind.DEMO) && !db.sources().single().active }
            // The deleted source's channel is gone from the catalogue.
            assertTrue(db.items(MediaKind.LIVE).none { it.title == "TF1" })
            // The deleted source's row leaves the screen.
            app.awaitGone("Ma liste")
        }
    }

    /**
     * Builds the worker on the application context and blocks on its future, returning the
     * worker's Result.
     */
    private fun runWorker(worker: Class<out ListenableWorker>) = runBlocking { TestListenableWorkerBuilder.from(kbe, worker).build().startWork().get() }

    /**
     * Imports a guide by hand, then lets the periodic refresh fetch a gzip guide for an
     * out-of-date source.
     */
    @Test fun j6XmltvGuideByHandAndThroughRefreshWorker() {
        // The gzip-compressed guide carries a different title, "Plus tard".
        val packed = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(guide("Plus tard").toByteArray()) } }.toByteArray()
        // Serves the list, the plain guide and the compressed guide.
        FileHost(mapOf("/list.m3u" to list.toByteArray(), "/guide.xml" to guide("Journal").toByteArray(), "/guide.xml.gz" to packed)).start().use { host ->
            openSources()
            // The list's one channel, TF1, is stored.
            addSource("M3U", "Ma liste", "${host.base}/list.m3u") { db.items(MediaKind.LIVE).size == 1 }
            val channel = db.items(MediaKind.LIVE).single()
            val now = System.currentTimeMillis()
            // Programmes within a day (86 400 000 ms) on either side of now.
            fun titles() = db.programmes(channel, now - 86_400_000L, now + 86_400_000L).map { it.title }
            // The manual import reports the one programme.
            tap("Importer XMLTV"); app.await("1 programmes importés.")
            // The plain guide's programme is stored for the channel.
            assertEquals(listOf("Journal"), titles())
            // The periodic refresh syncs a source older than the interval and imports its guide (gzip here).
            db.updateSource(source(SourceKind.M3U).let { it.copy(syncedAt = 0, config = it.config.copy(epgUrl = "${host.base}/guide.xml.gz")) })
            // The refresh runs synchronously and reports success.
            assertEquals(ListenableWorker.Result.success(), runWorker(RefreshWorker::class.java))
            // The programme from the compressed guide has been added.
            assertTrue("Plus tard" in titles())
            // The list was fetched twice: once when added and once by the worker.
            assertEquals(2, host.requests.count { it == "GET /list.m3u" })
        }
    }

    /**
     * Runs metadata, indexing and refresh workers after an Xtream sync, checking what each changes
     * and a retry when the server is gone.
     */
    @Test fun j7BackgroundRefreshIndexAndMetadataWork() {
        // Started outside a use block because the test closes it by hand below.
        val portal = XtreamPortal("ana", "secret", films = listOf(XtreamPortal.Film(2, "Le Voyage", "Aventure", cast = "Ana Lune", year = "2011"))).start()
        openSources()
        // The portal serves a single film.
        addSource("Xtream", "Portail", portal.base, "ana", "secret") { db.items(MediaKind.MOVIE).size == 1 }
        // After the sync the app queued the enrichment with WorkManager (KbeApp's configuration).
        until { WorkManager.getInstance(kbe).getWorkInfosForUniqueWork("kbe-metadata").get().isNotEmpty() }
        // The metadata worker must succeed on the queued work.
        assertEquals(ListenableWorker.Result.success(), runWorker(MetadataWorker::class.java))
        assertEquals(60_000L, db.items(MediaKind.MOVIE).single().durationMs)  // from get_vod_info
        // No media is left waiting for metadata.
        assertTrue(db.pendingMetadata().isEmpty())

        // A catalogue left unindexed (as after an upgrade) is indexed in the background.
        db.writableDatabase.execSQL("UPDATE media SET index_pending=1, search=''")
        // With the search text emptied, the title search finds nothing.
        assertTrue(db.items(query = "voyage").isEmpty())
        // The index worker rebuilds the search text.
        assertEquals(ListenableWorker.Result.success(), runWorker(CatalogIndexWorker::class.java))
        // The search finds the film again.
        assertEquals(listOf("Le Voyage"), db.items(query = "voyage").map { it.title })

        // The periodic refresh re-syncs an out-of-date source; when its server is gone it asks for a retry.
        db.updateSource(source(SourceKind.XTREAM).copy(syncedAt = 0))
        // With syncedAt set to 0 the source counts as out of date and is synced again.
        assertEquals(ListenableWorker.Result.success(), runWorker(RefreshWorker::class.java))
        // Two film list requests: one from the add and one from the refresh.
        assertEquals(2, portal.requests.count { "get_vod_streams" in it })
        // Stops the portal so the next sync cannot reach it.
        portal.close()
        // Marked out of date again, so the worker has to try the now missing server.
        db.updateSource(source(SourceKind.XTREAM).copy(syncedAt = 0))
        // A failed sync makes the worker ask for a retry instead of reporting failure.
        assertEquals(ListenableWorker.Result.retry(), runWorker(RefreshWorker::class.java))
    }
}
