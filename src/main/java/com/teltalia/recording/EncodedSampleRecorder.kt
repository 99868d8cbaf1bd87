/*
 * Records encoded video, with optional audio, into a temporary MP4 through Media3's Mp4Muxer, then
 * verifies it and passes it to the save callback. format and sample track the current formats, and
 * availability reports whether they can be recorded. start launches a coroutine that builds the
 * muxer and, if no stop, reset or protect has happened meanwhile, registers a Session. sample
 * copies buffers into that Session's bounded channel, and the coroutine writes them as it reads
 * them. stop closes the channel, which ends the write loop and starts finalization. Fields are
 * guarded by lock; the writer reads the Session's volatile and atomic fields without it.
 */
package com.teltalia.recording

import android.content.Context
import android.media.MediaCodec
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Mp4Muxer
import com.teltalia.domain.SourceFailure
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** Muxes encoded H.264/HEVC samples, with optional audio, into an MP4 recording. */
class EncodedSampleRecorder(
    private val context: Context,
    private val scope: CoroutineScope,
    private val availability: (Long, Boolean, String?) -> Unit,
    private val status: (Boolean, Boolean, Long, String?) -> Unit,
    private val save: suspend (File, LocalRecording) -> Unit,
    private val verify: (File) -> Unit = VideoFiles::verify,
) {
    /**
     * Each Sample owns a fresh array, so the muxer can write it without copying. key is always
     * true for audio.
     */
    private data class Sample(val video: Boolean, val bytes: ByteArray, val time: Long, val key: Boolean)

    /**
     * One Session per recording, with a channel holding at most 128 samples.
     */
    private class Session(val channel: Channel<Sample>) {
        /**
         * Set by stop; the writer then drains the channel without writing and skips the save.
         */
        @Volatile var discard = false
        @Volatile var reason: String? = null
        /**
         * Bytes accepted by sample but not yet taken by the writer. Growth beyond 32 MiB discards
         * the recording.
         */
        val queued = AtomicLong()
        /**
         * Running total of written bytes, which stop reports without touching writer-local state.
         */
        val processed = AtomicLong()
    }

    private val lock = Any()
    private var epoch = 0L
    /**
     * Raised by reset, start and every stop. A start compares its captured token with this value
     * to learn whether it was superseded before its muxer was ready.
     */
    private var generation = 0
    private var starting = false
    /**
     * True from stop or the end of the write loop until the writer's finally block, which blocks a
     * new start while a file is being finalized.
     */
    private var saving = false
    private var expectsAudio = true
    private var isProtected = false
    private var video: Format? = null
    private var audio: Format? = null
    private var session: Session? = null

    /**
     * The active session is stopped without discard, so it is still finalized and saved if long
     * enough.
     */
    fun reset(value: Long) = synchronized(lock) {
        stop()
        epoch = value
        generation++
        starting = false
        video = null
        audio = null
        expectsAudio = true
        isProtected = false
    }

    fun expectAudio(value: Boolean) = synchronized(lock) {
        expectsAudio = value
        publishAvailability()
    }

    fun protect() = synchronized(lock) {
        isProtected = true
        // A protected stream discards any recording in progress, and eligible stays false until
        // reset.
        stop(discard = true, "L’enregistrement des vidéos protégées est indisponible.")
        publishAvailability()
    }

    fun format(format: Format): Unit = synchronized(lock) {
        val mime = format.sampleMimeType.orEmpty()
        if (!mime.startsWith("video/") && !mime.startsWith("audio/")) return
        val current = if (mime.startsWith("video/")) video else audio
        // Muxer tracks are fixed at start, so a changed format for a track kind ends the current
        // recording. It is saved, not discarded.
        if (current != null && current != format && session != null) {
            stop(reason = "Enregistrement arrêté après le changement de piste.")
        }
        if (mime.startsWith("video/")) video = format else audio = format
        publishAvailability()
    }

    /**
     * If audio is expected but no audio format has arrived yet, this is false, although
     * publishAvailability then reports no reason.
     */
    private fun eligible(): Boolean = !isProtected &&
        video?.sampleMimeType in setOf(MimeTypes.VIDEO_H264, MimeTypes.VIDEO_H265) &&
        (!expectsAudio || audio?.sampleMimeType in Mp4Muxer.SUPPORTED_AUDIO_SAMPLE_MIME_TYPES)

    private fun publishAvailability() {
        val reason = when {
            isProtected -> "L’enregistrement des vidéos protégées est indisponible."
            video != null && video?.sampleMimeType !in setOf(MimeTypes.VIDEO_H264, MimeTypes.VIDEO_H265) ->
                "Ce format vidéo ne permet pas l’enregistrement sur cet appareil."
            expectsAudio && audio != null && audio?.sampleMimeType !in Mp4Muxer.SUPPORTED_AUDIO_SAMPLE_MIME_TYPES ->
                "Ce format audio ne permet pas l’enregistrement de cette vidéo."
            else -> null
        }
        availability(epoch, eligible(), reason)
    }

    fun start(entry: LocalRecording): Unit = synchronized(lock) {
        // Only one start may be in flight, and none while a previous recording is still saving.
        if (!eligible() || starting || saving || session != null) return
        val videoFormat = video ?: return
        // When audio is not expected, no audio track is added and audio samples are skipped in the
        // loop.
        val audioFormat = audio.takeIf { expectsAudio }
        val token = ++generation
        starting = true
        status(false, true, 0, "Préparation de l’enregistrement…")
        scope.launch {
            val activeSession = Session(Channel(capacity = 128))
            var muxer: Mp4Muxer? = null
            var output: File? = null
            var bytes = 0L
            var started = false
            try {
                // The temp file is deleted in finally whatever the outcome, so save must finish
                // using it before returning.
                output = File.createTempFile("kbe-playback-", ".mp4", context.cacheDir)
                val activeMuxer = Mp4Muxer.Builder(FileOutputStream(output))
                    .setSampleCopyingEnabled(false)
                    .setSampleBatchingEnabled(false)
                    .build()
                muxer = activeMuxer
                val videoTrack = activeMuxer.addTrack(videoFormat)
                val audioTrack = audioFormat?.let { activeMuxer.addTrack(it) }
                synchronized(lock) {
                    // A stop, reset or protect during muxer setup raised generation or set
                    // isProtected. This start then abandons its session instead of publishing it.
                    if (token == generation && !isProtected) {
                        session = activeSession
                        started = true
                        starting = false
                        status(true, false, 0, "Enregistrement · attente d’une image complète…")
                    } else {
                        // Closing the empty channel ends the loop at once; finally then reports
                        // the cancellation.
                        activeSession.discard = true
                        activeSession.channel.close()
                    }
                }
                var videoSamples = 0
                var audioSamples = 0
                var lastVideoTime = 0L
                var base: Long? = null
                for (sample in activeSession.channel) {
                    // Queued bytes are released for every dequeued sample, discarded ones
                    // included, so the backlog count stays balanced.
                    activeSession.queued.addAndGet(-sample.bytes.size.toLong())
                    if (activeSession.discard) continue
                    // Timestamps are rebased on the first video keyframe.
                    if (base == null) {
                        // Everything before the first video keyframe is dropped, audio included.
                        // With a keyframe at 10_000_000 µs, audio at 10_020_000 is written at
                        // 20_000.
                        if (!sample.video || !sample.key) continue
                        base = sample.time
                    }
                    val relative = sample.time - base
                    // Samples timed before the base, such as earlier audio, are dropped rather
                    // than written with negative times.
                    if (relative < 0) continue
                    val track = when {
                        sample.video -> videoTrack
                        audioTrack != null -> audioTrack
                        else -> continue
                    }
                    val info = BufferInfo(relative, sample.bytes.size, if (sample.key) C.BUFFER_FLAG_KEY_FRAME else 0)
                    activeMuxer.writeSampleData(track, ByteBuffer.wrap(sample.bytes), info)
                    if (sample.video) {
                        videoSamples++
                        lastVideoTime = maxOf(lastVideoTime, relative)
                    } else audioSamples++
                    bytes += sample.bytes.size
                    activeSession.processed.set(bytes)
                    // Progress is reported only while this session is current; after stop it is no
                    // longer current.
                    synchronized(lock) { if (session === activeSession) status(true, false, bytes, "Enregistrement en cours") }
                }
                synchronized(lock) {
                    // The loop ended because the channel was closed.
                    if (started) saving = true
                    if (session === activeSession) session = null
                }
                status(false, true, bytes, "Préparation du fichier MP4…")
                activeMuxer.close()
                muxer = null
                if (!activeSession.discard && started) {
                    // At 30 fps, 15 frames reach only about 466_666 µs and fail the 500_000
                    // threshold. An audio track with no samples fails too.
                    if (videoSamples < 2 || lastVideoTime < 500_000L || audioTrack != null && audioSamples == 0) {
                        throw SourceFailure("Capture trop courte ou sans pistes complètes. Attendez quelques secondes avant d’arrêter.")
                    }
                    verify(output)
                    save(output, entry.copy(mime = MimeTypes.VIDEO_MP4))
                    status(false, false, bytes, activeSession.reason ?: "Vidéo MP4 sauvegardée dans Mes vidéos.")
                }
            } catch (error: Exception) {
                // Cancellation is rethrown so the coroutine still cancels; finally still deletes
                // the file.
                if (error is CancellationException) throw error
                status(
                    false,
                    false,
                    bytes,
                    (error as? SourceFailure)?.message ?: "Impossible de finaliser l’enregistrement vidéo. Aucun fichier inutilisable n’a été ajouté.",
                )
            } finally {
                activeSession.channel.close()
                // This closes the muxer only when an error came before the normal close.
                runCatching { muxer?.close() }
                output?.delete()
                synchronized(lock) {
                    if (session === activeSession) session = null
                    // Clears starting only if no later start or stop has changed generation; stop
                    // already clears it itself.
                    if (!started && token == generation) starting = false
                    if (started) saving = false
                }
                if (activeSession.discard) status(false, false, bytes, activeSession.reason ?: "Enregistrement annulé.")
                publishAvailability()
            }
        }
    }

    /**
     * format runs first, so a format change can end the session before this sample is queued to
     * it.
     */
    fun sample(format: Format, input: ByteBuffer?, offset: Int, size: Int, timeUs: Long, flags: Int): Unit = synchronized(lock) {
        format(format)
        val activeSession = session ?: return
        // Codec config and end-of-stream buffers carry no sample data.
        if (input == null || size <= 0 ||
            flags and (MediaCodec.BUFFER_FLAG_CODEC_CONFIG or MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
        ) return
        // Oversized samples or bounds outside the buffer discard the whole recording instead of
        // dropping one frame.
        if (size > 8 * 1_048_576 || size > input.limit() - offset || offset < 0) {
            stop(discard = true, reason = "Une image est trop volumineuse pour l’enregistrement.")
            return
        }
        // Space is reserved before copying and released if the 32 MiB backlog limit would be
        // exceeded.
        if (activeSession.queued.addAndGet(size.toLong()) > 32 * 1_048_576L) {
            activeSession.queued.addAndGet(-size.toLong())
            stop(discard = true, reason = "Le stockage ne suit pas la vitesse d’enregistrement.")
            return
        }
        val bytes = ByteArray(size)
        // A duplicate reads the range without changing the caller's position or limit.
        val source = input.duplicate()
        source.position(offset)
        source.limit(offset + size)
        source.get(bytes)
        val video = format.sampleMimeType.orEmpty().startsWith("video/")
        val key = if (video) encodedKeyframe(bytes, format.sampleMimeType.orEmpty()) else true
        // trySend never suspends while lock is held. It fails when 128 samples are already waiting
        // or the channel is closed.
        val result = activeSession.channel.trySend(Sample(video, bytes, timeUs, key))
        if (result.isFailure) {
            activeSession.queued.addAndGet(-size.toLong())
            stop(discard = true, reason = "Le stockage ne suit pas la vitesse d’enregistrement.")
        }
    }

    /**
     * Raising generation also cancels a start still building its muxer, even when no session
     * exists yet.
     */
    fun stop(discard: Boolean = false, reason: String? = null): Unit = synchronized(lock) {
        generation++
        if (starting) {
            starting = false
        }
        val current = session ?: return
        current.discard = discard
        current.reason = reason
        session = null
        saving = true
        // The writer still drains samples already queued, writing them unless discard is set, and
        // then finalizes the file.
        current.channel.close()
        status(false, true, current.processed.get(), "Sauvegarde de l’enregistrement…")
    }
}
