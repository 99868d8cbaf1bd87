/*
 * Stores video bytes encrypted with AES-GCM in fixed-size chunks behind a 32-byte header, and
 * reads them back by plaintext position. Writer buffers appended bytes and seals each full chunk
 * into the file slot its index selects; it seals a partial last chunk only in finish. Reader maps
 * a position to a chunk, decrypts that whole chunk and keeps the most recent one for later reads.
 * Both sides build each chunk's cipher from the same header and chunk index, and both zero their
 * key copies on close.
 */
package com.teltalia.recording

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min

// File layout: a 32-byte header followed by AES-GCM sealed chunks of CHUNK bytes, each with a 16-byte tag.
internal object ProtectedVideo {
    const val CHUNK = 256 * 1024

    private const val HEADER = 32
    private const val TAG = 16
    private val magic = "KBEVID01".toByteArray(Charsets.US_ASCII)

    fun newKey() = ByteArray(32).also(SecureRandom()::nextBytes)

    /**
     * Checks the magic, the chunk size at offset 8 and the value 1 at offset 12; bytes 16 to 23
     * later serve as the nonce salt.
     */
    private fun header(file: RandomAccessFile): ByteArray {
        val value = ByteArray(HEADER)
        file.seek(0)
        file.readFully(value)
        val buffer = ByteBuffer.wrap(value)
        require(
            value.copyOfRange(0, magic.size).contentEquals(magic) &&
            buffer.getInt(8) == CHUNK &&
            buffer.getInt(12) == 1,
        ) { "Vidéo protégée invalide." }
        return value
    }

    /**
     * Converts a file size to a plaintext length: each sealed chunk carries a 16-byte tag, and a
     * trailing partial chunk must hold at least one data byte after its tag. Example: a body of
     * two sealed chunks plus 116 bytes gives 2 * 262144 + 100 = 524388.
     */
    fun length(size: Long): Long {
        val body = size - HEADER
        require(body >= 0)
        val sealed = CHUNK + TAG.toLong()
        val full = body / sealed
        val rest = body % sealed
        require(rest == 0L || rest > TAG) { "Vidéo protégée incomplète." }
        return full * CHUNK + if (rest == 0L) 0L else rest - TAG
    }

    private fun cipher(mode: Int, key: ByteArray, value: ByteArray, index: Long): Cipher {
        // The index must fit in 32 bits because only four bytes of it reach the nonce; toInt keeps
        // the low 32 bits for indexes above Int.MAX_VALUE.
        require(key.size == 32 && index in 0..UInt.MAX_VALUE.toLong())
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            // Nonce: 8 random header bytes followed by the chunk index.
            val salt = value.copyOfRange(16, 24)
            val nonce = ByteBuffer.allocate(12).put(salt).putInt(index.toInt()).array()
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG * 8, nonce))
            // Because the whole header and the index are authenticated, a chunk only decrypts
            // under its own header and in its own slot; otherwise the tag check fails.
            updateAAD(value)
            updateAAD(ByteBuffer.allocate(4).putInt(index.toInt()).array())
        }
    }

    class Writer(
        val file: File,
        key: ByteArray,
        resume: Boolean = false,
    ) : Closeable {
        private val key = key.copyOf()
        private val output = RandomAccessFile(file, "rw")
        private val buffer = ByteArray(CHUNK)
        private val header: ByteArray
        private var buffered = 0
        private var closed = false
        var committed = 0L
            private set

        init {
            require(key.size == 32)
            try {
                if (resume) {
                    header = header(output)
                    // Resuming accepts only whole sealed chunks. This keeps committed a multiple
                    // of CHUNK, so committed / CHUNK in seal names the next free slot and not an
                    // existing partial chunk.
                    require((output.length() - HEADER) % (CHUNK + TAG) == 0L)
                    committed = length(output.length())
                } else {
                    output.setLength(0)
                    header = ByteArray(HEADER).also(SecureRandom()::nextBytes)
                    magic.copyInto(header)
                    ByteBuffer.wrap(header).putInt(8, CHUNK).putInt(12, 1)
                    output.write(header)
                }
            } catch (exception: Exception) {
                output.close()
                this.key.fill(0)
                throw exception
            }
        }

        fun append(bytes: ByteArray, offset: Int = 0, count: Int = bytes.size) {
            check(!closed)
            require(offset >= 0 && count >= 0 && offset <= bytes.size - count)
            var position = offset
            val end = offset + count
            while (position < end) {
                val length = min(CHUNK - buffered, end - position)
                bytes.copyInto(buffer, buffered, position, position + length)
                position += length
                buffered += length
                if (buffered == CHUNK) seal()
            }
        }

        /**
         * Encrypts the buffered bytes as chunk committed / CHUNK at that chunk's fixed offset; a
         * full chunk takes CHUNK + 16 bytes on disk.
         */
        private fun seal() {
            val index = committed / CHUNK
            val encrypted = cipher(Cipher.ENCRYPT_MODE, key, header, index)
                .doFinal(buffer, 0, buffered)
            output.seek(HEADER + index * (CHUNK + TAG))
            output.write(encrypted)
            committed += buffered
            buffer.fill(0)
            buffered = 0
        }

        /**
         * Seals any partial chunk, syncs the file and closes the writer even if a step fails; the
         * returned length matches what a Reader reports. Calling close alone drops the unsealed
         * buffered bytes.
         */
        fun finish(): Long {
            try {
                if (buffered > 0) seal()
                output.fd.sync()
            } finally {
                close()
            }
            return committed
        }

        override fun close() {
            if (closed) return
            closed = true
            output.close()
            key.fill(0)
            buffer.fill(0)
            buffered = 0
        }
    }

    class Reader(
        file: File,
        key: ByteArray,
        expectedLength: Long? = null,
    ) : Closeable {
        private val key = key.copyOf()
        private val input = RandomAccessFile(file, "r")
        private val header: ByteArray
        private var closed = false
        private var cachedIndex = -1L
        private var cache = ByteArray(0)

        val size: Long

        init {
            try {
                header = header(input)
                size = length(input.length())
                // Rejects a file whose plaintext length differs from the figure the caller passed.
                if (expectedLength != null) {
                    require(size == expectedLength)
                }
            } catch (exception: Exception) {
                input.close()
                this.key.fill(0)
                throw exception
            }
        }

        /**
         * Synchronized because the file pointer and the single-chunk cache are shared. Returns -1
         * at or past the end; otherwise it copies as many bytes as count and the data allow,
         * across chunk borders: position 262100 with count 100 takes 44 bytes from chunk 0 and 56
         * from chunk 1.
         */
        @Synchronized
        fun read(position: Long, destination: ByteArray, offset: Int, count: Int): Int {
            check(!closed)
            require(position >= 0 && offset >= 0 && count >= 0 && offset <= destination.size - count)
            if (count == 0) return 0
            if (position >= size) return -1
            val end = position + min(count.toLong(), size - position)
            var current = position
            var copied = 0
            while (current < end) {
                val index = current / CHUNK
                if (cachedIndex != index) {
                    cache.fill(0)
                    // Reset before decrypting, so a failed tag check leaves no chunk marked as
                    // cached and the next read tries again.
                    cachedIndex = -1L
                    // The last chunk may be shorter than CHUNK, so its encrypted size is worked
                    // out from the plaintext size.
                    val logicalSize = min(CHUNK.toLong(), size - index * CHUNK)
                    val encrypted = ByteArray(logicalSize.toInt() + TAG)
                    input.seek(HEADER + index * (CHUNK + TAG))
                    input.readFully(encrypted)
                    cache = cipher(Cipher.DECRYPT_MODE, key, header, index).doFinal(encrypted)
                    cachedIndex = index
                }
                val from = (current % CHUNK).toInt()
                val length = min((end - current).toInt(), cache.size - from)
                System.arraycopy(cache, from, destination, offset + copied, length)
                current += length
                copied += length
            }
            return copied
        }

        @Synchronized
        override fun close() {
            if (closed) return
            closed = true
            input.close()
            cache.fill(0)
            key.fill(0)
        }
    }
}
