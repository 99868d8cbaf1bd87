/*
 * A Media3 renderer that does not decode: it reads encoded samples from its track and hands
 * formats and sample bytes to SegmentMux. The video instance accepts only video/ MIME types and
 * the audio instance only audio/. It always reports ready and ends once end-of-stream is read.
 */
package com.teltalia.timeshift

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.BaseRenderer
import androidx.media3.exoplayer.RendererCapabilities

@UnstableApi
internal class PacketRenderer(
    type: Int,
    private val mux: SegmentMux,
) : BaseRenderer(type) {
    /**
     * Holds one sample between render calls; pending means it was read but not yet forwarded.
     */
    private val input = DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL)
    private var pending = false
    private var ended = false

    override fun getName() = "KbePacket$trackType"

    override fun supportsFormat(format: Format) =
        if (trackType == C.TRACK_TYPE_VIDEO && format.sampleMimeType?.startsWith("video/") == true) {
            RendererCapabilities.create(C.FORMAT_HANDLED)
        } else if (trackType == C.TRACK_TYPE_AUDIO && format.sampleMimeType?.startsWith("audio/") == true) {
            RendererCapabilities.create(C.FORMAT_HANDLED)
        } else {
            RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE)
        }

    override fun isReady() = true
    override fun isEnded() = ended
    /**
     * A seek drops any held sample and clears the ended state.
     */
    override fun onPositionReset(positionUs: Long, joining: Boolean, sampleStreamIsResetToKeyFrame: Boolean) {
        pending = false; ended = false
    }

    override fun render(positionUs: Long, elapsedRealtimeUs: Long) {
        if (ended) return
        // Each call makes at most 200 passes, so one render call cannot loop forever.
        repeat(200) {
            if (!pending) {
                input.clear()
                val holder = formatHolder
                when (readSource(holder, input, 0)) {
                    C.RESULT_FORMAT_READ -> {
                        holder.format?.let { mux.format(trackType, it) }
                        // A format change is forwarded, and the loop moves to the next pass.
                        return@repeat
                    }
                    C.RESULT_BUFFER_READ -> {
                        if (input.isEndOfStream) { ended = true; return }
                        if (input.isEncrypted) {
                            // Encrypted samples fail playback with a DRM error code.
                            throw createRendererException(IllegalStateException("Flux protégé"), holder.format, PlaybackException.ERROR_CODE_DRM_UNSPECIFIED)
                        }
                        pending = true
                    }
                    else -> return
                }
            }
            // Samples over 200 ms ahead stay held: at position 1 000 000 µs, a sample at 1 250 000
            // waits until position reaches 1 050 000.
            if (input.timeUs > positionUs + 200_000) return
            input.flip()
            // Copies the bytes into a new array; empty samples are consumed without being
            // forwarded.
            input.data?.takeIf { it.remaining() > 0 }?.let { buffer ->
                ByteArray(buffer.remaining()).also(buffer::get)
                    .let { mux.sample(trackType, input.timeUs, input.isKeyFrame, it) }
            }
            pending = false
        }
    }
}
