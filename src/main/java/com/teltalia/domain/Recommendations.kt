/*
 * Recommendations ranks catalogue movies and series against seed titles, taken from a context item
 * or from the viewer's playback states. Features turns each title into normalized cast, director,
 * genre and category keys plus a capped set of synopsis words. affinity scores one seed and
 * candidate pair by its strongest shared trait, and rank adds up the weighted scores for each
 * candidate. rank then drops titles the viewer has already engaged with and repeated editions,
 * sorts the rest, and applies the per-kind limit and the total limit. When there are no seeds,
 * rating plus recency replaces affinity.
 */
package com.teltalia.domain

object Recommendations {
    private val stopWords = setOf(
        "dans", "avec", "pour", "leur", "leurs", "elle", "elles", "cette", "sont", "plus", "mais", "tout",
        "that", "with", "from", "this", "have", "film", "serie", "series", "movie", "demonstration", "catalogue", "fictif",
    )
    /**
     * Any run of characters that are neither letters nor digits splits words, so punctuation and
     * spaces never become tokens.
     */
    private val wordSeparator = Regex("[^\\p{L}0-9]+")
    /**
     * These values are checked against the normalized category and block the weak category-only
     * match.
     */
    private val genericCategories = setOf("autres", "jellyfin", "films", "series", "movies", "all", "tous")

    /**
     * The maps key normalized names to their original spelling, so a match can show the name as
     * written. text is lazy and is built only when a synopsis comparison runs.
     */
    private class Features(val media: Media) {
        val actors = media.cast.orEmpty().associateBy { normalize(it) }
        val directors = media.directors.orEmpty().associateBy { normalize(it) }
        val genres = media.genres.orEmpty().associateBy { normalize(it) }
        val category = normalize(media.category)
        val text by lazy { words(media) }

        private companion object {
            /**
             * take(48) runs before toSet, so repeated words count toward the 48 and the set can
             * hold fewer.
             */
            fun words(media: Media): Set<String> = normalize(media.description)
                .split(wordSeparator)
                .asSequence()
                .filter { it.length >= 4 && it !in stopWords }
                .take(48)
                .toSet()
        }
    }

    /**
     * Returns the original-spelled value of the first key in a that also appears in b, or null
     * when the two share nothing.
     */
    private fun matching(a: Map<String, String>, b: Map<String, String>): String? = a.entries.firstOrNull { it.key in b }?.value

    // Shared cast beats shared direction beats shared genre; synopsis overlap and category are weaker fallbacks.
    private fun affinity(seed: Features, candidate: Features, compareText: Boolean): Pair<Double, String>? {
        val actor = matching(seed.actors, candidate.actors)
        val director = matching(seed.directors, candidate.directors)
        val genre = matching(seed.genres, candidate.genres)
        val primary = when {
            actor != null -> 14.0 to "Avec $actor"
            director != null -> 10.0 to "Même réalisation : $director"
            genre != null -> 7.0 to "Même genre : $genre"
            else -> null
        }
        // Only actor plus genre earns the 3.0 bonus, so that pair scores 17. A shared director
        // plus genre stays at 10.
        if (primary != null) return (primary.first + if (actor != null && genre != null) 3.0 else 0.0) to primary.second
        if (compareText) {
            val shared = seed.text.count { it in candidate.text }
            // This is a Jaccard ratio, and coercion guards against an empty union. With 4 shared
            // words and sets of 10 and 12, the union is 18 and 4/18 ≈ 0.22 passes.
            val union = (seed.text.size + candidate.text.size - shared).coerceAtLeast(1)
            if (shared >= 3 && shared.toDouble() / union >= 0.15) return 4.0 to "Synopsis similaire à « ${seed.media.title} »"
        }
        if (seed.category.isNotBlank() && seed.category == candidate.category && seed.category !in genericCategories) return 2.0 to "Même catégorie : ${seed.media.category}"
        return null
    }

    fun rank(
        catalogue: List<Media>,
        states: Map<String, PlaybackState>,
        context: Media? = null,
        history: List<Media> = emptyList(),
        limit: Int = 20,
        perKindLimit: Int? = null,
        checkCancelled: () -> Unit = {},
    ): List<Suggestion> {
        // When an id appears in both lists, the history entry replaces the catalogue entry.
        val all = (catalogue + history).associateBy { it.id }
        // An episode resolves to its parent series if that parent is known, and otherwise to
        // itself.
        fun parentOf(media: Media): Media = if (media.kind == MediaKind.EPISODE) all[media.parentId] ?: media else media
        fun groupOf(media: Media): String = "${media.kind.name}:${qualityGroup(media.title)}:${media.year}"
        val engaged = states.values
            .filter { it.watched || it.positionMs > 0 }
            .mapNotNull { all[it.mediaId] }
            .map(::parentOf)
            .mapTo(hashSetOf()) { it.id }

        // A state becomes a seed if it is a favorite, watched, at least 10% played, or played for
        // five minutes. Its weight is 5, 3 or 1 in that order. distinctBy keeps the most recent
        // state per parent, and only the first six seeds compare synopses.
        val seeds = if (context != null) {
            listOf(parentOf(context) to 1.0)
        } else {
            val kinds = setOf(MediaKind.MOVIE, MediaKind.SERIES, MediaKind.EPISODE)
            states.values.asSequence()
                .filter { state ->
                    val media = all[state.mediaId] ?: return@filter false
                    media.kind in kinds && (state.favorite || state.watched || state.durationMs > 0 && state.positionMs >= state.durationMs / 10 || state.positionMs >= 300_000)
                }
                .sortedByDescending { it.updatedAt }
                .take(120)
                .mapNotNull { state -> all[state.mediaId]?.let { parentOf(it) to if (state.favorite) 5.0 else if (state.watched) 3.0 else 1.0 } }
                .distinctBy { it.first.id }
                .toList()
        }.mapIndexed { index, (media, weight) -> Triple(Features(media), weight, index < 6) }

        // These group keys also exclude other editions of a title the viewer engaged with.
        val engagedGroups = states.values
            .filter { it.watched || it.positionMs > 0 }
            .mapNotNull { all[it.mediaId] }
            .map(::parentOf)
            .mapTo(hashSetOf()) { groupOf(it) }
        val contextGroup = context?.let(::parentOf)?.let(::groupOf)
        val contextId = context?.let(::parentOf)?.id
        var checks = 0
        val kindCounts = mutableMapOf<MediaKind, Int>()
        // After scoring, the sort puts the highest score first with the title as tie-breaker.
        // distinctBy keeps the best entry per group, and the kind counter only grows while it is
        // below perKindLimit.
        val ranked = catalogue.asSequence()
            .filter { it.kind == MediaKind.MOVIE || it.kind == MediaKind.SERIES }
            .filter {
                it.id != contextId &&
                    it.id !in engaged &&
                    groupOf(it) !in engagedGroups &&
                    groupOf(it) != contextGroup &&
                    states[it.id]?.favorite != true
            }
            .mapNotNull { media ->
                if (++checks % 128 == 0) checkCancelled()
                if (seeds.isEmpty()) {
                    // Without any viewing history, fall back to rating plus recency.
                    val rating = media.rating.toDoubleOrNull() ?: 0.0
                    val reason = when {
                        rating > 0.0 -> "Bien noté dans votre catalogue"
                        media.added > 0 -> "Ajout récent à votre catalogue"
                        else -> "À découvrir dans votre catalogue"
                    }
                    // Added time is clamped, so recency adds at most 1. For example, added
                    // 1_000_000_000 with rating "7.5" scores 8.0.
                    Triple(media, media.added.coerceIn(0, 2_000_000_000L).toDouble() / 2_000_000_000.0 + rating, reason)
                } else {
                    val features = Features(media)
                    // A favorite seed sharing an actor gives 5 × 14 = 70. The total sums every
                    // seed's score, and the reason comes from the single largest source.
                    val sources = seeds.mapNotNull { (seed, weight, compareText) ->
                        affinity(seed, features, compareText)?.let { (score, reason) -> weight * score to reason }
                    }
                    if (sources.isEmpty()) null
                    else Triple(media, sources.sumOf { it.first }, sources.maxBy { it.first }.second)
                }
            }
            .sortedWith(compareByDescending<Triple<Media, Double, String>> { it.second }.thenBy { normalize(it.first.title) })
            .distinctBy { (media, _) -> "${media.kind.name}:${qualityGroup(media.title)}:${media.year}" }
            .filter { (media, _) -> perKindLimit == null || kindCounts.getOrDefault(media.kind, 0).also { if (it < perKindLimit) kindCounts[media.kind] = it + 1 } < perKindLimit }
            .take(limit)
            .map { Suggestion(it.first, it.third) }
            .toList()

        // The list can be empty when every candidate is excluded or none matches a seed.
        return ranked
    }
}
