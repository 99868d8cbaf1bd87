/*
 * Finds the episode that follows the current one and decides when playback should switch to it.
 */
package com.teltalia.domain

fun nextEpisodeAfter(current: Media, episodes: List<Media>): Media? {
    if (current.kind != MediaKind.EPISODE || current.parentId.isEmpty()) return null
    // Siblings are episodes from the same source and parent, with duplicate ids removed, ordered
    // by season then episode.
    val siblings = episodes
        .filter { it.kind == MediaKind.EPISODE && it.sourceId == current.sourceId && it.parentId == current.parentId }
        .distinctBy { it.id }
        .sortedWith(compareBy<Media> { it.season }.thenBy { it.episode })
    val position = siblings.indexOfFirst { it.id == current.id }
    // Returns null when the current episode is missing from the list or is the last one.
    return if (position >= 0) siblings.getOrNull(position + 1) else null
}

fun episodeTransitionDue(positionMs: Long, durationMs: Long, ended: Boolean, creditsStartMs: Long, leadSeconds: Int): Boolean {
    if (ended) return true
    if (durationMs <= 0) return false
    // A credits start inside the duration takes priority. Otherwise the switch fires leadSeconds
    // before the end, but only for media longer than lead plus 5 s; e.g. 60 000 ms with lead 10
    // triggers at 50 000 ms.
    val creditsTrigger = creditsStartMs.takeIf { it > 0 && it < durationMs }
    val fallbackTrigger = durationMs.takeIf {
        leadSeconds > 0 && it > leadSeconds * 1_000L + 5_000L
    }?.minus(leadSeconds * 1_000L)
    return (creditsTrigger ?: fallbackTrigger)?.let { positionMs >= it } ?: false
}
