/*
 * Turns TVmaze search and season JSON into TvmazeShow and TvmazeSeason lists, matches a local
 * Media to one show by cleaned title and year, and works out the next season to announce.
 * Malformed entries are dropped rather than failing the parse, since every field is read as text.
 * nextSeasonRelease and followedSeasonStatus share one rule for the current season: the
 * highest-numbered season whose parsable premiere date is before today.
 */
package com.teltalia.domain

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate

/**
 * Missing keys, JSON null, objects and arrays all read as an empty string, so callers test for
 * blank rather than null.
 */
private fun JsonObject.text(key: String): String = get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

private fun JsonObject.picture(): String {
    val value = get("image")?.takeIf { it.isJsonObject }?.asJsonObject ?: return ""
    // Prefers the medium image and falls back to the original one; any URL outside the TVmaze
    // static host becomes an empty string.
    return value.text("medium").ifBlank { value.text("original") }.let {
        if (it.startsWith("https://static.tvmaze.com/")) it else ""
    }
}

/**
 * Elements without a "show" object, a positive numeric id or a non-blank title are skipped;
 * repeated ids keep the first entry, and only then is the list capped at 20.
 */
internal fun parseTvmazeShows(array: JsonArray): List<TvmazeShow> = array.mapNotNull { element ->
    if (!element.isJsonObject) return@mapNotNull null
    val show = element.asJsonObject.get("show")?.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
    val id = show.text("id").toIntOrNull()?.takeIf { it > 0 } ?: return@mapNotNull null
    val title = show.text("name").trim()
    if (title.isBlank() || isAdult(title, "")) return@mapNotNull null
    TvmazeShow(
        id = id,
        title = title,
        premiered = show.text("premiered"),
        image = show.picture(),
        url = show.text("url").takeIf { it.startsWith("https://www.tvmaze.com/") }.orEmpty(),
        description = calendarPlainText(show.text("summary")),
        language = show.text("language")
    )
}.distinctBy { it.id }.take(20)

/**
 * With repeated season numbers the first entry is kept, and the result is sorted by ascending
 * number.
 */
internal fun parseTvmazeSeasons(array: JsonArray): List<TvmazeSeason> = array.mapNotNull { element ->
    if (!element.isJsonObject) return@mapNotNull null
    val season = element.asJsonObject
    val id = season.text("id").toIntOrNull()?.takeIf { it > 0 } ?: return@mapNotNull null
    val number = season.text("number").toIntOrNull()?.takeIf { it > 0 } ?: return@mapNotNull null
    TvmazeSeason(
        id = id,
        number = number,
        premiereDate = season.text("premiereDate"),
        image = season.picture(),
        description = calendarPlainText(season.text("summary"))
    )
}.distinctBy { it.number }.sortedBy { it.number }

/**
 * For example, "VF: Dark HD (2017)" loses the "VF: " prefix, then "HD", then the trailing "
 * (2017)", which leaves "Dark".
 */
internal fun seriesLookupTitle(title: String): String = title
    .replace(Regex("^(?:FR|VF|VOSTFR|MULTI)\\s*[:|]\\s*", RegexOption.IGNORE_CASE), "")
    .replace(Regex("\\b(?:UHD|FHD|HD|SD|4K|1080P|720P|2160P|VF|VOSTFR|VOST|MULTI)\\b", RegexOption.IGNORE_CASE), "")
    .replace(Regex("\\s*[\\[(](?:19|20)\\d{2}[\\])]\\s*$"), "")
    .replace(Regex("\\s+"), " ")
    .trim(' ', '-', '|')

/**
 * Returns null when nothing matches or when several titles match and the year does not single one
 * out; two "Dark" shows premiered in 2005 and 2017, with year "2017", resolve to the 2017 one.
 */
internal fun matchTvmazeShow(media: Media, candidates: List<TvmazeShow>): TvmazeShow? {
    val lookup = media.originalTitle?.takeIf { it.isNotBlank() } ?: media.title
    // Both sides go through qualityGroup, so the local title and candidate titles are compared in
    // the same form.
    val wanted = qualityGroup(seriesLookupTitle(lookup))
    val sameTitle = candidates.filter { qualityGroup(it.title) == wanted }
    // Year from the media metadata, or else from a "(YYYY)" / "[YYYY]" suffix in the title
    val year = media.year.take(4).takeIf { it.length == 4 && it.all(Char::isDigit) }
        ?: Regex("[\\[(]((?:19|20)\\d{2})[\\])]").find(media.title)?.groupValues?.get(1)
    // A lone title match wins unless its premiere year contradicts; otherwise the year must disambiguate
    return sameTitle.singleOrNull().takeIf { sameTitle.size == 1 && (year == null || sameTitle.single().premiered.take(4) == year) }
        ?: sameTitle.filter { year != null && it.premiered.take(4) == year }.singleOrNull()
}

internal fun nextSeasonRelease(
    media: Media,
    show: TvmazeShow,
    seasons: List<TvmazeSeason>,
    today: LocalDate
): ReleaseAnnouncement? {
    if (media.kind != MediaKind.SERIES) return null
    val aired = seasons.mapNotNull { season ->
        runCatching { LocalDate.parse(season.premiereDate) }.getOrNull()?.let { season to it }
    }.filter { it.second.isBefore(today) }
    // A season premiering today does not count as aired; with no aired season, current is 0 and
    // season 1 becomes next.
    val current = aired.maxOfOrNull { it.first.number } ?: 0
    val next = seasons.filter { it.number > current }.minByOrNull { it.number } ?: return null
    val date = runCatching { LocalDate.parse(next.premiereDate) }.getOrNull()
    // Example: season 1 aired 2020-01-01, season 2 is dated 2030-05-01, today is 2025-06-01;
    // current is 1 and season 2 is announced.
    if (date == null || date.isBefore(today)) return null
    // The id joins season and local series, so one season followed by two local series gives two
    // announcements that share the show's groupId.
    return ReleaseAnnouncement(
        id = "tvmaze:season:${next.id}:${media.id}",
        groupId = "tvmaze:show:${show.id}",
        kind = MediaKind.SERIES,
        title = media.title,
        date = date.toString(),
        image = next.image.ifBlank { show.image },
        description = next.description.ifBlank { show.description },
        episode = "Saison ${next.number}",
        url = show.url,
        localSeriesId = media.id
    )
}

internal fun followedSeasonStatus(seasons: List<TvmazeSeason>, today: LocalDate): String {
    val aired = seasons.mapNotNull { season ->
        runCatching { LocalDate.parse(season.premiereDate) }.getOrNull()?.let { season to it }
    }.filter { it.second.isBefore(today) }
    val current = aired.maxOfOrNull { it.first.number } ?: 0
    val next = seasons.filter { it.number > current }.minByOrNull { it.number }
        ?: return "Aucune prochaine saison annoncée dans TVmaze."
    // Unlike nextSeasonRelease, a missing or unparsable date still produces a status message
    // instead of nothing.
    val date = runCatching { LocalDate.parse(next.premiereDate) }.getOrNull()
    return if (date == null) {
        "Saison ${next.number} référencée · date de sortie non annoncée."
    } else {
        "Saison ${next.number} · sortie annoncée le $date."
    }
}
