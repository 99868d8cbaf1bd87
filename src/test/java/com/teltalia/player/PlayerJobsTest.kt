package com.teltalia.player

import android.app.ActivityClient
import android.app.ActivityTaskManager
import android.app.IActivityClientController
import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.util.Rational
import android.view.KeyEvent
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.media3.common.C
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.teltalia.KbeApp
import com.teltalia.MainActivity
import com.teltalia.domain.Source
import com.teltalia.domain.SourceConfig
import com.teltalia.domain.SourceKind
import com.teltalia.domain.YouTubeTrailer
import com.teltalia.ui.AppRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import stubs.FileHost
import stubs.JellyfinServer
import stubs.PacedHost
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * J15-J18: the player as the app joins it (demo catalogue, stand-in Jellyfin and live servers). A wide screen lays the
 * player's whole row of controls out (Robolectric lays a scrolled lazy row out again only when something draws it).
 */
@Config(qualifiers = "w2000dp-h1000dp")
@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest {
    @get:Rule val app = AppRule()
    private val kbe get() = app.compose.activity.application as KbeApp
    private val engine get() = MainActivity::class.java.getDeclaredField("engine").apply { isAccessible = true }.get(app.compose.activity) as PlayerEngine

    /**
     * A stand-in H.264 decoder (Robolectric's codec shadows). No audio decoder: sound tracks are left out, so the media
     * clock follows the main looper's clock that the test runs on (a shadow AudioTrack "plays" as fast as it is fed).
     */
    @Before fun codecs() {
        val format = MediaFormat.createVideoFormat("video/avc", 160, 90)
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("t.avc").setIsEncoder(false)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false)
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply { profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh; level = MediaCodecInfo.CodecProfileLevel.AVCLevel4 })).build()).build())
        ShadowMediaCodec.addDecoder("t.avc", ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { input, output -> output.put(input) })
        MediaCodecUtil.clearDecoderInfoCache()
    }

    /** Brings the controls back if they hid (after 4 s; a tap on the picture shows them). */
    private fun reveal() {
        if (!app.shows("‹ Retour")) app.compose.onNodeWithTag("full-player").performTouchInput { click(center) }
    }

    /** Presses the player's control [control] (its text or tag). */
    private fun press(control: String) {
        reveal()
        app.compose.onAllNodes((hasText(control) or hasTestTag(control)) and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Drags the timeline to [fraction] of its length. */
    private fun scrub(fraction: Float) {
        reveal()
        app.compose.onNodeWithTag("player-seekbar").performSemanticsAction(SemanticsActions.SetProgress) { it(fraction) }
    }

    /** Waits for [text] (or a label holding it), drawing every window first (Robolectric lays new lazy items and dialogs out only when drawn). */
    private fun see(text: String) = see(hasText(text, substring = true))

    private fun see(node: SemanticsMatcher) = app.waitUntil {
        WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.mapNotNull { g.getRootView(it) } }.forEach { it.draw(Canvas()) }
        app.compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for [done] while the app's clocks run on (the main looper's and Compose's); on time-out says where the player is. */
    private fun until(done: () -> Boolean) = try { app.waitUntil(60, done) } catch (e: ComposeTimeoutException) {
        throw AssertionError("${engine.state.value} at ${engine.positionMs}", e)
    }

    private fun openDetails(rail: String, title: String) {
        app.compose.onNodeWithTag("home-list").performScrollToKey(rail)
        app.click(title)
        app.waitUntil { app.compose.onAllNodesWithTag("details-list").fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithTag("details-list").performScrollToKey("details-actions")
    }

    private fun playerView(view: View = app.compose.activity.window.decorView): PlayerView? =
        view as? PlayerView ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { playerView(g.getChildAt(it)) } }

    @Test fun j15FilmControlsProgressAndEnd() {
        app.home()
        openDetails("movies", "Horizons")
        app.clickTag("details-play")
        until { engine.state.value.playing }
        val film = engine.state.value.media!!
        val player = engine.player
        // The controls hide after 4 s without activity; a tap brings them back.
        app.compose.mainClock.advanceTimeBy(5_000)
        assertFalse(app.shows("‹ Retour"))
        press("Pause"); until { !engine.state.value.playing }
        press("player-seek-forward"); until { engine.positionMs >= 10_000 }
        press("1×"); assertEquals(1.25f, player.playbackParameters.speed)
        press("Ajuster"); app.await("Étirer")
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerView()!!.resizeMode)
        press("Qualité vidéo"); see("Automatique")
        app.clickTag("track-0")
        assertTrue(player.trackSelectionParameters.overrides.keys.single().type == C.TRACK_TYPE_VIDEO)
        // Diagnosis: a storage problem offers storage, not a retry; the full report stays on this device.
        press("Diagnostic"); see("DIAGNOSTIC DE LECTURE")
        app.click("Manque d’espace"); see("Gérer le stockage")
        assertFalse(app.shows("Réessayer"))
        app.click("RAPPORT COMPLET"); see("Aucune adresse de source, aucun identifiant ni titre privé ne sont inclus.")
        app.click("FERMER"); see("DIAGNOSTIC DE LECTURE"); app.click("FERMER")
        // Locked: only the unlock button, and Back leaves the player open.
        press("Verrouiller"); app.await("Déverrouiller les commandes")
        assertFalse(app.shows("Lecture") || app.shows("‹ Retour"))
        app.compose.runOnUiThread { app.compose.activity.onBackPressedDispatcher.onBackPressed() }
        app.settle(); assertEquals(film, engine.state.value.media)
        app.click("Déverrouiller les commandes")
        press("Lecture"); until { engine.state.value.playing }

        // Leaving saves the position; the details then offer to resume there.
        press("‹ Retour")
        until { engine.state.value.media == null && (app.vm.state.value.states[film.id]?.positionMs ?: 0) >= 10_000 }
        val saved = app.vm.state.value.states[film.id]!!.positionMs
        app.compose.onNodeWithTag("details-list").performScrollToKey("details-actions")
        app.await("▶ Reprendre"); app.clickTag("details-play")
        until { engine.state.value.media == film && engine.state.value.playing }
        assertTrue(engine.positionMs in saved until saved + 5_000)

        // Played out near the end: suggestions replace the player and the film counts as watched.
        scrub(0.95f)
        until { engine.state.value.ended }
        see("À voir ensuite")
        val next = hasAnyAncestor(hasTestTag("end-suggestions")) and hasClickAction() and hasText("Atlas des lumières", substring = true)
        see(next)
        app.compose.onAllNodes(next).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        until { engine.state.value.media == null && app.vm.state.value.states[film.id]?.watched == true }
        app.await("Atlas des lumières")
    }

    /** J15 on a TV, by the remote alone: the end panel takes the focus and keeps it; its actions and tiles answer OK; Back closes the player. */
    @Test @Config(qualifiers = "w2000dp-h1000dp-television")
    fun j15TvEndPanelByRemote() {
        fun key(code: Int) {
            app.compose.runOnUiThread { listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { app.compose.activity.dispatchKeyEvent(KeyEvent(it, code)) } }
            app.compose.waitForIdle()
        }
        val panel = hasAnyAncestor(hasTestTag("end-suggestions"))
        fun focused() = app.compose.onAllNodes(isFocused()).fetchSemanticsNodes().singleOrNull()?.config?.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ")
        /** The focused control's texts, failing once the focus is outside the end panel. */
        fun focus(): String {
            assertTrue(app.compose.onAllNodes(isFocused() and panel).fetchSemanticsNodes().isNotEmpty())
            return focused()
        }
        fun playToEnd() {
            scrub(0.95f); until { engine.state.value.ended }
            see("À voir ensuite"); app.waitUntil { runCatching { focus() == "Revoir depuis le début" }.getOrDefault(false) }
        }
        app.home()
        openDetails("movies", "Orbite silencieuse")
        app.clickTag("details-play")
        until { engine.state.value.playing }
        val film = engine.state.value.media!!
        playToEnd()
        // Across the actions and every tile, and against each edge: the focus stays in the panel.
        key(KeyEvent.KEYCODE_DPAD_UP); key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("Fermer", focus())
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        val tiles = app.compose.onAllNodes(panel and hasClickAction()).fetchSemanticsNodes().size - 2
        val seen = mutableSetOf(focus())
        repeat(tiles) { key(KeyEvent.KEYCODE_DPAD_RIGHT); seen += focus() }
        key(KeyEvent.KEYCODE_DPAD_DOWN); seen += focus()
        assertEquals(tiles, seen.size)
        repeat(tiles) { key(KeyEvent.KEYCODE_DPAD_LEFT) }
        key(KeyEvent.KEYCODE_DPAD_UP); key(KeyEvent.KEYCODE_DPAD_LEFT); key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals("Revoir depuis le début", focus())
        // OK replays from the start; the remote then acts on the player again.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        until { engine.state.value.playing && !engine.state.value.ended }
        assertTrue(engine.state.value.media == film && engine.positionMs < 5_000)
        app.settle(); assertTrue(app.compose.onAllNodes(isFocused() and hasAnyAncestor(hasTestTag("full-player"))).fetchSemanticsNodes().isNotEmpty())
        if (!app.shows("‹ Retour")) key(KeyEvent.KEYCODE_DPAD_CENTER)  // wakes the hidden controls
        app.waitUntil { focused() == "Pause" }
        key(KeyEvent.KEYCODE_DPAD_CENTER); until { !engine.state.value.playing }
        // OK on a tile closes the player and opens that title's details.
        key(KeyEvent.KEYCODE_DPAD_CENTER); until { engine.state.value.playing }
        playToEnd()
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        val tile = focus()
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        until { engine.state.value.media == null }
        val title = tile.removePrefix("DÉMO ")
        app.waitUntil { app.compose.onAllNodes(hasAnyAncestor(hasTestTag("details-list")) and hasText(title)).fetchSemanticsNodes().isNotEmpty() }
        // Back on the panel closes the player.
        app.clickTag("details-play"); until { engine.state.value.playing }
        playToEnd()
        key(KeyEvent.KEYCODE_BACK)
        until { engine.state.value.media == null }
        assertFalse(app.shows("À voir ensuite"))
    }

    @Test fun j15EpisodeSkipsIntroThenCountsDownToTheNext() {
        val video = kbe.resources.openRawResource(com.teltalia.R.raw.kbe_demo).use { it.readBytes() }
        val items = listOf(
            JellyfinServer.Item("s1", "Series", "Les Saisons"),
            JellyfinServer.Item("e1", "Episode", "Printemps", seriesId = "s1", season = 1, episode = 1, runTimeMs = 60_000,
                segments = listOf(Triple("Intro", 1_000L, 20_000L), Triple("Outro", 40_000L, 60_000L))),
            JellyfinServer.Item("e2", "Episode", "Été", seriesId = "s1", season = 1, episode = 2, runTimeMs = 60_000),
        )
        JellyfinServer("ana", "pw", items, video).start().use { server ->
            app.home()
            app.vm.saveSource(Source("jf", "Salon", SourceKind.JELLYFIN, SourceConfig(server.base, "ana", "pw")))
            app.waitUntil(60) { app.vm.state.value.media.any { it.title == "Les Saisons" } }
            app.clickTag("nav-series"); app.await("Les Saisons"); app.click("Les Saisons")
            // The episodes come with the details: then the play button appears.
            app.waitUntil { runCatching { app.compose.onNodeWithTag("details-list").performScrollToKey("details-actions") }.isSuccess && app.compose.onAllNodesWithTag("details-play").fetchSemanticsNodes().isNotEmpty() }
            app.clickTag("details-play")
            until { engine.state.value.playing && engine.state.value.media?.title == "Printemps" }
            // Inside the intro Jellyfin marks, the controls offer to skip it.
            see("Passer le générique"); press("Passer le générique")
            assertTrue(engine.positionMs >= 20_000)
            // From the credits on, the next episode counts down and then plays by itself (autoplay is on by default).
            scrub(0.7f)
            see("À SUIVRE · S1 / É2"); see("Épisode suivant dans")
            until { engine.state.value.media?.title == "Été" && engine.state.value.playing }
        }
    }

    /** [ts] played [times] over as one stream: every pass's clock (PCR, PTS, DTS) and packet counters carry on from the last. */
    private fun looped(ts: ByteArray, times: Int, periodTicks: Long): ByteArray {
        val out = ByteArray(ts.size * times)
        val counters = IntArray(8192) { -1 }
        fun u(i: Int) = out[i].toLong() and 0xff
        for (pass in 0 until times) for (p in ts.indices step 188) {
            val o = pass * ts.size + p
            System.arraycopy(ts, p, out, o, 188)
            val add = pass * periodTicks
            val pid = ((u(o + 1) and 0x1f) shl 8 or u(o + 2)).toInt()
            val control = (u(o + 3) shr 4 and 3).toInt()
            if (control and 1 != 0) { counters[pid] = (counters[pid] + 1) and 15; out[o + 3] = (u(o + 3) and 0xf0 or counters[pid].toLong()).toByte() }
            var payload = o + 4
            if (control and 2 != 0) {
                if (u(o + 4) > 0 && u(o + 5) and 0x10 != 0L) {  // PCR: a 33-bit base in o+6..o+10
                    val base = (u(o + 6) shl 25 or (u(o + 7) shl 17) or (u(o + 8) shl 9) or (u(o + 9) shl 1) or (u(o + 10) shr 7)) + add
                    listOf(base shr 25, base shr 17, base shr 9, base shr 1).forEachIndexed { i, v -> out[o + 6 + i] = v.toByte() }
                    out[o + 10] = ((base and 1) shl 7 or (u(o + 10) and 0x7f)).toByte()
                }
                payload += 1 + u(o + 4).toInt()
            }
            if (u(o + 1) and 0x40 != 0L && payload + 19 <= o + 188 && u(payload) == 0L && u(payload + 1) == 0L && u(payload + 2) == 1L) {
                val flags = u(payload + 7)
                for ((bit, at) in listOf(0x80L to payload + 9, 0x40L to payload + 14)) if (flags and bit != 0L) {
                    val t = ((u(at) shr 1 and 7) shl 30 or (u(at + 1) shl 22) or (u(at + 2) shr 1 shl 15) or (u(at + 3) shl 7) or (u(at + 4) shr 1)) + add
                    out[at] = (u(at) and 0xf1 or (t shr 29 and 0x0e)).toByte(); out[at + 1] = (t shr 22).toByte()
                    out[at + 2] = (t shr 14 or 1).toByte(); out[at + 3] = (t shr 7).toByte(); out[at + 4] = (t shl 1 or 1).toByte()
                }
            }
        }
        return out
    }

    @Test fun j16LiveTimeshiftPauseSeekBackAndGoLive() {
        val sample = javaClass.getResource("/media/sample.ts")!!.readBytes()
        // Ten passes of the 6 s sample: a minute of live stream, sent at its own pace (longer than the test runs).
        PacedHost(mapOf("/live/canal.ts" to looped(sample, 10, 549_000)), sample.size / 6).start().use { live ->
            FileHost(mapOf("/list.m3u" to "#EXTM3U\n#EXTINF:-1 group-title=\"TNT\",TF1\n${live.base}/live/canal.ts\n".toByteArray())).start().use { host ->
                app.home()
                assertEquals(30, app.vm.state.value.settings.liveBufferMinutes)
                app.vm.saveSource(Source("tv", "Direct", SourceKind.M3U, SourceConfig("${host.base}/list.m3u")))
                app.waitUntil(60) { app.vm.state.value.media.any { it.title == "TF1" } }
                val channel = app.vm.state.value.media.first { it.title == "TF1" }
                app.clickTag("nav-live"); see(hasTestTag("live-channel-${channel.id}")); app.clickTag("live-channel-${channel.id}")
                until { engine.state.value.timeshift && engine.state.value.playing && engine.durationMs >= 4_000 }
                // Paused, the buffer records on: the picture falls behind the live edge.
                press("Pause"); until { !engine.state.value.playing }
                val paused = engine.positionMs
                until { engine.durationMs >= paused + 4_000 }
                assertTrue(engine.positionMs - paused < 1_000)
                // Back along the timeline to the oldest moment kept, then play on from there.
                scrub(0f)
                until { engine.positionMs < 1_500 }
                press("Lecture"); until { engine.state.value.playing && engine.positionMs >= 1_500 }
                // "Go live" from the phone remote: from seconds behind, straight to the live edge.
                assertTrue(engine.durationMs - engine.positionMs > 3_000)
                assertEquals(true, kbe.remoteReceiver.handler!!("goLive", "${engine.playbackEpoch}", app.vm.workspace.files.id)["timeshift"])
                assertTrue(engine.positionMs >= engine.durationMs - 1_500)
                until { engine.state.value.playing }
                // Leaving the player drops the buffer's files.
                press("‹ Retour")
                val buffers = java.io.File(kbe.cacheDir, "live-buffer")
                until { engine.state.value.media == null && buffers.listFiles().orEmpty().all { it.list().isNullOrEmpty() } }
            }
        }
    }

    @Test fun j17PictureInPictureWhenLeavingThePlayer() {
        shadowOf(kbe.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        // What the activity hands the system: the calls reaching ActivityClient's controller (the device boundary).
        val handed = CopyOnWriteArrayList<PictureInPictureParams>()
        val system = ActivityTaskManager.getService().activityClientController
        ActivityClient.setActivityClientController(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IActivityClientController::class.java)) { _, method, args ->
            if (method.name == "setPictureInPictureParams") handed += args[1] as PictureInPictureParams
            method.invoke(system, *args.orEmpty())
        } as IActivityClientController)
        try {
            app.home()
            openDetails("movies", "Horizons")
            app.clickTag("details-play")
            until { engine.state.value.playing && handed.lastOrNull()?.isAutoEnterEnabled == true }
            assertEquals(Rational(16, 9), handed.last().aspectRatio)
            // The user leaves: with auto-enter the system takes the player into its window; the app drops its controls and plays on.
            val activity = app.compose.activity
            app.compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(activity) }
            app.compose.runOnUiThread { activity.onPictureInPictureModeChanged(true, activity.resources.configuration) }
            app.waitUntil { !app.shows("‹ Retour") }
            app.compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
            // (A paused activity's compose rule waits out its idling time-out: the main looper is run directly.)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); assertTrue(engine.state.value.playing)
            // Back to full screen: the controls return; closing the player withdraws auto-enter.
            app.compose.runOnUiThread { activity.onPictureInPictureModeChanged(false, activity.resources.configuration) }
            app.compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
            press("‹ Retour")
            until { engine.state.value.media == null && handed.last().isAutoEnterEnabled == false }
        } finally {
            ActivityClient.setActivityClientController(null)
        }
    }

    @Test fun j18TrailerWindowFromDetails() {
        app.home()
        openDetails("movies", "Horizons")
        val film = app.vm.state.value.media.first { it.title == "Horizons" }
        app.click("Bande-annonce")
        // The window plays what YouTubeTrailer's id rules (blank in this source) make of the film's trailer link.
        val id = YouTubeTrailer.videoId(film.trailer)!!
        app.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val window = ShadowDialog.getLatestDialog()
        val web = window.findViewById<WebView>(com.teltalia.R.id.trailer_webview)
        assertEquals(YouTubeTrailer.embedUrl(id), shadowOf(web).lastLoadedUrl)
        assertEquals(mapOf("Referer" to "https://com.teltalia/"), shadowOf(web).lastAdditionalHttpHeaders)
        // Closing the window releases the page and brings the details back.
        window.findViewById<View>(com.teltalia.R.id.trailer_close)!!.performClick()
        app.waitUntil { !window.isShowing && shadowOf(web).wasDestroyCalled() }
        app.await("Bande-annonce")
    }
}
