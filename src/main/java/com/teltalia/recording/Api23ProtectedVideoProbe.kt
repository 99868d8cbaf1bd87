/*
 * Checks that a protected video is readable through a decrypting reader. MediaExtractor reads
 * bytes from a ProtectedMediaDataSource wrapped around the reader, and the first track with a
 * video MIME type is selected. That track's first sample must exist and must not carry the
 * encryption flag.
 */
package com.teltalia.recording

import android.media.MediaExtractor
import android.media.MediaFormat
import com.teltalia.domain.SourceFailure

/**
 * Hands the API-23 decrypting reader to MediaExtractor. The source lives only for this probe.
 */
object Api23ProtectedVideoProbe {
    internal fun verify(reader: ProtectedVideo.Reader) {
        val source = ProtectedMediaDataSource(reader)
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(source)
            VideoFiles.requireUnencrypted(extractor)
            val video = (0 until extractor.trackCount).firstOrNull { track ->
                extractor.getTrackFormat(track).getString(MediaFormat.KEY_MIME).orEmpty()
                    .startsWith("video/")
            } ?: throw SourceFailure("Le fichier ne contient aucune piste vidéo.")
            extractor.selectTrack(video)
            if (extractor.sampleTime < 0 ||
                extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_ENCRYPTED != 0) {
                throw SourceFailure("La piste vidéo est vide ou protégée.")
            }
        } finally {
            // Runs in finally on every path, releasing the extractor before closing the source it
            // reads from.
            extractor.release()
            source.close()
        }
    }
}
