/*
 * Chooses a random featured movie or series for the home screen, and ranks a live channel's replay
 * support by whether its catch-up template can be filled and parsed as a URL.
 */
package com.teltalia.domain

import java.net.URI
import kotlin.random.Random

fun chooseHomeFeature(items: List<Media>, previousId: String = "", random: Random = Random.Default): Media? {
    val recent = items
        .filter { it.kind == MediaKind.MOVIE || it.kind == MediaKind.SERIES }
        .distinctBy { it.id }
        .sortedByDescending { it.added }
        .take(30)
    val illustrated = recent.filter { it.backdrop.isNotBlank() || it.poster.isNotBlank() }.ifEmpty { recent }
    // Excluding previousId avoids featuring the same item twice in a row, unless it is the only
    // candidate left.
    val choices = illustrated.filterNot { it.id == previousId }.ifEmpty { illustrated }
    return choices.randomOrNull(random)
}

fun replayMode(media: Media): Int = when {
    // Returns 0 for non-live media or no catch-up days, 2 when the template passes
    // usableReplayTemplate, otherwise 1.
    media.kind != MediaKind.LIVE || media.catchupDays <= 0 -> 0
    usableReplayTemplate(media.catchupTemplate) -> 2
    else -> 1
}

fun usableReplayTemplate(template: String): Boolean {
    if (template.isBlank() || template.contains("\${")) return false
    val tokens = Regex("""\{([^}]+)\}""").findAll(template).map { it.groupValues[1] }.toList()
    if (tokens.none { it == "utc" || it == "start" }) return false
    // Every placeholder must be utc, utcend, duration or start, and utc or start must appear.
    if (tokens.any { it !in setOf("utc", "utcend", "duration", "start") }) return false
    return runCatching {
        val sample = template.replace(Regex("""\{[^}]+\}"""), "1700000000")
        val uri = URI(sample)
        uri.scheme?.lowercase() in setOf("http", "https") && !uri.host.isNullOrBlank()
    }.getOrDefault(false)
}
