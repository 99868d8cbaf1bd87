package com.teltalia.timeshift

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.teltalia.data.Network
import com.teltalia.player.ReceivedRate
import com.teltalia.player.playbackProblem
import java.io.File

/**
 * Receives a live stream without decoding it and stores it in directory as MP4 segments that are
 * cut at the first keyframe after maxSegmentMs. Finished segments and errors are reported on the
 * main thread; start and stop are called from the main thread.
 */
class StreamIngest(
    private val context: Context,
    directory: File,
    private val onSegment: (File, Long) -> Unit,
    private val onError: (String) -> Unit,
    maxSegmentMs: Long = 2_000,
) {
    private val main = Handler(Looper.getMainLooper())
    private val mux = SegmentMux(directory, maxSegmentMs) { file, durationMs -> main.post { onSegment(file, durationMs) } }
    private var player: ExoPlayer? = null
    private var startedAt = 0L
    val receivedRate = ReceivedRate()

    /** Time since the last sample was received, or since start when none has been. */
    val packetQuietMs: Long
        get() = SystemClock.elapsedRealtime() - maxOf(mux.lastSampleAt, startedAt)

    fun start(url: String, headers: Map<String, String>, audioLanguage: String) {
        if (player != null) return
        startedAt = SystemClock.elapsedRealtime()
        val http = OkHttpDataSource.Factory(Network.playbackClient).setDefaultRequestProperties(headers)
            .setUserAgent("TeltaLia/1.0").setTransferListener(receivedRate)
        // Only the two packet renderers exist, so samples reach the mux still encoded.
        val renderers = RenderersFactory { _, _, _, _, _ ->
            arrayOf(PacketRenderer(C.TRACK_TYPE_VIDEO, mux), PacketRenderer(C.TRACK_TYPE_AUDIO, mux))
        }
        val selector = DefaultTrackSelector(context)
        if (audioLanguage.isNotBlank()) selector.setParameters(selector.buildUponParameters().setPreferredAudioLanguage(audioLanguage))
        player = ExoPlayer.Builder(context, renderers)
            .setTrackSelector(selector)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, http)))
            .build().apply {
                addListener(object : Player.Listener {
                    override fun onPlayerError(error: PlaybackException) = onError(playbackProblem(error).message)
                })
                setMediaItem(MediaItem.fromUri(url))
                prepare()
                play()
            }
    }

    /** Stops receiving and hands over the last segment. */
    fun stop() {
        val current = player ?: return
        player = null
        current.release()
        try {
            mux.finish()
        } catch (_: Exception) {
            main.post { onError("Le dernier segment n’a pas pu être enregistré.") }
        }
    }
}
