/*
 * Looks up database media by the recordings' titles, keeps only entries the active profile may
 * open, and groups them by title; each recording then gets metadata only when its candidates
 * agree, and all results reach the recorder in one call.
 */
package com.teltalia.ui

import android.content.Context

import com.teltalia.KbeApp
import com.teltalia.domain.canAccess
import com.teltalia.recording.LiveRecorder
import com.teltalia.recording.LocalRecording
import com.teltalia.recording.recordingMetadata

/**
 * Attache les métadonnées Media aux enregistrements qui n'en ont pas. Seuls les
 * médias déjà réellement accessibles au profil actif servent de source.
 */
suspend fun attachRecordingMetadata(
    context: Context,
    missing: List<LocalRecording>,
    recorder: LiveRecorder,
    state: UiState,
) {
    val db = (context.applicationContext as KbeApp).database
    val candidates = db.recordingCandidates(missing.map { it.title })
        .filter { canAccess(it, state.profile, state.unlocked, state.hidden) }
        .groupBy { it.title }
    // Example: two candidates for one title that differ only in episode give two distinct triples,
    // so singleOrNull yields null and that recording is skipped, as is one with no candidates.
    val met = missing.mapNotNull { recording ->
        val uniqueMetadata = candidates[recording.title].orEmpty().map { media ->
            val parent = media.parentId?.takeIf(String::isNotBlank)?.let(db::media)
            recordingMetadata(media, parent)
        }.distinctBy { Triple(it.kind, it.seriesTitle, it.season to it.episode) }.singleOrNull()
        uniqueMetadata?.let { recording.id to it }
    }.toMap()
    recorder.attachMetadata(met)
}
