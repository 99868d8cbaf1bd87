package com.teltalia.recording

import android.media.MediaExtractor
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.DiscardingTrackOutput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.mkv.MatroskaExtractor
import androidx.media3.extractor.mp4.Mp4Extractor
import androidx.media3.extractor.ts.TsExtractor
import com.teltalia.domain.SourceFailure
import com.teltalia.timeshift.SegmentMux
import java.io.EOFException
import java.io.File
import java.io.RandomAccessFile

/**
 * Checks and converts local video files. Files are parsed with media3's extractors, which read
 * plain files the same way on every device.
 */
object VideoFiles {
    private val matroska = byteArrayOf(0x1A, 0x45, 0xDF.toByte(), 0xA3.toByte())

    private fun protectedVideo() = SourceFailure("L’enregistrement des vidéos protégées est indisponible.")

    /**
     * Throws unless the MP4 or Matroska file has a video track whose first sample can be read and
     * is not encrypted.
     */
    fun verify(file: File) {
        val head = ByteArray(4)
        val isMatroska = file.inputStream().use { it.read(head) } == 4 && head.contentEquals(matroska)
        val extractor = if (isMatroska) MatroskaExtractor() else Mp4Extractor()
        var video = false
        var sample = false
        extractor.init(outputs { _, type ->
            if (type != C.TRACK_TYPE_VIDEO) DiscardingTrackOutput() else SampleOutput(
                { format -> if (format.drmInitData != null) throw protectedVideo(); video = true },
            ) { _, _, _, crypto -> if (crypto != null) throw protectedVideo(); sample = true }
        })
        try {
            read(file, extractor) { sample }
        } finally {
            extractor.release()
        }
        if (!video) throw SourceFailure("Le fichier ne contient aucune piste vidéo.")
        if (!sample) throw SourceFailure("La piste vidéo est vide ou protégée.")
    }

    /** Throws when the opened file carries DRM data. */
    fun requireUnencrypted(extractor: MediaExtractor) {
        if (extractor.drmInitData != null) throw protectedVideo()
    }

    /**
     * Rewrites an MPEG-TS capture as MP4, keeping its first video track and its first audio track
     * when MP4 can hold that audio. The output starts at the first video keyframe.
     */
    fun transportToMp4(input: File, output: File) {
        val parts = File("${output.path}.parts").apply { deleteRecursively(); mkdirs() }
        try {
            val segments = mutableListOf<File>()
            val mux = SegmentMux(parts, Long.MAX_VALUE / 1_000) { file, _ -> segments += file }
            val chosen = HashMap<Int, Int>()
            val extractor = TsExtractor()
            extractor.init(outputs { id, type ->
                if (type != C.TRACK_TYPE_VIDEO && type != C.TRACK_TYPE_AUDIO || chosen.getOrPut(type) { id } != id) {
                    DiscardingTrackOutput()
                } else SampleOutput({ mux.format(type, it) }) { timeUs, flags, bytes, crypto ->
                    if (crypto != null) throw protectedVideo()
                    mux.sample(type, timeUs, flags and C.BUFFER_FLAG_KEY_FRAME != 0, bytes)
                }
            })
            try {
                read(input, extractor) { false }
            } finally {
                extractor.release()
            }
            mux.finish()
            // A second part only follows a track format change during the capture; the first is kept.
            val first = segments.firstOrNull() ?: throw SourceFailure("Aucune capture exploitable n’a été enregistrée.")
            check(first.renameTo(output))
        } finally {
            parts.deleteRecursively()
        }
    }

    private fun outputs(track: (Int, Int) -> TrackOutput) = object : ExtractorOutput {
        override fun track(id: Int, type: Int) = track(id, type)
        override fun endTracks() = Unit
        override fun seekMap(seekMap: SeekMap) = Unit
    }

    /** Feeds the file to the extractor, following its seeks, until the end or until done. */
    private fun read(file: File, extractor: Extractor, done: () -> Boolean) {
        RandomAccessFile(file, "r").use { source ->
            val reader = DataReader { buffer, offset, length -> source.read(buffer, offset, length) }
            var input: ExtractorInput = DefaultExtractorInput(reader, 0, source.length())
            val position = PositionHolder()
            while (!done()) {
                when (extractor.read(input, position)) {
                    Extractor.RESULT_END_OF_INPUT -> return
                    Extractor.RESULT_SEEK -> {
                        source.seek(position.position)
                        input = DefaultExtractorInput(reader, position.position, source.length())
                    }
                }
            }
        }
    }

    /** Collects each sample's bytes and hands them over with the sample's time, flags and crypto data. */
    private class SampleOutput(
        private val onFormat: (Format) -> Unit,
        private val onSample: (Long, Int, ByteArray, TrackOutput.CryptoData?) -> Unit,
    ) : TrackOutput {
        private var data = ByteArray(64 * 1024)
        private var length = 0

        private fun room(extra: Int) {
            if (length + extra > data.size) data = data.copyOf(maxOf(data.size * 2, length + extra))
        }

        override fun format(format: Format) = onFormat(format)

        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
            room(length)
            val read = input.read(data, this.length, length)
            if (read == C.RESULT_END_OF_INPUT) {
                if (allowEndOfInput) return read
                throw EOFException()
            }
            this.length += read
            return read
        }

        override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
            room(length)
            data.readBytes(this.data, this.length, length)
            this.length += length
        }

        // The sample is the size bytes that end offset bytes before the data received so far.
        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
            val from = length - offset - size
            onSample(timeUs, flags, data.copyOfRange(from, from + size), cryptoData)
            data.copyInto(data, 0, length - offset, length)
            length = offset
        }
    }
}
