/*
 * Serves Media3 reads from a ProtectedVideo.Reader that resolve returns for each open, so the
 * player receives decrypted bytes of the requested range. open checks the start against the
 * reader's plaintext size and fixes the byte budget; read moves position and remaining forward
 * together and reports end of input once remaining reaches zero. open must come before read, and
 * close does nothing unless an open succeeded.
 */
package com.teltalia.recording

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException
import kotlin.math.min

internal class ProtectedDataSource(
    private val resolve: (Uri) -> ProtectedVideo.Reader,
) : BaseDataSource(false) {
    private var reader: ProtectedVideo.Reader? = null
    private var uri: Uri? = null
    private var position = 0L
    private var remaining = 0L

    @Throws(IOException::class)
    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        val opened = resolve(dataSpec.uri)
        // A start equal to size is allowed and leaves zero bytes remaining; a start beyond it
        // closes the new reader before failing, so the reader is not leaked.
        if (dataSpec.position > opened.size) {
            opened.close()
            throw IOException("Position vidéo invalide.")
        }
        reader = opened
        uri = dataSpec.uri
        position = dataSpec.position
        // Example: size 1000 and start 200 give 800 for an unset length, and a length of 1000 is
        // clamped to 800.
        remaining = if (dataSpec.length == C.LENGTH_UNSET.toLong()) {
            opened.size - position
        } else {
            min(dataSpec.length, opened.size - position)
        }
        transferStarted(dataSpec)
        return remaining
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        val read = reader!!.read(position, buffer, offset, min(length.toLong(), remaining).toInt())
        if (read > 0) {
            position += read
            remaining -= read
            bytesTransferred(read)
        }
        return read
    }

    override fun getUri(): Uri? = uri

    @Throws(IOException::class)
    override fun close() {
        if (reader == null) return
        reader?.close()
        reader = null
        uri = null
        transferEnded()
    }
}
