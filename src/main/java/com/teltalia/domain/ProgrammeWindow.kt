/*
 * Builds a twelve-hour guide window starting at the anchor, moved to the requested day when that
 * day differs.
 */
package com.teltalia.domain

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

fun programmeWindow(anchor: Long, date: LocalDate, zone: ZoneId = ZoneId.systemDefault()): ProgrammeWindow {
    val local = Instant.ofEpochMilli(anchor).atZone(zone)
    // On any other day, the anchor's local clock time is kept, so 14:30 yesterday becomes 14:30 on
    // the given date.
    val start = if (local.toLocalDate() == date) anchor
    else date.atTime(local.toLocalTime()).atZone(zone).toInstant().toEpochMilli()
    return ProgrammeWindow(start, start + 43_200_000L)
}

/** Guide timeline bounds in epoch milliseconds; end is exclusive. */
data class ProgrammeWindow(val start: Long, val end: Long)
