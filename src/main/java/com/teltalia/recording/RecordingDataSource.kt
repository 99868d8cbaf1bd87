/*
 * Wraps an upstream DataSource and copies its bytes to a LiveRecorder when the stream is MPEG-TS.
 * open resets per-stream state and checks the response headers, and read probes up to 1024 bytes
 * to find where the packets are aligned. Once that is found, it announces the source and appends
 * each read with its packet boundary.
 */
package com.teltalia.recording

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import com.teltalia.domain.TsRecordingPolicy
import java.io.ByteArrayOutputStream

/** DataSource-обёртка: передаёт в LiveRecorder данные, распознанные как MPEG-TS. */
class RecordingDataSource(
    private val upstream: DataSource,
    private val recorder: LiveRecorder,
    private val epoch: Long,
) : DataSource {
    private var allowed = false
    /**
     * Bytes passed through since open, counted only for eligible streams, so it shares its origin
     * with packetOffset.
     */
    private var position = 0L
    private val probe = ByteArrayOutputStream()
    /**
     * Stays -1 until probing finds the alignment; after that it is the stream offset of the first
     * packet.
     */
    private var packetOffset = -1

    override fun addTransferListener(transferListener: TransferListener) = upstream.addTransferListener(transferListener)

    override fun open(dataSpec: DataSpec): Long {
        // Resetting here lets one instance be opened again for a new stream without stale
        // alignment.
        probe.reset(); packetOffset = -1; position = 0L
        val result = upstream.open(dataSpec)
        allowed = TsRecordingPolicy.headersEligible(upstream.responseHeaders)
        return result
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val read = upstream.read(buffer, offset, length)
        if (read <= 0 || !allowed) return read
        // Probing stops at 1024 bytes; if no alignment is found by then, nothing from this stream
        // is recorded.
        if (packetOffset < 0 && probe.size() < 1024) {
            probe.write(buffer, offset, minOf(read, 1024 - probe.size()))
            packetOffset = TsRecordingPolicy.packetOffset(probe.toByteArray())
            if (packetOffset >= 0) recorder.sourceAvailable(true, epoch)
        }
        // Offset of the start of the next 188-byte TS packet in the current buffer
        if (packetOffset >= 0) recorder.append(
            epoch,
            buffer,
            offset,
            read,
            Math.floorMod(packetOffset - (position % 188).toInt(), 188),
        )
        // Advancing only after the append keeps the boundary relative to this buffer's start. For
        // example, packetOffset 4 and position 400 give floorMod(4-24,188)=168, which points at
        // the packet at stream byte 568.
        position += read
        return read
    }

    override fun getUri() = upstream.uri
    override fun getResponseHeaders() = upstream.responseHeaders
    override fun close() {
        // The finally block reports the source gone even when the upstream close throws.
        try { upstream.close() } finally { recorder.sourceAvailable(false, epoch) }
    }
}
