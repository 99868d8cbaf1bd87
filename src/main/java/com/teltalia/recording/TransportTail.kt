/*
 * Keeps the most recent MPEG-TS bytes in a fixed ring buffer and later writes them out starting on
 * a packet boundary; append fills the ring and writeTo replays it.
 */
package com.teltalia.recording

import java.io.OutputStream

/** Garde uniquement les derniers paquets MPEG-TS. */
class TransportTail {
    /**
     * A whole number of 188-byte packets, so wrapping around keeps packet boundaries at the same
     * offsets.
     */
    private val bytes = ByteArray(MAX_BYTES)
    /**
     * Total bytes ever stored; its value modulo the buffer size is the next write index.
     */
    private var written = 0L

    fun append(data: ByteArray, offset: Int, length: Int, alignment: Int) {
        // Au premier ajout, les octets précédant le premier paquet complet sont jetés.
        val start = if (written == 0L) alignment else 0
        var remaining = length - start
        if (remaining <= 0) return
        var offset = offset + start
        while (remaining > 0) {
            val index = (written % bytes.size).toInt()
            val count = minOf(remaining, bytes.size - index)
            data.copyInto(bytes, index, offset, offset + count)
            written += count
            offset += count
            remaining -= count
        }
    }

    fun writeTo(out: OutputStream): Long {
        // With 5,000,000 bytes written, begin is 864,000, aligned becomes 864,048, and 4,135,952
        // bytes are output.
        val begin = (written - bytes.size).coerceAtLeast(0)
        // Arrondi au début du prochain paquet complet.
        val aligned = (PACKET - 1 + begin) / PACKET * PACKET
        var position = aligned
        val length = (written - aligned).coerceAtLeast(0)
        while (position < written) {
            val index = (position % bytes.size).toInt()
            val count = minOf(written - position, (bytes.size - index).toLong()).toInt()
            out.write(bytes, index, count)
            position += count
        }
        return length
    }

    private companion object {
        const val PACKET = 188
        const val MAX_BYTES = PACKET * 22_000
    }
}
