package com.teltalia.timeshift

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Mp4Muxer
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

/**
 * Writes compressed video and audio samples as a series of MP4 files in directory. A file starts on
 * a video keyframe and is closed at the first keyframe after maxSegmentMs, or once a track's format
 * has changed, or on finish; each closed file goes to onSegment with its duration in ms. Samples of
 * both tracks are merged by time through an EncodedPacketQueue.
 */
internal class SegmentMux(
    private val directory: File,
    private val maxSegmentMs: Long,
    private val onSegment: (File, Long) -> Unit,
) {
    private val queue = EncodedPacketQueue()
    private val formats = HashMap<Int, Format>()
    private val latest = HashMap<Int, Long>()
    // Muxer track and format of each track type written to the open file.
    private val tracks = HashMap<Int, Int>()
    private val written = HashMap<Int, Format>()
    private var muxer: Mp4Muxer? = null
    private var file: File? = null
    private var start = 0L
    private var end = 0L
    private var count = 0

    /** Elapsed-realtime of the last sample received, 0 before the first. */
    @Volatile var lastSampleAt = 0L
        private set

    @Synchronized
    fun format(trackType: Int, format: Format) {
        if (trackType == C.TRACK_TYPE_VIDEO || trackType == C.TRACK_TYPE_AUDIO) formats[trackType] = format
    }

    @Synchronized
    fun sample(trackType: Int, timeUs: Long, key: Boolean, bytes: ByteArray) {
        if (trackType !in formats) return
        lastSampleAt = SystemClock.elapsedRealtime()
        queue.add(EncodedPacket(trackType, timeUs, key, bytes))
        latest[trackType] = maxOf(latest[trackType] ?: timeUs, timeUs)
        drain(false)
    }

    /** Writes everything still queued and closes the open file. */
    @Synchronized
    fun finish() {
        drain(true)
        close(end)
    }

    private fun drain(all: Boolean) {
        while (true) {
            val span = (queue.lastTime ?: return) - (queue.firstTime ?: return)
            // Before the first file, up to 1 s is held while the audio format is unknown, so the
            // file can carry both tracks.
            if (!all && muxer == null && C.TRACK_TYPE_AUDIO !in formats && span < 1_000_000) return
            // Tracks are merged up to the oldest of their newest times; once 2 s are held back (a
            // track went quiet), everything passes.
            val watermark = if (all || span > 2_000_000) Long.MAX_VALUE else latest.values.min()
            write(queue.poll(watermark) ?: return)
        }
    }

    private fun supported(type: Int, format: Format) =
        type == C.TRACK_TYPE_VIDEO || format.sampleMimeType in Mp4Muxer.SUPPORTED_AUDIO_SAMPLE_MIME_TYPES

    private fun write(packet: EncodedPacket) {
        val video = packet.type == C.TRACK_TYPE_VIDEO
        if (muxer != null && video && packet.key) {
            val due = packet.time - start >= maxSegmentMs * 1_000
            val changed = formats.any { (type, format) -> written[type] != format && supported(type, format) }
            if (due || changed) close(packet.time)
        }
        if (muxer == null) {
            if (!video || !packet.key) return
            open(packet.time)
        }
        val track = tracks[packet.type] ?: return
        // Samples shown before the file's first keyframe are dropped.
        if (packet.time < start) return
        muxer!!.writeSampleData(
            track,
            ByteBuffer.wrap(packet.bytes),
            BufferInfo(packet.time - start, packet.bytes.size, if (packet.key) C.BUFFER_FLAG_KEY_FRAME else 0),
        )
        end = maxOf(end, packet.time)
    }

    private fun open(time: Long) {
        val output = File(directory, "segment-${count++}.mp4")
        // Without room reserved up front for the index, short files carry no padding.
        val created = Mp4Muxer.Builder(FileOutputStream(output)).setAttemptStreamableOutputEnabled(false).build()
        muxer = created; file = output; start = time; end = time
        try {
            formats.forEach { (type, format) ->
                if (supported(type, format)) {
                    tracks[type] = created.addTrack(format)
                    written[type] = format
                }
            }
        } catch (error: Exception) {
            muxer = null; file = null; tracks.clear(); written.clear()
            runCatching { created.close() }
            output.delete()
            throw error
        }
    }

    private fun close(next: Long) {
        val current = muxer ?: return
        val output = file!!
        muxer = null; file = null; tracks.clear(); written.clear()
        try {
            current.close()
        } catch (error: Exception) {
            output.delete()
            throw error
        }
        onSegment(output, (next - start) / 1_000)
    }
}
