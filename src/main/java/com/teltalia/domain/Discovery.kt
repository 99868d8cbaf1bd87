/*
 * Text helpers for discovery: splitting person lists, building normalized search text, and merging
 * a fresh media record over an older copy.
 */
package com.teltalia.domain

/**
 * Splits on commas, semicolons, pipes or newlines, drops placeholder words after normalizing, and
 * removes duplicates by normalized form, keeping the first 100; e.g. "A, B;A" gives [A, B].
 */
fun personNames(value: String): List<String> =
    value.split(Regex("[,;|\\n]+"))
        .map { it.trim() }
        .filter { it.isNotEmpty() && normalize(it) !in setOf("n/a", "null", "unknown", "inconnu") }
        .distinctBy(::normalize)
        .take(100)

fun Media.searchText(): String = normalize((listOf(title) + cast.orEmpty()).joinToString(" "))

/**
 * Each incoming field wins unless it is blank, zero or empty, in which case the previous value
 * fills in. Both timestamps take the later of the two.
 */
fun mergeDiscovery(incoming: Media, previous: Media?): Media {
    if (previous == null) return incoming
    val checked = maxOf(incoming.metadataCheckedAt, previous.metadataCheckedAt)
    return incoming.copy(
        backdrop = incoming.backdrop.ifBlank { previous.backdrop },
        description = incoming.description.ifBlank { previous.description },
        durationMs = incoming.durationMs.takeIf { it > 0L } ?: previous.durationMs,
        trailer = incoming.trailer.ifBlank { previous.trailer },
        creditsStartMs = incoming.creditsStartMs.takeIf { it > 0L } ?: previous.creditsStartMs,
        episodeIndexCompleteAt = maxOf(incoming.episodeIndexCompleteAt, previous.episodeIndexCompleteAt),
        cast = incoming.cast?.takeIf { it.isNotEmpty() } ?: previous.cast,
        genres = incoming.genres?.takeIf { it.isNotEmpty() } ?: previous.genres,
        directors = incoming.directors?.takeIf { it.isNotEmpty() } ?: previous.directors,
        metadataCheckedAt = checked
    )
}
