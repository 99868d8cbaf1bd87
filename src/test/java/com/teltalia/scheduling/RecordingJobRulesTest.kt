/*
 * Checks RecordingJob.matches, which decides whether a guide programme shows as scheduled. A job
 * matches only on its own channel id and exact start time, and only while it is pending or
 * running.
 */
package com.teltalia.scheduling

import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.Programme
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** J20: which guide programmes show as scheduled (RecordingJob.matches / pending). */
class RecordingJobRulesTest {
    @Test
    fun aPendingJobMatchesItsChannelAndStartOnly() {
        val channel = Media("c1", "s", "", MediaKind.LIVE, "Canal")
        val programme = Programme("p", "s", "c1", "Journal", 1_000, 2_000)
        // The job is for channel c1, from 1_000 to 2_000, with pending status.
        val job = RecordingJob("j", "c1", "s", "guest", "main", "Journal", "Canal", 1_000, 2_000, 0, 0, false)
        assertTrue(job.matches(channel, programme))
        // The same channel with start 2_000 does not match.
        assertFalse(job.matches(channel, programme.copy(start = 2_000, end = 3_000)))
        assertFalse(job.matches(channel.copy(id = "c2"), programme))
        // A running job still counts as scheduled.
        assertTrue(job.copy(status = "running").matches(channel, programme))
        // Each finished status stops the match.
        for (done in listOf("saved", "failed", "cancelled")) assertFalse(job.copy(status = done).matches(channel, programme))
    }
}
