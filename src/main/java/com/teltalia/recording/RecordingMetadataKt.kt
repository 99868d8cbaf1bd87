/*
 * Builds recording metadata from media, picks a French section label per kind, and groups
 * recordings for display, merging episodes that share a series title.
 */
@file:JvmName("RecordingMetadataKt")

package com.teltalia.recording

import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import java.text.Normalizer
import java.util.Locale

fun recordingMetadata(media: Media, parent: Media? = null): RecordingMetadata {
    // The parent counts only if it is the episode's series from the same source; otherwise there
    // is no series title and the episode's own poster is used.
    val owner = parent?.takeIf {
        media.kind == MediaKind.EPISODE &&
            it.id == media.parentId &&
            it.sourceId == media.sourceId &&
            it.kind == MediaKind.SERIES
    }
    return RecordingMetadata(media.kind, owner?.poster?.takeIf { it.isNotBlank() } ?: media.poster, owner?.title.orEmpty(), media.season, media.episode, media.sourceId, media.id)
}

/**
 * Metadata that is null falls into "Autres enregistrements".
 */
fun recordingSection(metadata: RecordingMetadata?) = when (metadata?.kind) {
    MediaKind.EPISODE, MediaKind.SERIES -> "Séries"
    MediaKind.MOVIE -> "Films"
    MediaKind.LIVE -> "Télévision"
    null -> "Autres enregistrements"
}

fun recordingGroups(rows: List<LocalRecording>): List<RecordingGroup> =
    rows.groupBy {
        val title = it.metadata?.seriesTitle.orEmpty()
        // Titles are normalized so that " Lost" and "lost" share one group, while every other row
        // gets its own group keyed by its id.
        if (it.metadata?.kind == MediaKind.EPISODE && title.isNotBlank()) "series:${Normalizer.normalize(title, Normalizer.Form.NFKC).trim().lowercase(Locale.ROOT)}"
        else "video:${it.id}"
    }.map { (key, values) ->
        RecordingGroup(key, if (key.startsWith("series:")) values.first().metadata!!.seriesTitle else values.first().title, key.startsWith("series:"), values)
    }
