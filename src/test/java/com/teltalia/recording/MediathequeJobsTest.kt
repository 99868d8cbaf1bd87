/*
 * Robolectric tests of the local video library. One test lists a video in the videos tab, plays
 * and stops it through the remote controls, shares it through the file provider and deletes it.
 * Another runs the maintenance worker against watched dates and checks the storage quota. The
 * start helper launches the activity and waits for readiness. The add helper files a freshly
 * converted sample as a recording through adoptScheduled.
 */
package com.teltalia.recording

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.teltalia.AppHarness
import com.teltalia.KbeApp
import com.teltalia.domain.MediaKind
import com.teltalia.domain.SourceFailure
import com.teltalia.ui.AppViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediathequeJobsTest {
    private fun start(): Triple<com.teltalia.MainActivity, KbeApp, AppViewModel> {
        val activity = AppHarness.launch().get()
        val vm = ViewModelProvider(activity)[AppViewModel::class.java]
        // On timeout the message shows the screen's texts.
        assertTrue(AppHarness.screenTexts(activity).toString(), AppHarness.waitUntil(90) { vm.state.value.ready })
        return Triple(activity, activity.application as KbeApp, vm)
    }

    /**
     * Converts the sample again on every call. A watchedAt of 0 means never watched, and any
     * positive value marks the video watched at that time.
     */
    private fun KbeApp.add(id: String, profile: String, created: Long = System.currentTimeMillis(), watchedAt: Long = 0) = runBlocking {
        videoDownloads.recorder.adoptScheduled(sampleMp4(cacheDir), LocalRecording(id, "Vidéo $id", "", created, owner = workspace.files.id,
            profile = profile, mime = "video/mp4", metadata = RecordingMetadata(MediaKind.LIVE), watched = watchedAt > 0, watchedAt = watchedAt))
    }

    /** J22: the "videos" tab lists a local video, plays it, shares it through the file provider and deletes it with its file. */
    @Test
    fun videosTabPlaysSharesAndDeletes() {
        val (activity, app, vm) = start()
        app.add("a", vm.state.value.profile.id)
        val row = app.videoDownloads.recorder.files.value.single()
        val stored = File(Uri.parse(row.uri).path!!)
        activity.remoteControls!!("videos", null)
        assertTrue(AppHarness.waitUntil { "Vidéo a" in Screens.texts() })
        assertTrue(Screens.tap("Vidéo a"))
        // A status title equal to the video's shows that playback started; stop returns to the
        // list.
        assertTrue(AppHarness.waitUntil { activity.remoteControls!!("status", null)["title"] == "Vidéo a" })
        activity.remoteControls!!("stop", null)
        assertTrue(AppHarness.waitUntil { "Vidéo a" in Screens.texts() })

        assertTrue(Screens.tap("Vidéo a", long = true) && Screens.tap("Partager"))
        // The started activity carries the send intent inside EXTRA_INTENT, so the inner intent is
        // read from it.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.teltalia.files", uri.authority)
        // Reading through the provider URI yields the stored file's full length.
        assertEquals(stored.length(), app.contentResolver.openInputStream(uri)!!.use { it.readBytes().size.toLong() })

        assertTrue(Screens.tap("Vidéo a", long = true) && Screens.tap("Supprimer"))
        assertTrue(AppHarness.waitUntil { "Supprimer 1 vidéo(s) ?" in Screens.texts() })
        // The second "Supprimer" is the dialog's, since tap picks the last window showing the
        // text.
        assertTrue(Screens.tap("Supprimer"))
        assertTrue(AppHarness.waitUntil { app.videoDownloads.recorder.files.value.isEmpty() })
        assertFalse(stored.exists())
    }

    /** J22 rules: the maintenance worker removes only watched videos older than the profile's cleanup days, sparing the one playing; the quota refuses a video that would pass it. */
    @Test
    fun cleanupAndQuota() {
        val (_, app, vm) = start()
        // The app schedules the worker at start; it may run then too, so the library is filed through the app, not its registry file.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("kbe-video-maintenance").get().size)
        val owner = app.workspace.files.id
        val recorder = app.videoDownloads.recorder
        val folder = File(app.filesDir, "Enregistrements")
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        // Marked as playing, so cleanup keeps c although it was watched two days ago.
        app.playingLocalVideoId = "c"
        // A library left by earlier days: a and c watched two days ago, b never watched, d watched an hour ago.
        mapOf("a" to now - 2 * day, "b" to 0L, "c" to now - 2 * day, "d" to now - day / 24).forEach { (id, watchedAt) -> app.add(id, "main", now - 3 * day, watchedAt) }
        val size = recorder.files.value.first().bytes
        // Quota of 4.5 files in GiB, e.g. 1,048,576-byte files give 4.5 × 2^20 / 2^30 ≈ 0.0044
        // GiB; four files fit, a fifth would not.
        vm.settings(vm.state.value.settings.copy(videoQuotaGiB = (4.5 * size / (1 shl 30)).toFloat(), cleanupDays = 1))
        assertTrue(AppHarness.waitUntil { runBlocking { app.workspace.settings.forProfile("main").cleanupDays } == 1 })
        assertEquals(ListenableWorker.Result.success(), runBlocking { TestListenableWorkerBuilder<VideoMaintenanceWorker>(app).build().doWork() })
        // Only a goes: b was never watched, c is playing and d was watched within the day.
        assertEquals(listOf("b", "c", "d"), recorder.files.value.map { it.id }.sorted())
        assertFalse(File(folder, "a.mp4").exists())

        app.add("e", "main")
        // e makes four files (b, c, d, e) at 4 × size, under 4.5 × size; f would bring 5 × size
        // and is refused.
        val refused = runCatching { app.add("f", "main") }.exceptionOrNull()
        assertTrue(refused is SourceFailure && refused.message!!.startsWith("Quota de stockage atteint"))
        assertFalse(File(folder, "f.mp4").exists())
        // Free space is taken from the recorder itself; used space must be 4 × size across 4
        // videos.
        assertEquals(LiveRecorder.VideoSpace(recorder.space(owner, "main").free, 4 * size, 4), recorder.space(owner, "main"))
    }
}
