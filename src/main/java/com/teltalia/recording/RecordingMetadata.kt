/*
 * Describes a recording's media kind, poster, series placement and ids, with empty or zero
 * defaults.
 */
package com.teltalia.recording

import com.teltalia.domain.MediaKind

data class RecordingMetadata(
    val kind: MediaKind,
    val poster: String = "",
    val seriesTitle: String = "",
    val season: Int = 0,
    val episode: Int = 0,
    val sourceId: String = "",
    val mediaId: String? = null,
)
