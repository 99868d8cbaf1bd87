/*
 * Unit checks for the pure video-file helpers. One test feeds short byte runs to encodedKeyframe
 * under three codec types. The other converts a bundled transport stream into an MP4 in a
 * temporary directory, then runs verify on both files. Last, it checks that a stream with no media
 * fails cleanly.
 */
package com.teltalia.recording

import androidx.media3.common.MimeTypes
import com.teltalia.domain.SourceFailure
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
/** The file rules recordings and downloads rest on (J19-J21): keyframes, TS -> MP4, the video check. */
class VideoRulesTest {
    /**
     * Builds a byte array from Int literals so that values above 0x7F can be written without a
     * cast; toByte keeps the low 8 bits, so 0xAF becomes -81.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun keyframesAreIdrOrIrapPictures() {
        // The H.264 and H.265 pairs each give one true and one false case. The last call passes a
        // byte run from the H.264 true case under VP9 and expects false.
        assertTrue(encodedKeyframe(bytes(0, 0, 0, 1, 0x67, 0x42, 0, 0, 1, 0x65, 0x88), MimeTypes.VIDEO_H264))
        assertFalse(encodedKeyframe(bytes(0, 0, 0, 1, 0x41, 0x9A, 0, 0, 1, 0x01), MimeTypes.VIDEO_H264))
        assertTrue(encodedKeyframe(bytes(0, 0, 1, 0x40, 1, 0, 0, 1, 0x26, 1, 0xAF), MimeTypes.VIDEO_H265))
        assertFalse(encodedKeyframe(bytes(0, 0, 1, 0x02, 1, 0xD0), MimeTypes.VIDEO_H265))
        assertFalse(encodedKeyframe(bytes(0, 0, 1, 0x65, 0x88), MimeTypes.VIDEO_VP9))
    }

    @Test
    fun transportStreamBecomesAVerifiedMp4() {
        // Every file lives in this directory, and the finally block deletes it even when an
        // assertion fails.
        val dir = Files.createTempDirectory("kbe-video").toFile()
        try {
            val ts = File(dir, "in.ts").also { it.writeBytes(javaClass.getResource("/media/sample.ts")!!.readBytes()) }
            val mp4 = File(dir, "out.mp4")
            VideoFiles.transportToMp4(ts, mp4)
            // An MP4 starts with a box whose 4-byte size is followed by its type, so bytes 4 to 8
            // must read "ftyp".
            assertEquals("ftyp", mp4.readBytes().copyOfRange(4, 8).decodeToString())
            VideoFiles.verify(mp4)
            assertTrue(runCatching { VideoFiles.verify(ts) }.exceptionOrNull() is Exception)
            // Four 188-byte blocks, each starting with 0x47 and otherwise filled with -1 bytes;
            // converting them must fail with SourceFailure.
            File(dir, "empty.ts").apply { writeBytes(ByteArray(188 * 4) { if (it % 188 == 0) 0x47 else -1 }) }.let {
                assertTrue(runCatching { VideoFiles.transportToMp4(it, File(dir, "none.mp4")) }.exceptionOrNull() is SourceFailure)
            }
            // A failed conversion must not leave its ".parts" working file behind.
            assertFalse(File(dir, "none.mp4.parts").exists())
        } finally {
            dir.deleteRecursively()
        }
    }
}
