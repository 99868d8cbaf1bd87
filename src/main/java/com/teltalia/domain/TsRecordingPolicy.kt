package com.teltalia.domain

import java.net.URI

object TsRecordingPolicy {
    fun requestEligible(kind: MediaKind, url: String): Boolean = try {
        val uri = URI(url)
        kind == MediaKind.LIVE &&
            uri.scheme?.lowercase() in listOf("http", "https") &&
            uri.path.orEmpty().lowercase().endsWith(".ts")
    } catch (_: Exception) {
        // Unparseable URLs are treated as not eligible.
        false
    }

    /** Manifest, HTML and JSON responses are not direct transport streams. */
    fun headersEligible(headers: Map<String, List<String>>): Boolean {
        // The header name matches in any case, only its first value is checked, and a missing
        // header passes.
        val mime = headers.entries.firstOrNull { it.key.equals("content-type", true) }
            ?.value?.firstOrNull().orEmpty().lowercase()
        return !(mime.contains("mpegurl") || mime.contains("dash") ||
            mime.contains("html") || mime.contains("json"))
    }

    /** First offset within one packet length where three consecutive 188-byte packets start with the sync byte. */
    fun packetOffset(bytes: ByteArray): Int = (0 until minOf(188, bytes.size)).firstOrNull { offset ->
        offset + 376 < bytes.size &&
            bytes[offset] == 0x47.toByte() &&
            bytes[offset + 188] == 0x47.toByte() &&
            bytes[offset + 376] == 0x47.toByte()
    } ?: -1

    /**
     * Needs offset + 377 bytes, so at least 377 bytes in all.
     */
    fun hasTransportPackets(bytes: ByteArray): Boolean = packetOffset(bytes) >= 0
}
