/*
 * Wraps each codec adapter the upstream factory creates, so every clear input sample reaches the
 * recorder before the codec receives it. Adapters configured with crypto or DRM init data call
 * protectSource when created. A secure input buffer calls protectSource and is never copied, and
 * flush calls stopEncodedCapture before the codec flushes. All other calls go straight to the
 * wrapped adapter.
 */
package com.teltalia.recording

import androidx.media3.decoder.CryptoInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter

internal class RecordingCodecFactory(
    private val upstream: MediaCodecAdapter.Factory,
    val recorder: LiveRecorder,
) : MediaCodecAdapter.Factory {

    override fun createAdapter(configuration: MediaCodecAdapter.Configuration): MediaCodecAdapter =
        CopyingMediaCodecAdapter(
            original = upstream.createAdapter(configuration),
            recorder = recorder,
            configuration = configuration,
        ).also {
            // Runs only after the upstream adapter has been created, so a failed creation never
            // marks the source as protected.
            if (configuration.crypto != null || configuration.format.drmInitData != null) {
                recorder.protectSource()
            }
        }

    private class CopyingMediaCodecAdapter(
        private val original: MediaCodecAdapter,
        private val recorder: LiveRecorder,
        private val configuration: MediaCodecAdapter.Configuration,
    ) : MediaCodecAdapter by original {

        override fun queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
            // Reads the sample before queuing because, once queued, the input buffer belongs to
            // the codec.
            recorder.decoderSample(
                format = configuration.format,
                input = original.getInputBuffer(index),
                offset = offset,
                size = size,
                pts = presentationTimeUs,
                flags = flags,
            )
            original.queueInputBuffer(index, offset, size, presentationTimeUs, flags)
        }

        override fun queueSecureInputBuffer(
            index: Int,
            offset: Int,
            info: CryptoInfo,
            presentationTimeUs: Long,
            flags: Int,
        ) {
            recorder.protectSource()
            original.queueSecureInputBuffer(index, offset, info, presentationTimeUs, flags)
        }

        override fun flush() {
            recorder.stopEncodedCapture()
            original.flush()
        }
    }
}
