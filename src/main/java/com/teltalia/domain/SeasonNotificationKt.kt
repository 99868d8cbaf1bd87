/*
 * Turns followed series and their season records into premiere notifications. A season qualifies
 * when its premiere date falls between the follow baseline and today, inclusive, and its key is
 * not in the read set. The key doubles as the notification id for removing duplicates. Results are
 * sorted newest date first, then by title, then by higher season.
 */
@file:JvmName("SeasonNotificationKt")

package com.teltalia.domain

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

fun seasonNotificationKey(showId: Int, season: Int): String = "tvmaze:$showId:season:$season"

/**
 * Accepts only the shape produced by seasonNotificationKey with positive ids of up to ten digits,
 * e.g. tvmaze:82:season:3.
 */
fun validSeasonNotificationKey(value: String): Boolean = Regex("^tvmaze:[1-9][0-9]{0,9}:season:[1-9][0-9]{0,9}$").matches(value)

fun releasedSeasonNotifications(
    targets: List<Media>,
    follows: Map<String, SeriesFollow>,
    records: Map<String, SeasonNotificationSource>,
    read: Set<String>,
    today: LocalDate,
    zone: ZoneId = ZoneId.systemDefault(),
): List<SeasonNotification> = targets.mapNotNull { media ->
    val follow = follows[media.id]?.takeIf { it.following } ?: return@mapNotNull null
    if (media.sourceId == "kbe-demo-v1" || media.kind != MediaKind.SERIES) return@mapNotNull null
    val source = records[media.id] ?: return@mapNotNull null
    val show = source.show ?: return@mapNotNull null
    if (show.id <= 0) return@mapNotNull null
    // The baseline is the local date of the last follow change, which hides seasons that premiered
    // before the user followed; an updatedAt of zero or less falls back to today, so only today's
    // premieres pass.
    val baseline = follow.updatedAt.takeIf { it > 0 }?.let {
        Instant.ofEpochMilli(it).atZone(zone).toLocalDate()
    } ?: today
    source.seasons.mapNotNull { season ->
        val premiere = runCatching { LocalDate.parse(season.premiereDate) }.getOrNull() ?: return@mapNotNull null
        val key = seasonNotificationKey(show.id, season.number)
        if (season.number <= 0 || premiere > today || premiere < baseline || key in read) return@mapNotNull null
        SeasonNotification(key, media.id, media.title, show.id, season.number, premiere.toString(), season.image.takeIf { it.isNotBlank() } ?: show.image)
    }
}.flatten().distinctBy { it.id }.sortedWith(compareByDescending<SeasonNotification> { it.date }.thenBy { it.title }.thenByDescending { it.season })
