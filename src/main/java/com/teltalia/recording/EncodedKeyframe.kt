package com.teltalia.recording

import androidx.media3.common.MimeTypes

/**
 * Tells whether an Annex-B access unit holds a picture that starts decoding on its own: an H.264
 * IDR slice (NAL type 5) or an H.265 IRAP picture (NAL types 16 to 21). Other formats give false.
 */
fun encodedKeyframe(bytes: ByteArray, mime: String): Boolean {
    val h264 = mime == MimeTypes.VIDEO_H264
    if (!h264 && mime != MimeTypes.VIDEO_H265) return false
    var index = 0
    // Each NAL unit follows a 00 00 01 start code; a four-byte start code ends with the same three.
    while (index + 3 < bytes.size) {
        if (bytes[index] == 0.toByte() && bytes[index + 1] == 0.toByte() && bytes[index + 2] == 1.toByte()) {
            val header = bytes[index + 3].toInt()
            val type = if (h264) header and 0x1F else (header shr 1) and 0x3F
            if (if (h264) type == 5 else type in 16..21) return true
            index += 3
        } else {
            index++
        }
    }
    return false
}
