package com.teltalia.reminders

import com.teltalia.data.ReminderProgramme
import com.teltalia.domain.Programme
import com.teltalia.sync.cloudHash
import kotlin.math.abs

fun reconcileReminder(
    previous: ReminderProgramme,
    programmes: List<Programme>,
    now: Long
): Pair<ReminderProgramme, Boolean> {
    // Only programmes on the same hashed channel that have not yet ended can match.
    val candidates = programmes.filter { it.channel.cloudHash() == previous.guideHash && it.end > now }
    val exact = candidates.firstOrNull { it.id == previous.id }
    val equivalent = candidates.filter {
        it.title == previous.title &&
            it.description.take(2_000) == previous.description &&
            abs(it.start - previous.start) <= 172_800_000
    }
    // An id match wins. Otherwise exactly one equivalent match is needed, with the same title, the
    // stored description and a start within 48 hours (172800000 ms). None or several keeps the old
    // programme and returns false.
    val found = exact ?: equivalent.singleOrNull() ?: return previous to false
    return previous.copy(
        id = found.id,
        title = found.title.take(600),
        description = found.description.take(2_000),
        start = found.start,
        end = found.end
    ) to true
}
