/*
 * End-to-end Robolectric test of a scheduled recording. A paced host serves the sample stream as a
 * live channel, and a file host serves a one-channel M3U list that the app adds as a source. The
 * test schedules a programme through recordingSchedule and checks the exact-alarm and duplicate
 * rules, then fires the alarm by hand. Robolectric only records started services, so the test
 * builds RecordingService from the recorded intent and waits for the saved file.
 */
package com.teltalia.scheduling

import android.app.AlarmManager
import android.content.Context
import androidx.lifecycle.ViewModelProvider
import com.teltalia.AppHarness
import com.teltalia.KbeApp
import com.teltalia.domain.Programme
import com.teltalia.domain.Source
import com.teltalia.domain.SourceConfig
import com.teltalia.domain.SourceKind
import com.teltalia.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import stubs.FileHost
import stubs.PacedHost

@RunWith(RobolectricTestRunner::class)
class ScheduledRecordingTest {
    /**
     * The sample stream, read once and served by the paced host.
     */
    private val sample = javaClass.getResource("/media/sample.ts")!!.readBytes()

    /** J20: a programme scheduled from the guide arms an exact alarm; the alarm starts RecordingService, which stores the programme. */
    @Test
    fun scheduledProgrammeIsRecordedWhenItsAlarmFires() {
        // sample.size / 3 is handed to PacedHost as its pacing value; the same bytes back the
        // channel for the whole test.
        PacedHost(mapOf("/live/canal.ts" to sample), sample.size / 3).start().use { live ->
            val list = "#EXTM3U\n#EXTINF:-1 group-title=\"TNT\",TF1\n${live.base}/live/canal.ts\n"
            FileHost(mapOf("/list.m3u" to list.toByteArray())).start().use { host ->
                val activity = AppHarness.launch().get()
                val app = activity.application as KbeApp
                val vm = ViewModelProvider(activity)[AppViewModel::class.java]
                assertTrue(AppHarness.waitUntil(90) { vm.state.value.ready })
                vm.saveSource(Source("rec", "Direct", SourceKind.M3U, SourceConfig("${host.base}/list.m3u")))
                assertTrue(AppHarness.waitUntil { vm.state.value.media.any { it.title == "TF1" } })
                val channel = vm.state.value.media.first { it.title == "TF1" }
                val now = System.currentTimeMillis()
                // The programme starts 3 s from now and lasts 3 s.
                val programme = Programme("p", channel.sourceId, channel.id, "Journal", now + 3_000, now + 6_000)
                val profile = vm.state.value.profile
                // With exact alarms denied, add must fail. They are allowed again before the real
                // add.
                ShadowAlarmManager.setCanScheduleExactAlarms(false)
                assertFalse(runCatching { app.recordingSchedule.add(channel, programme, profile, false, 0, 0) }.isSuccess)
                ShadowAlarmManager.setCanScheduleExactAlarms(true)
                val job = app.recordingSchedule.add(channel, programme, profile, false, 0, 0)
                // Adding the same programme again returns an equal job instead of a second one.
                assertEquals(job, app.recordingSchedule.add(channel, programme, profile, false, 0, 0))
                assertTrue(app.recordingSchedule.list(job.owner, job.profile).single().matches(channel, programme))
                // A 4 s to 9 s programme overlaps the 3 s to 6 s one and is refused with a message
                // containing "chevauche".
                val overlap = runCatching { app.recordingSchedule.add(channel, programme.copy(id = "p2", start = now + 4_000, end = now + 9_000), profile, false, 0, 0) }
                assertTrue(overlap.exceptionOrNull()!!.message!!.contains("chevauche"))

                val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
                // The alarm is found by its "job" extra and must fire at the programme start.
                val alarm = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getStringExtra("job") == job.id }
                assertEquals(now + 3_000, alarm.triggerAtMs)
                // The alarm is fired twice, yet only one service start may be recorded, as the
                // null check below shows.
                repeat(2) { alarm.operation!!.send() }
                shadowOf(android.os.Looper.getMainLooper()).idle()
                val started = shadowOf(app).nextStartedService
                assertEquals(RecordingService::class.java.name, started.component!!.className)
                assertEquals(null, shadowOf(app).nextStartedService)
                // Robolectric does not run started services, so the service is built from the
                // recorded intent and given one start command.
                Robolectric.buildService(RecordingService::class.java, started).create().startCommand(0, 1)
                val files = app.videoDownloads.recorder.files
                // The recording is stored under the job id followed by "-0". Once it is saved, the
                // job is gone from the schedule.
                assertTrue(AppHarness.waitUntil(60) { files.value.any { it.id == "${job.id}-0" } })
                assertEquals(null, app.recordingSchedule.get(job.id))
                assertEquals("Journal", files.value.first { it.id == "${job.id}-0" }.title)
            }
        }
    }
}
