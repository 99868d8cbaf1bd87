package com.teltalia.recording

import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import com.teltalia.AppHarness
import com.teltalia.KbeApp
import com.teltalia.domain.Source
import com.teltalia.domain.SourceConfig
import com.teltalia.domain.SourceKind
import com.teltalia.ui.AppViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.FileHost
import stubs.PacedHost

@RunWith(RobolectricTestRunner::class)
class RecordingJobsTest {
    private val sample = javaClass.getResource("/media/sample.ts")!!.readBytes()

    /** J19: a live .ts channel plays, the remote's "record" captures it, and the end of the stream leaves an MP4 in the library. */
    @Test
    fun recordsThePlayingLiveChannelAsMp4() {
        PacedHost(mapOf("/live/canal.ts" to sample), sample.size / 4).start().use { live ->
            val list = "#EXTM3U\n#EXTINF:-1 group-title=\"TNT\",Canal Test\n${live.base}/live/canal.ts\n"
            FileHost(mapOf("/list.m3u" to list.toByteArray())).start().use { host ->
                val activity = AppHarness.launch().get()
                val vm = ViewModelProvider(activity)[AppViewModel::class.java]
                assertTrue(AppHarness.waitUntil { vm.state.value.ready })
                vm.settings(vm.state.value.settings.copy(liveBufferMinutes = 0))
                vm.saveSource(Source("rec", "Direct", SourceKind.M3U, SourceConfig("${host.base}/list.m3u")))
                assertTrue(AppHarness.waitUntil { vm.state.value.liveChannels.any { it.title == "Canal Test" } })
                activity.remoteChannel!!("number", "1")
                val status = { activity.remoteControls!!("status", null) }
                assertTrue(AppHarness.waitUntil { status()["canRecord"] == true })
                assertEquals("Enregistrement démarré sur la TV.", activity.remoteControls!!("record", null)["message"])
                val files = (activity.application as KbeApp).videoDownloads.recorder.files
                assertTrue(AppHarness.waitUntil(40) { files.value.any { it.title == "Canal Test" } })
                val row = files.value.single()
                assertEquals("video/mp4", row.mime)
                VideoFiles.verify(File(Uri.parse(row.uri).path!!))
            }
        }
    }
}
