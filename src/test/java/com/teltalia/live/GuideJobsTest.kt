/*
 * Drives the app screens under Robolectric for the guide, replay and reminder journeys. TvFixture
 * supplies a stream host that records requests, a fixed now and the launched activity. Screen
 * finds and taps elements by their visible text, and AppHarness.waitUntil polls for changes made
 * in the background. Each test runs inside use, so the fixture, and in the portal test the portal,
 * is closed when the test ends.
 */
package com.teltalia.live

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.teltalia.AppHarness
import com.teltalia.KbeApp
import com.teltalia.data.Repository
import com.teltalia.domain.SourceConfig
import com.teltalia.domain.SourceKind
import com.teltalia.live.TvFixture.Companion.H
import com.teltalia.live.TvFixture.Companion.MIN
import com.teltalia.reminders.ReminderAlarm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.XtreamPortal
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class GuideJobsTest {
    /** Opens the guide on every channel from the live screen. */
    private fun guide() {
        Screen.tap("Live TV")
        Screen.tap("Toutes les chaînes")
        // check fails early if the channel list has not loaded its fourth channel.
        check(Screen.shows("4 · TF1"))
        Screen.tap("Guide TV")
    }

    /** J13: today's programmes as cards, list and grid, another day, a programme's detail, manual guide association. */
    @Test
    fun guideByDayInEveryPresentationWithManualAssociation() = TvFixture().use { tv ->
        tv.launch()
        guide()
        assertTrue(Screen.shows("Film du soir"))
        Screen.tap("En ce moment")
        // part = true matches text that only starts with this prefix.
        assertTrue(Screen.shows("Maintenant · ", part = true))
        Screen.tap("Grille horaire")
        assertTrue(Screen.shows("Chaînes"))
        // Moves to the next day; waitUntil allows the old day's programmes to disappear once the
        // reload finishes.
        Screen.tap("›")
        assertTrue(AppHarness.waitUntil { "Film du soir" !in Screen.texts() })
        Screen.tap("Revenir à aujourd’hui")
        Screen.tap("Série de M6")
        assertTrue(Screen.shows("Regarder le direct"))
        Screen.tap("Associer le guide TV")
        Screen.tap("Documentaires")
        assertTrue(Screen.shows("Association du guide enregistrée."))
        Screen.tap("Fermer")
        // M6 now takes its programmes from the chosen guide channel.
        assertTrue(Screen.shows("Les volcans"))
        assertTrue(AppHarness.waitUntil { "Série de M6" !in Screen.texts() })
    }

    /** J14: a past programme replays through the M3U catch-up template. */
    @Test
    fun replayOfAPastProgrammeThroughTheM3uTemplate() = TvFixture().use { tv ->
        tv.launch()
        guide()
        Screen.tap("Grille horaire")
        Screen.tap("‹")
        Screen.tap("Journal d’hier")
        Screen.tap("Lire le replay")
        // The programme started 25 h before the fixture's now; the utc parameter is in seconds.
        val start = (tv.now - 25 * H) / 1000
        assertTrue(AppHarness.waitUntil { tv.host.requests.any { it.startsWith("GET /catchup/tf1.ts?utc=") } })
        val asked = tv.host.requests.first { it.startsWith("GET /catchup/tf1.ts?utc=") }
        val utc = asked.substringAfter("utc=").substringBefore("&").toLong()
        // Allows 2 s either way and expects d=5400 (90 minutes in seconds) with s equal to utc.
        assertTrue(asked, utc in start - 2..start + 2 && asked.endsWith("&d=5400&s=$utc"))
        assertTrue(Screen.shows("‹ Retour"))
    }

    /** J14: Live TV opens Replay, where a past programme of an Xtream channel with archive replays through the portal's timeshift path. */
    @Test
    fun replayOfAPastProgrammeThroughXtreamTimeshift() = TvFixture().use { tv ->
        val start = tv.now - 25 * H
        // One channel with 3 archive days, a 90-minute programme from yesterday and a live one
        // running past now.
        XtreamPortal("u", "p", listOf(XtreamPortal.Channel(7, "TF1", "TNT", "tf1.fr", archiveDays = 3)),
            programmes = listOf(XtreamPortal.Programme(7, "Journal d’hier", start, start + 90 * MIN), XtreamPortal.Programme(7, "Direct", start + 90 * MIN, tv.now + H)),
            stream = tv.sample).use { portal ->
            portal.start()
            val (_, vm) = tv.launch(guide = false, Repository.newSource("Portail", SourceKind.XTREAM, SourceConfig(url = portal.base, username = "u", password = "p")))
            // The Replay entry is tapped only after the view model reports replay as available.
            check(AppHarness.waitUntil { vm.state.value.replayAvailable })
            Screen.tap("Live TV")
            Screen.tap("Replay")
            Screen.tap("Journal d’hier")
            Screen.tap("Lire le replay")
            // The timeshift path is expected to be user, password, 90 minutes, the UTC start as
            // yyyy-MM-dd:HH-mm, then stream id 7.
            val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(start))
            assertTrue(portal.requests.toString(), AppHarness.waitUntil { portal.requests.any { it.startsWith("GET /timeshift/u/p/90/$stamp/7.") } })
        }
    }

    /** J23: a reminder set from the guide arms ReminderAlarm, which notifies; the notification opens MainActivity and plays the channel. */
    @Test
    fun reminderAlarmNotifiesAndOpensTheChannel() = TvFixture().use { tv ->
        val app = ApplicationProvider.getApplicationContext<KbeApp>()
        // The notification permission is granted before any reminder fires.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (_, vm) = tv.launch()
        guide()
        Screen.tap("Film du soir")
        Screen.tap("Me rappeler cette émission")
        Screen.tap("5 min avant")
        Screen.tap("Programmer")
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Finds the scheduled alarm whose pending intent targets ReminderAlarm.
        val alarm = { alarms.scheduledAlarms.firstOrNull { shadowOf(it.operation).savedIntent.component?.className == ReminderAlarm::class.java.name } }
        assertTrue(AppHarness.waitUntil { alarm() != null })
        // Fires the alarm directly rather than advancing the clock.
        alarm()!!.operation!!.send()
        val notices = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertTrue(AppHarness.waitUntil { notices.allNotifications.isNotEmpty() })
        val notice = notices.allNotifications.single()
        assertEquals("Film du soir · TF1", notice.extras.getCharSequence("android.text").toString())
        val open = shadowOf(notice.contentIntent).savedIntent
        assertEquals("com.teltalia.OPEN_REMINDER", open.action)
        // The intent carries the workspace owner, the active profile and an entity id for the
        // reminder.
        assertEquals(app.workspace.files.id, open.getStringExtra("reminder_owner"))
        assertEquals(vm.state.value.profile.id, open.getStringExtra("reminder_profile"))
        assertTrue(open.getStringExtra("reminder_entity").orEmpty().isNotBlank())
        // Delivered as a new intent to the running activity, it opens the channel's player.
        tv.controller.newIntent(open)
        assertTrue(Screen.shows("‹ Retour"))
        assertTrue(Screen.shows("TF1"))
        assertTrue(tv.host.requests.contains("GET /tf1.ts"))
        // Tuned away and back, each channel shows its own programme, not the one of the channel before.
        assertTrue(Screen.shows("Direct du jour"))
        Screen.tap("Précédent")
        assertTrue(Screen.shows("Série de M6"))
        Screen.tap("Suivant")
        // Moving back to the first channel must replace the other channel's programme, not keep
        // it.
        assertTrue(AppHarness.waitUntil { "Direct du jour" in Screen.texts() && "Série de M6" !in Screen.texts() })
    }
}
