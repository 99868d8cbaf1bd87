/*
 * Exposes a ProtectedVideo.Reader as a platform MediaDataSource, passing random-access reads
 * straight through; closing this source closes the reader, so it owns that reader.
 */
package com.teltalia.recording

import android.media.MediaDataSource

internal class ProtectedMediaDataSource(
    private val reader: ProtectedVideo.Reader,
) : MediaDataSource() {

    override fun getSize(): Long = reader.size

    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int =
        reader.read(position, buffer, offset, size)

    override fun close() = reader.close()
}
