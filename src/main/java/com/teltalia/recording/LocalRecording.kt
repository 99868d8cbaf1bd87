/*
 * Immutable record of a saved capture, holding its ownership, profile, playback progress and
 * optional metadata.
 */
package com.teltalia.recording

data class LocalRecording constructor(
    val id: String,
    val title: String,
    val uri: String,
    val createdAt: Long,
    val bytes: Long = 0L,
    val owner: String = "guest",
    val profile: String = "main",
    val adult: Boolean = false,
    val mime: String? = null,
    val metadata: RecordingMetadata? = null,
    val protectedKey: String? = null,
    val legacyUri: String? = null,
    val watched: Boolean = false,
    val watchedAt: Long = 0L,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
) {
    /**
     * Falls back to the MPEG transport stream type when no MIME type is stored.
     */
    val mediaType: String get() = mime ?: "video/mp2t"
}
