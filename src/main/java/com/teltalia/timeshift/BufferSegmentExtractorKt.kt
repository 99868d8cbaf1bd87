@file:JvmName("BufferSegmentExtractorKt")

package com.teltalia.timeshift

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes

// Drops the max input size for H.264/H.265 video and audio tracks.
fun bufferedSegmentFormat(format: Format): Format =
    if (format.sampleMimeType in setOf(MimeTypes.VIDEO_H264, MimeTypes.VIDEO_H265) || format.sampleMimeType?.startsWith("audio/") == true)
        /**
         * Other formats, including those with a null MIME type, pass through unchanged.
         */
        format.buildUpon().setMaxInputSize(Format.NO_VALUE).build() else format
