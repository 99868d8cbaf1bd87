package com.teltalia.recording

import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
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

    /** The device's decoders are native: Robolectric's shadow codecs stand in for an H.264 and an AAC decoder. */
    private fun codecs() {
        for ((format, name) in listOf(MediaFormat.createVideoFormat("video/avc", 160, 90) to "t.avc", MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2) to "t.aac")) {
            val video = name == "t.avc"
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false).apply {
                    if (video) setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                        .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply { profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh; level = MediaCodecInfo.CodecProfileLevel.AVCLevel4 }))
                }.build()).build())
            // Video frames pass through; each AAC frame becomes 1024 stereo samples of 16-bit silence.
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(64_000, 64_000) { input, output ->
                if (video) output.put(input) else { input.position(input.limit()); output.put(ByteArray(4096)) }
            })
        }
    }

    /** J19: a live .ts channel plays, the remote's "record" captures it, and the end of the stream leaves an MP4 in the library. */
    @Test
    fun recordsThePlayingLiveChannelAsMp4() {
        // The 6 s channel comes at 0.6x its pace (10 s): playing starts about 4 s in and the window to record stays wide under load.
        PacedHost(mapOf("/live/canal.ts" to sample), sample.size / 10).start().use { live ->
            val list = "#EXTM3U\n#EXTINF:-1 group-title=\"TNT\",TF1\n${live.base}/live/canal.ts\n"
            FileHost(mapOf("/list.m3u" to list.toByteArray())).start().use { host ->
                codecs()
                val activity = AppHarness.launch().get()
                val vm = ViewModelProvider(activity)[AppViewModel::class.java]
                assertTrue(AppHarness.waitUntil(90) { vm.state.value.ready })
                vm.settings(vm.state.value.settings.copy(liveBufferMinutes = 0))
                vm.saveSource(Source("rec", "Direct", SourceKind.M3U, SourceConfig("${host.base}/list.m3u")))
                assertTrue(AppHarness.waitUntil { vm.state.value.media.any { it.title == "TF1" } })
                activity.remoteChannel!!("number", "1")
                val status = { activity.remoteControls!!("status", null) }
                assertTrue(AppHarness.waitUntil { status()["canRecord"] == true })
                assertEquals("Enregistrement démarré sur la TV.", activity.remoteControls!!("record", null)["message"])
                val files = (activity.application as KbeApp).videoDownloads.recorder.files
                assertTrue(AppHarness.waitUntil(40) { files.value.any { it.title == "TF1" } })
                val row = files.value.single()
                assertEquals("video/mp4", row.mime)
                VideoFiles.verify(File(Uri.parse(row.uri).path!!))
            }
        }
    }
}
