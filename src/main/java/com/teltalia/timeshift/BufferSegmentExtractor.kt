/*
 * Wraps another extractor, an MP4 one by default, and forwards every call unchanged except init,
 * where each track output is wrapped so every Format it announces passes through
 * bufferedSegmentFormat first.
 */
package com.teltalia.timeshift

import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.mp4.Mp4Extractor
import androidx.media3.common.Format

class BufferSegmentExtractor(private val extractor: Extractor = Mp4Extractor()) : Extractor {

    override fun init(output: ExtractorOutput) {
        // Delegation sends all other output calls, such as endTracks and seekMap, to the real
        // output; only track is intercepted.
        extractor.init(object : ExtractorOutput by output {
            override fun track(id: Int, type: Int): TrackOutput {
                val target = output.track(id, type)
                // Samples still go straight to the real track output; only format is rewritten.
                return object : TrackOutput by target {
                    override fun format(format: Format) {
                        target.format(bufferedSegmentFormat(format))
                    }
                }
            }
        })
    }

    override fun sniff(input: ExtractorInput) =
        extractor.sniff(input)

    override fun read(input: ExtractorInput, position: PositionHolder) =
        extractor.read(input, position)

    override fun seek(position: Long, timeUs: Long) =
        extractor.seek(position, timeUs)

    override fun release() =
        extractor.release()
}
