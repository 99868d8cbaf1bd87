/*
 * Records a live stream into cache files through StreamIngest and plays them back on the given
 * ExoPlayer as one growing ConcatenatingMediaSource. Each segment passed to append records its
 * start time, byte size and duration. Old segments are trimmed from the front, keeping at least
 * two, once the minute window, the disk budget or the 64 MiB free-space floor is exceeded.
 * Positions count from the oldest kept segment, with removedDuration turning the player's per-item
 * position into buffer time. stop ends ingestion, clears the player and deletes the directory;
 * segments arriving afterwards are discarded.
 */
package com.teltalia.timeshift

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ConcatenatingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import com.teltalia.KbeApp
import com.teltalia.player.ReceivedRate
import java.io.File
import java.util.UUID
import kotlin.math.max

/** Stores a live stream as segment files in the cache and plays them back through [output] for timeshift. */
class LiveBuffer(
    private val context: Context,
    private val output: ExoPlayer,
    private val changed: () -> Unit,
    private val error: (String) -> Unit,
    private val minutes: Int = 30,
) {
    /**
     * Each instance gets its own random subdirectory, so buffers never share files and stop can
     * delete the whole tree.
     */
    private val directory = File(context.cacheDir, "live-buffer/${UUID.randomUUID()}").apply { mkdirs() }
    private val main = Handler(Looper.getMainLooper())
    /**
     * Kept segments in playback order with durations in ms; index i matches playlist item i, which
     * seek relies on.
     */
    private val segments = mutableListOf<Pair<File, Long>>()
    private val playlist = ConcatenatingMediaSource()
    /**
     * Absolute start of each segment since buffering began, keyed by file name, which is also the
     * media id.
     */
    private val starts = mutableMapOf<String, Long>()
    private val sizes = mutableMapOf<String, Long>()
    /**
     * Disk budget comes from the app's performance profile, falling back to 512 MiB.
     */
    private val maxDiskBytes = (context.applicationContext as? KbeApp)
        ?.performance?.current?.liveDiskBytes ?: (512L shl 20)
    private var writtenBytes = 0L
    private var storedDuration = 0L
    /**
     * Total duration trimmed from the front; subtracting it from starts gives offsets within the
     * current window.
     */
    private var removedDuration = 0L
    private var started = false
    private var closed = false
    private var paused = false
    /**
     * Mirrors play/pause changes made directly on the player, so resuming after a new segment
     * respects them.
     */
    private val observer = object : Player.Listener {
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            paused = !playWhenReady
        }
    }

    init {
        output.addListener(observer)
    }

    /**
     * Ingest errors are dropped once stop has run.
     */
    private val ingest = StreamIngest(
        context,
        directory,
        ::append,
        { if (!closed) error(it) },
    )
    val receivedRate: ReceivedRate get() = ingest.receivedRate
    val receptionStalled: Boolean
        get() = bufferReceptionStalled(receivedRate.quietMs(), ingest.packetQuietMs)

    val duration get() = storedDuration
    /**
     * Stays behind the end by the longest of the last three segments plus 1 s, at least 3 s:
     * stored 60 000 with last durations 2 000, 4 000, 3 000 gives a margin of 5 000 and an edge of
     * 55 000.
     */
    val liveEdge get() = max(
        0L,
        storedDuration - max(3_000L, (segments.takeLast(3).maxOfOrNull { it.second } ?: 2_000L) + 1_000L),
    )
    /**
     * Example: current item starts at 130 000, removedDuration is 100 000, player at 4 000, giving
     * 34 000; an unknown media id counts as the window start.
     */
    val position get() = (
        (starts[output.currentMediaItem?.mediaId] ?: removedDuration) -
            removedDuration + max(output.currentPosition, 0L)
        ).coerceIn(0L, storedDuration)

    fun start(url: String, headers: Map<String, String>, audioLanguage: String) =
        ingest.start(url, headers, audioLanguage)

    /**
     * Any failure deletes the segment file and, unless closed, reports an error.
     */
    private fun append(file: File, durationMs: Long) {
        try {
            appendSegment(file, durationMs)
        } catch (e: Exception) {
            file.delete()
            if (!closed) error("Le tampon n’a pas pu préparer ce segment.")
        }
    }

    private fun appendSegment(file: File, durationMs: Long) {
        if (closed) {
            file.delete()
            return
        }
        // Captured before the playlist grows, to know whether playback had run out of segments.
        val atEnd = output.playbackState == Player.STATE_ENDED
        starts[file.name] = removedDuration + storedDuration
        writtenBytes += file.length().also { sizes[file.name] = it }
        storedDuration += durationMs
        segments += file to durationMs
        val source = ProgressiveMediaSource.Factory(
            DefaultDataSource.Factory(context),
            ExtractorsFactory { arrayOf<Extractor>(BufferSegmentExtractor()) },
        ).createMediaSource(MediaItem.Builder().setUri(Uri.fromFile(file)).setMediaId(file.name).build())
        playlist.addMediaSource(source)
        // The first segment attaches and prepares the playlist, honouring any pause set earlier.
        if (!started) {
            started = true
            output.setMediaSource(playlist)
            output.prepare()
            output.playWhenReady = !paused
        } else if (atEnd && !paused) {
            if (output.currentMediaItemIndex < segments.lastIndex) {
                output.seekTo(output.currentMediaItemIndex + 1, 0)
            } else {
                output.seekTo(output.currentMediaItemIndex, output.currentPosition)
            }
            output.play()
        }
        // The window is never shorter than one minute.
        val maxAge = minutes.coerceAtLeast(1) * 60_000L
        while (
            segments.size > 2 &&
            (
                storedDuration > maxAge ||
                    writtenBytes > maxDiskBytes ||
                    directory.usableSpace < (64 shl 20)
                )
        ) {
            val old = segments.removeAt(0)
            storedDuration -= old.second
            removedDuration += old.second
            writtenBytes -= sizes.remove(old.first.name) ?: 0L
            starts.remove(old.first.name)
            // The file is deleted only in the completion callback, after the player has dropped
            // the item.
            playlist.removeMediaSource(0, main) { old.first.delete() }
        }
        changed()
    }

    fun paused(value: Boolean) {
        paused = value
        output.playWhenReady = !value
    }

    /**
     * Clamps to 0..liveEdge, then walks durations: segments 4 000, 4 000, 4 000 and target 9 500
     * give index 2, offset 1 500; the last segment absorbs any remainder.
     */
    fun seek(targetMs: Long) {
        if (segments.isEmpty()) return
        var target = targetMs.coerceIn(0L, liveEdge)
        var index = 0
        while (index < segments.lastIndex && target >= segments[index].second) target -= segments[index++].second
        output.seekTo(index, target)
    }

    fun direct() {
        // Jumps to the live edge only when more than 1.2 s behind or playback has ended.
        if (position < liveEdge - 1_200 || output.playbackState == Player.STATE_ENDED) seek(liveEdge)
        paused(false)
    }

    fun stop() {
        // Repeated calls do nothing; file deletion runs on a separate thread.
        if (closed) return
        closed = true
        output.removeListener(observer)
        ingest.stop()
        output.stop(); output.clearMediaItems()
        Thread { directory.deleteRecursively() }.start()
    }
}
