/*
 * Tests playback helpers. replayMode grades catch-up templates. TsRecordingPolicy checks whether a
 * live URL, response headers and packet sync allow a TS recording. SeekAcceleration gives step
 * sizes and labels for a held seek. newerAppVersion compares release strings.
 */
package com.teltalia.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Replay templates, TS recording checks, seek steps and update versions. */
class PlaybackRulesTest {
    @Test fun replayNeedsCatchupDaysAndAUsableTemplate() {
        val live = Media("l", "s", "l", MediaKind.LIVE, "L", catchupDays = 3)
        // A template with {utc} and {duration} gives 2, one with only a start or a query suffix
        // gives 1, and zero catch-up days gives 0.
        assertEquals(2, replayMode(live.copy(catchupTemplate = "http://tv.example/{utc}/{duration}.ts")))
        assertEquals(1, replayMode(live.copy(catchupTemplate = "http://tv.example/{lutc}.ts")))
        assertEquals(1, replayMode(live.copy(catchupTemplate = "?utc={utc}")))
        assertEquals(0, replayMode(live.copy(catchupDays = 0)))
    }

    @Test fun tsRecordingNeedsLiveTsUrlPlainStreamAndSyncedPackets() {
        // The .TS check ignores case, and only LIVE qualifies.
        assertTrue(TsRecordingPolicy.requestEligible(MediaKind.LIVE, "http://tv.example/live/1.TS"))
        assertFalse(TsRecordingPolicy.requestEligible(MediaKind.MOVIE, "http://tv.example/live/1.ts"))
        assertFalse(TsRecordingPolicy.headersEligible(mapOf("Content-Type" to listOf("application/vnd.apple.mpegurl"))))
        assertTrue(TsRecordingPolicy.headersEligible(emptyMap()))
        // Sync bytes at 3, 191 and 379 are 188 apart. Cut to 379 bytes, the third is lost and -1
        // results.
        val bytes = ByteArray(3 + 377)
        listOf(3, 191, 379).forEach { bytes[it] = 0x47 }
        assertEquals(3, TsRecordingPolicy.packetOffset(bytes))
        assertEquals(-1, TsRecordingPolicy.packetOffset(bytes.copyOf(379)))
    }

    @Test fun heldSeekDoublesEveryTwoSecondsUpToFiveMinutes() {
        // Held 0 ms gives 10 s. After 4.5 s, two doublings give 40 s. After 60 s, the step caps at
        // 300 s.
        assertEquals(listOf(10_000L, 40_000L, 300_000L), listOf(0L, 4_500L, 60_000L).map(SeekAcceleration::stepMs))
        assertEquals("−1m30s", SeekAcceleration.label(90_000, forward = false))
    }

    @Test fun updateVersionsCompareNumerically() {
        assertTrue(newerAppVersion("1.10.0", "1.9.9"))
        assertFalse(newerAppVersion("1.2.3", "1.2.3"))
        // A "v" prefix is expected to give false.
        assertFalse(newerAppVersion("v2.0.0", "1.0.0"))
    }
}
