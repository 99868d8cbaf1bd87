package com.teltalia.domain

/** Nombre maximal de suggestions par type de contenu. */
const val SUGGESTIONS_PER_TYPE = 3

/**
 * Repartit les suggestions par type de contenu :
 * films puis series. Un type sans suggestion n'a pas de section.
 */
fun suggestionSections(rows: List<Suggestion>): Map<MediaKind, List<Suggestion>> =
    listOf(MediaKind.MOVIE, MediaKind.SERIES)
        .associateWith { kind ->
            rows.filter { suggestion -> suggestion.media.kind == kind }
                .distinctBy { it.media.id }
                .take(SUGGESTIONS_PER_TYPE)
        }
        .filterValues { it.isNotEmpty() }

/**
 * Regroupe les favoris selon le type de media dans un ordre fixe
 * (films, series, chaines), puis retire les types vides. Les episodes
 * se rangent sous « series ».
 */
fun favoriteSections(
    media: List<Media>,
    states: Map<String, PlaybackState>,
): Map<MediaKind, List<Media>> =
    listOf(MediaKind.MOVIE, MediaKind.SERIES, MediaKind.LIVE)
        .associateWith { kind ->
            media.filter { item ->
                states[item.id]?.favorite == true &&
                    (item.kind == kind ||
                        (kind == MediaKind.SERIES && item.kind == MediaKind.EPISODE))
            }.distinctBy { it.id }
        }
        .filterValues { it.isNotEmpty() }
