package com.teltalia.live

import com.teltalia.data.ReminderProgramme
import com.teltalia.data.canReplayProgramme
import com.teltalia.domain.FrenchChannels
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.Programme
import com.teltalia.domain.RemoteChannels
import com.teltalia.reminders.reconcileReminder
import com.teltalia.sync.cloudHash
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Channel numbers and zapping, replay windows and reminder matching: the rules live TV, replay and reminders rest on. */
class LiveRulesTest {
    private fun live(id: String, title: String = id, catchup: Int = 0) = Media(id, "s", id, MediaKind.LIVE, title, catchupDays = catchup)

    @Test fun channelNumbersFollowTheFrenchPlanOrTheQueueAndZappingWraps() {
        val tf1 = live("a", "TF1"); val tf1Hd = live("b", "FR TF1 HD"); val m6 = live("c", "M6")
        val f24 = live("d", "France 24"); val foreign = live("e", "Docu Plus")
        val french = RemoteChannels.entries(listOf(f24, tf1, foreign, m6, tf1Hd), "builtin:french-channels", currentId = "b")
        // Plan numbers, unnumbered plan channels from 101, unknown channels dropped, the playing variant kept.
        assertEquals(listOf(1 to "b", 6 to "c", 101 to "d"), french.map { it.number to it.media.id })
        assertEquals(listOf(1 to "d", 2 to "e"), RemoteChannels.entries(listOf(f24, foreign), "group:x").map { it.number to it.media.id })
        // A plan name that starts with a number is not read as a list number.
        assertEquals("13rue", FrenchChannels.match("13 Rue")?.key)
        val queue = listOf(tf1, m6, f24)
        assertEquals("c", RemoteChannels.step(queue, "a", 1)?.id)
        assertEquals("d", RemoteChannels.step(queue, "a", -1)?.id)
        assertEquals("a", RemoteChannels.step(queue, "d", 1)?.id)
        assertEquals("a", RemoteChannels.step(queue, "gone", 1)?.id)
        assertEquals("d", RemoteChannels.step(queue, null, -1)?.id)
        assertNull(RemoteChannels.step(emptyList(), "a", 1))
    }

    @Test fun replayNeedsAnEndedProgrammeInsideTheCatchupWindow() {
        val now = 100L * 86_400_000L
        val hour = 3_600_000L
        fun p(start: Long, end: Long, archive: Boolean = false) = Programme("p", "s", "c", "t", start, end, archive = archive)
        val channel = live("a", catchup = 2)
        assertTrue(canReplayProgramme(channel, p(now - 2 * hour, now - hour), now, false))
        assertFalse(canReplayProgramme(channel, p(now - 2 * hour, now - hour), now, true))
        assertTrue(canReplayProgramme(channel, p(now - 2 * hour, now - hour, archive = true), now, true))
        assertFalse(canReplayProgramme(channel, p(now - hour, now + hour), now, false))
        assertFalse(canReplayProgramme(channel, p(now - 49 * hour, now - 48 * hour), now, false))
        assertFalse(canReplayProgramme(live("b"), p(now - 2 * hour, now - hour), now, false))
        // The window is capped at 14 days whatever the provider announces.
        assertFalse(canReplayProgramme(live("c", catchup = 30), p(now - 15 * 24 * hour, now - 15 * 24 * hour + hour), now, false))
    }

    @Test fun reminderFollowsItsProgrammeOnTheSameChannelOnly() {
        val now = 1_000_000L
        val stored = ReminderProgramme("k", "p1", "Journal", "Info", cloudHash("tf1.fr"), now + 60_000, now + 120_000)
        fun p(id: String, start: Long, channel: String = "tf1.fr", title: String = "Journal") =
            Programme(id, "s", channel, title, start, start + 60_000, "Info")
        // The same id wins even when it moved.
        assertEquals("p1" to (now + 600_000) to true, reconcileReminder(stored, listOf(p("p1", now + 600_000), p("p2", now + 60_000)), now).let { it.first.id to it.first.start to it.second })
        // A single equivalent (same title and description, within 48 h) takes over.
        assertEquals("p3" to true, reconcileReminder(stored, listOf(p("p3", now + 3_600_000), p("p4", now + 60_000, title = "Météo")), now).let { it.first.id to it.second })
        // Two equivalents, another channel or an ended programme keep the stored slot.
        assertEquals(stored to false, reconcileReminder(stored, listOf(p("p5", now + 100), p("p6", now + 200)), now))
        assertEquals(stored to false, reconcileReminder(stored, listOf(p("p1", now + 60_000, channel = "m6.fr")), now))
        assertEquals(stored to false, reconcileReminder(stored, listOf(p("p1", now - 120_000)), now))
    }
}
