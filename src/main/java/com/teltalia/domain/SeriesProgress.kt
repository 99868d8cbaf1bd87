package com.teltalia.domain

/**
 * Pairs a summary with an optional next Media; null means none.
 */
data class SeriesProgress(
    val summary: SeriesSummary,
    val next: Media?
)

fun episodeSeen(m: Media, states: Map<String, PlaybackState>): Boolean {
    // An episode with no stored state counts as unseen.
    val s = states[m.id] ?: return false
    return s.watched || reachedResumeEnd(s.positionMs, s.durationMs)
}

/** Episodes are ordered by season/episode/id; resume prefers the most recently
 *  updated partially watched episode, otherwise starts from the first unseen episode. */
fun seriesProgress(episodes: List<Media>, states: Map<String, PlaybackState>, complete: Boolean): SeriesProgress {
    val eps = episodes.sortedWith(compareBy({ it.season }, { it.episode }, { it.id }))
    val seen = eps.count { episodeSeen(it, states) }
    // Partial means unseen with a positive position; missing updatedAt ranks as 0.
    val partial = eps
        .filter { !episodeSeen(it, states) && (states[it.id]?.positionMs ?: 0L) > 0L }
        .maxByOrNull { states[it.id]?.updatedAt ?: 0L }
    // Null when the list is empty or every episode is seen.
    val next = partial ?: eps.firstOrNull { !episodeSeen(it, states) }
    return SeriesProgress(SeriesSummary(eps.size, seen, eps.size - seen, complete), next)
}
