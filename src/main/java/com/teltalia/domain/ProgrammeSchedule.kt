package com.teltalia.domain

/**
 * A report holds for five minutes after its stamp; a stamp of zero or less, or one ahead of now,
 * means none.
 */
fun Programme.reportedCurrent(now: Long): Boolean {
    val reportedAt = reportedCurrentAt
    if (reportedAt <= 0L || now < reportedAt || now - reportedAt >= 300_000L) return false

    // The signal is trustworthy only inside the interval it claimed to describe.
    // When the provider moves to its next programme, that independent schedule
    // takes over even if its claim stamp is still newer.
    return !(now >= end && reportedAt in start until end)
}

/**
 * Reports outrank the schedule, newest first; otherwise the latest-starting slot holding now wins.
 */
fun currentProgramme(rows: List<Programme>, now: Long): Programme? =
    rows.filter { it.reportedCurrent(now) }.maxByOrNull { it.reportedCurrentAt }
        ?: rows.filter { now < it.end && it.start <= now }.maxByOrNull { it.start }

fun programmePair(rows: List<Programme>, now: Long, today: Boolean = true): ProgrammePair {
    val ordered = mergeProgrammes(emptyList(), rows)
    if (!today) return ProgrammePair(ordered.getOrNull(0), ordered.getOrNull(1), "Programme", "Ensuite")
    val current = currentProgramme(ordered, now)
    if (current != null) {
        val next = ordered.firstOrNull { it.start >= current.end && it.id != current.id }
        // The second label marks a programme kept current by a report after its slot ended.
        return ProgrammePair(current, next, if (now < current.end && current.start <= now) "Maintenant" else "En cours · fournisseur", "Ensuite")
    }
    val future = ordered.filter { it.start > now }
    if (future.isNotEmpty()) return ProgrammePair(future[0], future.getOrNull(1), "À venir", "Ensuite")
    return ProgrammePair(ordered.lastOrNull(), null, "Dernier programme reçu", "Ensuite")
}

/**
 * Rows sharing start, end and title merge into one; only the 500 earliest survive.
 */
fun mergeProgrammes(known: List<Programme>, incoming: List<Programme>): List<Programme> = (known + incoming)
    .groupBy { Triple(it.start, it.end, it.title) }
    .map { (_, duplicates) ->
        // Among equally recent reports, the last one received wins.
        val newestAt = duplicates.maxOf { it.reportedCurrentAt }
        val newest = duplicates.last { it.reportedCurrentAt == newestAt }
        val image = newest.image.takeIf { !it.isNullOrBlank() }
            ?: duplicates.lastOrNull { !it.image.isNullOrBlank() }?.image
        newest.copy(image = image)
    }
    .associateBy { it.id }
    .values
    .sortedWith(compareBy({ it.start }, { it.end }))
    .take(500)
