/*
 * Tests guide time rules on hourly slots from 10:00 UTC. These cover the 12-hour window for a
 * chosen day, the current and next programme with its heading, merging duplicate programmes, and
 * the overlap and index lookups the guide screen uses.
 */
package com.teltalia.domain

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Guide windows, current programme and merging. */
class ScheduleTest {
    private val h = 3_600_000L
    private val t0 = Instant.parse("2026-03-10T10:00:00Z").toEpochMilli()
    /**
     * Every programme is on source "s" and channel "c", with its id as its title.
     */
    private fun prog(id: String, start: Long, end: Long, reportedAt: Long = 0, image: String? = null) =
        Programme(id, "s", "c", id, start, end, reportedCurrentAt = reportedAt, image = image)
    private val a = prog("a", t0, t0 + h)
    private val b = prog("b", t0 + h, t0 + 2 * h)
    private val c = prog("c", t0 + 2 * h, t0 + 3 * h)

    @Test fun windowOpensAtAnchorOrSameTimeOnAnotherDay() {
        val anchor = t0 - 30 * 60_000
        // The anchor is 09:30 UTC; on the anchor's own day, the window spans anchor to anchor + 12
        // h.
        assertEquals(ProgrammeWindow(anchor, anchor + 12 * h), programmeWindow(anchor, LocalDate.of(2026, 3, 10), ZoneOffset.UTC))
        val later = Instant.parse("2026-03-12T09:30:00Z").toEpochMilli()
        // On 12 March, the window opens at the same 09:30 clock time.
        assertEquals(ProgrammeWindow(later, later + 12 * h), programmeWindow(anchor, LocalDate.of(2026, 3, 12), ZoneOffset.UTC))
    }

    @Test fun currentProgrammeFollowsScheduleThenFreshProviderReports() {
        // 11:02, two minutes into slot b.
        val now = t0 + h + 2 * 60_000
        fun pair(vararg rows: Programme, at: Long = now) = programmePair(rows.toList(), at).let { Triple(it.first?.id, it.second?.id, it.heading) }
        assertEquals(Triple("b", "c", "Maintenant"), pair(a, b, c))
        // A report made after its slot keeps the programme current for five minutes.
        val late = a.copy(reportedCurrentAt = now - 60_000)
        // A provider report one minute old keeps a current past its slot and changes the heading.
        assertEquals(Triple("a", "b", "En cours · fournisseur"), pair(late, b, c))
        // Five minutes after the report, the schedule takes over again.
        assertEquals(Triple("b", "c", "Maintenant"), pair(late, b, c, at = now - 60_000 + 300_000))
        // A report made inside its own slot ends with that slot.
        assertEquals(Triple("b", "c", "Maintenant"), pair(a.copy(reportedCurrentAt = t0 + h - 60_000), b, c))
        assertEquals(Triple("a", "b", "À venir"), pair(a, b, c, at = t0 - 1))
        // After the last slot, the last programme is returned with no next one.
        assertEquals(Triple("c", null, "Dernier programme reçu"), pair(a, b, c, at = t0 + 4 * h))
        val other = programmePair(listOf(c, a), now, today = false)
        // With today false, the list is sorted by start and the heading is "Programme".
        assertEquals(listOf("a", "c", "Programme"), listOf(other.first?.id, other.second?.id, other.heading))
    }

    @Test fun mergeDropsDuplicatesKeepingAnImageAndGuideFiltersByOverlap() {
        val dup = prog("a2", t0, t0 + h).copy(title = "a")
        // a2 has the same title and times as a, replaces it and keeps a's image; the result is
        // sorted by start.
        val merged = mergeProgrammes(listOf(a.copy(image = "http://i/a.png")), listOf(c, dup, b))
        assertEquals(listOf("a2", "b", "c"), merged.map { it.id })
        assertEquals("http://i/a.png", merged[0].image)
        // Overlap is strict: a ends at the window start and c starts at its end, so both are
        // excluded.
        assertEquals(listOf("b"), guideProgrammes(listOf(a, b, c), t0 + h, t0 + 2 * h).map { it.id })
        assertEquals(1, guideProgrammeAt(listOf(a, b, c), t0 + h))
        // In the gap between a and c, the index points at c. currentProgramme returns null in that
        // gap.
        assertEquals(1, guideProgrammeAt(listOf(a, c), t0 + 2 * h - 1))
        assertNull(currentProgramme(listOf(a, c), t0 + h + 1))
    }
}
