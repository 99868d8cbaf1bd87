/*
 * Resolves a media item to one entry of a fixed alias list by comparing reduced title keys and,
 * when one can be found, a year.
 */
package com.teltalia.domain

val tvmazeFrenchTitles = listOf(
    TvmazeTitleAlias("Mercredi", "2022", "Wednesday", 53647),
    TvmazeTitleAlias("Maxton Hall – Le monde qui nous sépare", "2024", "Maxton Hall", 63973),
    TvmazeTitleAlias("Percy Jackson et les Olympiens", "2023", "Percy Jackson and the Olympians", 48108),
    TvmazeTitleAlias("Le Problème à 3 corps", "2024", "3 Body Problem", 53277)
)

/**
 * Keeps only a-z and 0-9 after normalizing, so spacing and punctuation never affect a match.
 */
private fun automaticTvmazeTitleKey(value: String) =
    normalize(seriesLookupTitle(value)).replace(Regex("[^a-z0-9]"), "")

fun automaticTvmazeTitle(media: Media): TvmazeTitleAlias? {
    // The year comes from the first four characters of media.year when all are digits, else from a
    // bracketed year such as "(2023)" in the title; with neither, any alias year matches.
    val wantedYear = media.year.take(4).takeIf { it.length == 4 && it.all(Char::isDigit) }
        ?: Regex("[\\[(]((?:19|20)\\d{2})[\\])]").find(media.title)?.groupValues?.get(1)
    // Only an unambiguous match is returned.
    return tvmazeFrenchTitles.singleOrNull { alias ->
        automaticTvmazeTitleKey(alias.title) == automaticTvmazeTitleKey(media.title) &&
            (wantedYear == null || wantedYear == alias.year)
    }
}
