package com.teltalia.domain

import java.net.URI
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs

// Normalises an image reference to an absolute http(s) URL, resolving relative ones against the provider URL.
fun programmeImageUrl(value: String?, provider: String? = null): String? {
    val candidate = value?.trim()?.takeIf { it.isNotBlank() && it.length <= 4096 } ?: return null
    if (candidate.lowercase(Locale.ROOT) in setOf("null", "none", "n/a", "0")) return null
    return runCatching {
        // A relative reference with no provider gives null instead of an unresolved path.
        val uri = URI(candidate).let { parsed -> if (parsed.isAbsolute) parsed else provider?.let { URI(it).resolve(parsed) } } ?: return null
        // Rejects non-web schemes, URIs without a host and embedded credentials.
        if (uri.scheme?.lowercase(Locale.ROOT) !in listOf("http", "https") || uri.host.isNullOrBlank() || uri.userInfo != null) {
            return@runCatching null
        }
        uri.toASCIIString()
    }.getOrNull()
}

fun guidePeriodStart(date: LocalDate, hour: Int, minute: Int = 0, zone: ZoneId = ZoneId.systemDefault()): Long =
    date.atTime(hour, minute).atZone(zone).toInstant().toEpochMilli()

fun guideProgrammes(rows: List<Programme>, from: Long, to: Long): List<Programme> =
    mergeProgrammes(emptyList(), rows).filter { it.end > from && it.start < to }

// Index of the last programme airing at the given time, otherwise the one starting closest to it.
fun guideProgrammeAt(rows: List<Programme>, time: Long): Int {
    val active = rows.indices.lastOrNull { rows[it].start <= time && time < rows[it].end }
    if (active != null) return active
    // Returns -1 only for an empty list.
    return rows.indices.minByOrNull { abs(rows[it].start - time) } ?: -1
}

// When buffered, shifts back by the distance behind the live edge, capped at one day.
fun liveProgrammeTime(now: Long, position: Long, liveEdge: Long, buffered: Boolean): Long =
    now - if (buffered) (liveEdge - position).coerceIn(0, 24 * 60 * 60_000) else 0
