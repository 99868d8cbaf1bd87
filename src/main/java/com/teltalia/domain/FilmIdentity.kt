/*
 * Builds keys for treating entries as the same film. An IMDb-style id gives the trusted key.
 * Otherwise the fallback is the year plus a cleaned title, or the media id when the year is
 * missing or the title cleans down to nothing.
 */
package com.teltalia.domain

fun filmKeys(m: Media): FilmKeys {
    val immutable = Regex("(?i)tt\\d{5,12}").matches(m.imdbId.orEmpty())
        .let { if (it) "imdb:${m.imdbId!!.lowercase()}" else "" }
    // The year must start the field, range from 1800 to 2200, and be followed by a non-digit or
    // the end.
    val year = Regex("^((?:18|19|20|21)\\d{2}|2200)(?:\\D|$)").find(m.year.orEmpty().trim())?.groupValues?.get(1)
    if (year == null) return FilmKeys(immutable, "id:${m.id}")
    // Removes language prefixes, the bracketed year, quality and codec tags, and punctuation, then
    // collapses whitespace.
    var title = normalize(m.title)
        .replace(Regex("^(?:\\[fr\\]|(?:fr|en|vo|vf|vostfr)\\s*[:|])\\s*"), "")
        .replace(Regex("\\(\\s*$year\\s*\\)"), " ")
        .replace(Regex("\\b(?:2160p?|1440p?|1080p?|720p?|576p?|480p?|4k|uhd|fhd|qhd|hd|sd|hevc|x26[45]|h26[45]|vostfr|vost|vff|vfq|vf|multi)\\b"), " ")
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
        .trim()
        .replace(Regex("\\s+"), " ")
    // Drop a trailing release year after other words, but keep a title that is only that number.
    title = title.replace(Regex("\\s+$year$"), "")
    return FilmKeys(immutable, if (title.isBlank()) "id:${m.id}" else "title:$year:$title")
}

/**
 * Prefers the trusted IMDb key and uses the fallback only when it is blank.
 */
fun filmIdentity(m: Media): String = filmKeys(m).let { it.trusted.ifBlank { it.fallback } }

fun filmVersionLabel(m: Media, sourceName: String = ""): String {
    // Collects distinct quality and language tags, uppercased, followed by the source name, joined
    // with a dot. With none of these, it returns the default label.
    val tags = Regex("(?i)\\b(?:2160p?|1440p?|1080p?|720p?|576p?|480p?|4k|uhd|fhd|qhd|hd|sd|hevc|vostfr|vost|vff|vfq|vf|multi)\\b")
        .findAll(m.title).map { it.value.uppercase() }.distinct().toList()
    return (tags + listOf(sourceName)).filter(String::isNotBlank).joinToString(" · ").ifBlank { "Version disponible" }
}
