/*
 * Derives resolution tiers from titles to pick a stream variant by bandwidth, and compares media
 * items to decide whether they are the same video and whether a playback position can move between
 * them.
 */
package com.teltalia.domain

import kotlin.math.abs

/**
 * Tiers are tested highest first, so "4k 1080p" yields 2160; 0 means no recognized tag.
 */
fun videoQualityHeight(title: String): Int {
    val t = title.lowercase()
    return when {
        Regex("""\b(2160p?|4k|uhd)\b""").containsMatchIn(t) -> 2160
        Regex("""\b(1440p?|qhd)\b""").containsMatchIn(t) -> 1440
        Regex("""\b(1080p?|fhd)\b""").containsMatchIn(t) -> 1080
        Regex("""\b(720p?|hd)\b""").containsMatchIn(t) -> 720
        Regex("""\b(480p?|576p?|sd)\b""").containsMatchIn(t) -> 480
        else -> 0
    }
}

/**
 * Removes quality and codec tokens, then collapses each run of non-letter, non-digit characters to
 * one space, so titles differing only in such tags compare equal.
 */
fun videoIdentity(title: String): String = normalize(title)
    .replace(Regex("""\b(2160p?|1440p?|1080p?|720p?|576p?|480p?|4k|uhd|fhd|qhd|hd|sd|hevc|x26[45]|h26[45])\b"""), "")
    .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
    .trim()

fun sameVideo(a: Media, b: Media, parentA: Media? = null, parentB: Media? = null): Boolean {
    if (a.sourceId != b.sourceId || a.kind != b.kind || a.kind !in listOf(MediaKind.MOVIE, MediaKind.EPISODE)) return false
    if (a.id == b.id) return true
    return when (a.kind) {
        // Without both parents, episodes match only on identical ids.
        MediaKind.EPISODE -> a.season == b.season && a.episode > 0 && a.episode == b.episode && parentA != null && parentB != null && videoIdentity(parentA.title) == videoIdentity(parentB.title)
        // A shared IMDb id with matching original titles is enough; otherwise compare year and title.
        else -> if (!a.imdbId.isNullOrBlank() && a.imdbId == b.imdbId) {
            (!a.originalTitle.isNullOrBlank() && !b.originalTitle.isNullOrBlank() && videoIdentity(a.originalTitle!!) == videoIdentity(b.originalTitle!!)) ||
                ((a.year.isBlank() || b.year.isBlank() || a.year == b.year) && videoIdentity(a.title) == videoIdentity(b.title))
        } else {
            (a.year.isBlank() || b.year.isBlank() || a.year == b.year) && videoIdentity(a.title) == videoIdentity(b.title)
        }
    }
}

fun networkVideoQuality(items: List<Media>, bitsPerSecond: Long, currentId: String, degraded: Boolean): Media? {
    val current = items.firstOrNull { it.id == currentId }
    val currentHeight = videoQualityHeight(current?.qualityTitle?.takeIf { it.isNotBlank() } ?: current?.title.orEmpty())
    // Variants with no recognized tier are dropped; the stable sort keeps list order among equal
    // tiers.
    val sorted = items.filter { videoQualityHeight(it.qualityTitle.orEmpty().ifBlank { it.title }) > 0 }
        .sortedByDescending { videoQualityHeight(it.qualityTitle.orEmpty().ifBlank { it.title }) }
    // Returns the highest tier below the current one; an unknown currentId gives height 0, so
    // null.
    if (degraded) return sorted.firstOrNull { videoQualityHeight(it.qualityTitle.orEmpty().ifBlank { it.title }) < currentHeight }
    if (bitsPerSecond <= 0L) return null
    // Example: at 10,000,000 bps the budget is 7,000,000, so 1440 fails and the first 1080 entry
    // is returned.
    return sorted.firstOrNull { entry ->
        val height = videoQualityHeight(entry.qualityTitle.orEmpty().ifBlank { entry.title })
        val required = when {
            height >= 2160 -> 18_000_000L
            height >= 1440 -> 10_000_000L
            height >= 1080 -> 6_500_000L
            height >= 720  -> 3_200_000L
            else           -> 1_500_000L
        }
        // Keep a 30% bandwidth margin.
        required < bitsPerSecond * 0.7
    }
}

/**
 * A playback position carries over when both durations are known and
 * differ by at most two seconds.
 */
fun canCarryPosition(
    a: Media,
    b: Media,
    actualDuration: Long = 0L
): Boolean {
    if (a.id == b.id) return true
    // A positive actualDuration replaces a's stored duration; 3,600,000 against 3,601,500 differs
    // by 1,500 and carries over.
    val duration = actualDuration.takeIf { it > 0L } ?: a.durationMs
    if (duration <= 0L || b.durationMs <= 0L) return false
    return abs(duration - b.durationMs) <= 2_000L
}
