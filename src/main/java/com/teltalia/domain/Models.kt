/*
 * Helpers for catalog media. normalize folds text to accent-free lowercase, and the adult and
 * quality checks work on that form. canAccess combines hidden categories with adult gating.
 * continueEntries turns playback states into resume rows, mapping episodes to their series.
 */
package com.teltalia.domain

import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale

/**
 * The id is the source id, a colon and 24 hex characters from the first 12 SHA-256 bytes, so a key
 * always yields the same id.
 */
fun stableId(sourceId: String, key: String): String = sourceId + ":" + MessageDigest.getInstance("SHA-256")
    .digest(key.toByteArray()).take(12).joinToString("") { "%02x".format(it) }

fun normalize(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFD)
    .replace(Regex("\\p{M}+"), "").lowercase(Locale.ROOT)

/**
 * The term must stand alone, so "Adultes" matches but "adulthood" does not.
 */
fun isAdult(title: String, category: String): Boolean =
    Regex("(^|[^a-z])(xxx|adult[eos]*|porn[o]*|18\\+)([^a-z]|$)").containsMatchIn(normalize("$category $title"))

/**
 * Drops quality and language tags, so "Film HD" and "Film 1080p" both become "film".
 */
fun qualityGroup(title: String): String = normalize(title)
    .replace(Regex("\\b(uhd|fhd|hd|sd|4k|1080p|720p|2160p|vf|vostfr|vost)\\b"), "")
    .replace(Regex("[^a-z0-9]+"), " ").trim()

/**
 * A hidden category blocks everything; adult items also need a non-child profile and unlocked.
 */
fun canAccess(media: Media, profile: Profile, unlocked: Boolean, hidden: Set<String> = emptySet()): Boolean =
    !categoryHidden(hidden, media.kind, media.category) && (!media.adult || (!profile.child && unlocked))

/**
 * Episodes use the SERIES key, so hiding a series category also hides its episodes.
 */
fun categoryKey(kind: MediaKind, category: String): String = "${if (kind == MediaKind.EPISODE) "SERIES" else kind.name}::$category"

fun categoryHidden(hidden: Set<String>, kind: MediaKind, category: String): Boolean =
    category in hidden || categoryKey(kind, category) in hidden

// Most recently updated first; episodes are shown under their series, and each display item only once.
fun continueEntries(media: List<Media>, states: Map<String, PlaybackState>): List<ContinueEntry> {
    val byId = media.associateBy { it.id }
    val seen = HashSet<String>()
    return states.values.asSequence()
        .filter { it.positionMs > 0 && !it.watched && !it.continueHidden && !reachedResumeEnd(it.positionMs, it.durationMs) }
        .sortedByDescending { it.updatedAt }
        .mapNotNull { playback ->
            val playable = byId[playback.mediaId] ?: return@mapNotNull null
            if (playable.kind != MediaKind.MOVIE && playable.kind != MediaKind.EPISODE) return@mapNotNull null
            // If the parent series is missing from the list, the episode itself is displayed.
            val display = if (playable.kind == MediaKind.EPISODE) byId[playable.parentId] ?: playable else playable
            // Since states are sorted newest first, the latest state per display item wins.
            if (!seen.add(display.id)) return@mapNotNull null
            ContinueEntry(display, playable, playback)
        }
        .toList()
}
