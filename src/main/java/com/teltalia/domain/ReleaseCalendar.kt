/*
 * Turns a TVMaze-style JSON calendar into ReleaseAnnouncement values and picks those due within
 * the next thirty days. parseTvmazeReleases streams the array one entry at a time. It reads fields
 * through the private JsonObject helpers, which return empty strings, empty objects or zero
 * instead of failing, and it cleans descriptions with calendarPlainText. upcomingReleases then
 * filters by kind and date window through daysUntilRelease, sorts, and keeps one announcement per
 * group.
 */
package com.teltalia.domain

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.Reader
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Returns null instead of throwing when the date is not ISO yyyy-MM-dd; a date three days ahead
 * gives 3, yesterday gives -1.
 */
fun daysUntilRelease(date: String, today: LocalDate): Long? = runCatching {
    ChronoUnit.DAYS.between(today, LocalDate.parse(date))
}.getOrNull()

/**
 * The window runs from day 0 through day 30 inclusive, and unparsable dates drop out. Sorting runs
 * before distinctBy, so each groupId keeps its earliest date, then its highest weight, then its
 * first title alphabetically. For example, two episodes of one show on the same date with weights
 * 5 and 8 leave only the weight-8 one. ISO date strings sort in chronological order.
 */
fun upcomingReleases(
    items: List<ReleaseAnnouncement>,
    today: LocalDate,
    kind: MediaKind? = null
): List<ReleaseAnnouncement> =
    items.asSequence()
        .filter { kind == null || it.kind == kind }
        .filter { daysUntilRelease(it.date, today)?.let { d -> d in 0L..30L } == true }
        .sortedWith(
            compareBy(ReleaseAnnouncement::date)
                .thenByDescending(ReleaseAnnouncement::weight)
                .thenBy(ReleaseAnnouncement::title)
        )
        .distinctBy(ReleaseAnnouncement::groupId)
        .toList()

/**
 * A missing or non-primitive value becomes an empty string, so numbers and booleans are also read
 * as text.
 */
private fun JsonObject.stringField(key: String): String =
    get(key)?.takeIf(JsonElement::isJsonPrimitive)?.asString.orEmpty()

private fun JsonObject.objectField(key: String): JsonObject =
    get(key)?.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: JsonObject()

/**
 * A JSON value of 12 or "12" gives 12, while "12.0", a missing field or non-numeric text gives 0.
 */
private fun JsonObject.intField(key: String): Int = stringField(key).toIntOrNull() ?: 0

/**
 * Tags become spaces before whitespace is collapsed, so "<p>A</p><p>B</p>" yields "A B". The
 * result is capped at 5000 characters.
 */
fun calendarPlainText(value: String): String = value
    .replace(Regex("<[^>]*>"), " ")
    .replace("&amp;", "&")
    .replace("&quot;", "\"")
    .replace("&#39;", "'")
    .replace("&nbsp;", " ")
    .replace(Regex("\\s+"), " ")
    .trim()
    .take(5000)

/**
 * Analyse en flux le calendrier TVMaze : ne garde que les épisodes datés de séries
 * scriptées, d'animation ou documentaires, hors contenus adultes.
 */
fun parseTvmazeReleases(
    reader: Reader,
    zone: ZoneId = ZoneId.systemDefault(),
    checkCancelled: () -> Unit = {}
): List<ReleaseAnnouncement> {
    val allowedTypes = setOf("Scripted", "Animation", "Documentary")
    val out = mutableListOf<ReleaseAnnouncement>()
    // use closes the reader once parsing ends or fails.
    JsonReader(reader).use { input ->
        input.beginArray()
        while (input.hasNext()) {
            // Runs before each entry, so a callback that throws stops the parse partway through
            // the array.
            checkCancelled()
            // parseReader consumes exactly one array element, and non-object elements are skipped.
            val entry = JsonParser.parseReader(input) as? JsonObject ?: continue
            val embeddedShow = entry.objectField("_embedded").objectField("show")
            // Le show peut être imbriqué dans _embedded ou fourni directement.
            val show = if (embeddedShow.has("id")) embeddedShow else entry.objectField("show")
            if (show.stringField("type") !in allowedTypes) continue
            val title = show.stringField("name").trim().takeIf(String::isNotEmpty) ?: continue
            // Genres are passed to isAdult as their raw JSON text.
            val genres = show.get("genres")?.toString().orEmpty()
            if (isAdult(title, genres)) continue
            // The airstamp is converted into the given zone only when both airtime and airstamp
            // are present. A stamp at 01:00Z on the 10th lands on the 9th in a zone at UTC-5.
            // Otherwise the plain airdate is used, and any parse failure skips the entry.
            val date = runCatching {
                if (entry.stringField("airtime").isBlank() || entry.stringField("airstamp").isBlank()) {
                    LocalDate.parse(entry.stringField("airdate"))
                } else {
                    OffsetDateTime.parse(entry.stringField("airstamp"))
                        .atZoneSameInstant(zone)
                        .toLocalDate()
                }
            }.getOrNull() ?: continue
            val episodeId = entry.intField("id")
            val showId = show.intField("id")
            // A zero from intField means the id was missing or not an integer.
            if (episodeId <= 0 || showId <= 0) continue

            // Uses the medium image, falling back to the original one, and keeps it only if it is
            // on the TVMaze static host.
            val imageUrl = show.objectField("image").stringField("medium").ifBlank {
                show.objectField("image").stringField("original")
            }.takeIf { it.startsWith("https://static.tvmaze.com/") }.orEmpty()
            // Season 2, number 5 gives "Saison 2 · épisode 5", and zero parts are left out.
            out += ReleaseAnnouncement(
                id = "tvmaze:episode:$episodeId",
                groupId = "tvmaze:show:$showId",
                kind = MediaKind.SERIES,
                title = title,
                date = date.toString(),
                image = imageUrl,
                description = calendarPlainText(entry.stringField("summary").ifBlank { show.stringField("summary") }),
                episode = listOfNotNull(
                    entry.intField("season").takeIf { it > 0 }?.let { "Saison $it" },
                    entry.intField("number").takeIf { it > 0 }?.let { "épisode $it" }
                ).joinToString(" · "),
                url = entry.stringField("url").takeIf { it.startsWith("https://www.tvmaze.com/") }.orEmpty(),
                weight = show.intField("weight")
            )
            // Once more than 15,000 announcements are collected, this throws
            // IllegalArgumentException and the whole parse fails.
            require(out.size <= 15_000) { "Calendrier trop volumineux" }
        }
        input.endArray()
        // Any content after the array also fails with IllegalArgumentException.
        require(input.peek() == JsonToken.END_DOCUMENT) { "Calendrier JSON invalide" }
    }
    // Drops repeated episode ids and keeps the first occurrence.
    return out.distinctBy(ReleaseAnnouncement::id)
}
