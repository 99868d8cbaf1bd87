/*
 * Keeps recording jobs as a JSON array in private shared preferences and arms exact wake-up alarms
 * that broadcast to RecordingAlarm when each job should begin. Every method that touches the list
 * reads all of it, changes it and writes it back while holding one lock. A job goes from scheduled
 * to starting through claim, and update then sets later states. Failed and saved jobs raise a
 * notification, and saved jobs are dropped from storage. The inFlight set lives only in memory and
 * shields claimed jobs from clearHistory until release.
 */
package com.teltalia.scheduling

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import com.teltalia.KbeApp
import com.teltalia.MainActivity
import com.teltalia.R
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.Profile
import com.teltalia.domain.Programme
import com.teltalia.domain.SourceKind
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ScheduledRecordings(private val app: KbeApp) {
    private val preferences = app.getSharedPreferences("scheduled_recordings", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val lock = Any()
    /**
     * Not persisted, so it starts empty in each new process.
     */
    private val inFlight = mutableSetOf<String>()

    data class Check(val warnings: List<String>, val canSchedule: Boolean)
    @Volatile var activeSource: String? = null

    init {
        // Jobs left running by a previous process can no longer complete.
        synchronized(lock) {
            val jobs = all()
            jobs.filter { it.status in listOf("running", "starting") }.forEach {
                it.status = "failed"
                it.message = "L’enregistrement a été interrompu par l’appareil."
            }
            // Saved jobs are also pruned here, as update does.
            save(jobs.filter { it.status != "saved" })
        }
    }

    /**
     * A missing key reads as "[]", and any parse failure yields an empty list, which the next save
     * then overwrites.
     */
    private fun all(): MutableList<RecordingJob> = runCatching {
        gson.fromJson(preferences.getString("jobs", "[]"), Array<RecordingJob>::class.java).toMutableList()
    }.getOrDefault(mutableListOf())

    private fun save(rows: List<RecordingJob>) {
        // commit writes synchronously, and check throws IllegalStateException if the write fails,
        // so no caller goes on as if the change were stored.
        check(preferences.edit().putString("jobs", gson.toJson(rows)).commit())
    }

    fun claim(id: String): Boolean = synchronized(lock) {
        val jobs = all()
        // Only a scheduled job can be claimed, so a second claim for the same id returns false.
        val job = jobs.firstOrNull { it.id == id && it.status == "scheduled" } ?: return false
        job.status = "starting"
        job.message = "Préparation de l’enregistrement"
        save(jobs)
        inFlight += job.id
        true
    }

    fun list(owner: String, profile: String) = synchronized(lock) {
        all().filter { it.owner == owner && it.profile == profile }
    }

    /**
     * Before Android 12 no permission check is needed for exact alarms.
     */
    fun exactAvailable(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        (app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()

    fun check(programme: Programme, owner: String, before: Int, after: Int): Check = synchronized(lock) {
        val start = programme.start - before * 60_000L
        val end = programme.end + after * 60_000L
        // Example: a 20:00–21:00 programme with before 5 and after 10 gives 19:55–21:10. Any
        // active job of the same owner, whatever its profile, whose padded window strictly
        // intersects that window counts. Windows that only touch do not overlap.
        val overlap = all().any {
            it.owner == owner && it.status in listOf("scheduled", "starting", "running") &&
                it.start - it.before * 60_000L < end && it.end + it.after * 60_000L > start
        }
        val available = app.filesDir.usableSpace
        // 375 bytes per millisecond is 3 Mbit/s.
        val neededEstimate = (end - maxOf(start, System.currentTimeMillis())).coerceAtLeast(0) * 375L
        val warnings = buildList {
            if (overlap) add("Une autre programmation chevauche cet horaire. L’appareil ne peut pas enregistrer les deux émissions.")
            if (available < 64L * 1024 * 1024) add("Espace insuffisant pour démarrer un enregistrement.")
            else if (available < neededEstimate) add("L’espace libre risque de ne pas suffire pour toute l’émission (estimation à 3 Mbit/s).")
        }
        // Less than 64 MiB of free space blocks scheduling, while falling short of the estimate
        // only warns.
        Check(warnings, canSchedule = !overlap && available >= 64L * 1024 * 1024)
    }

    suspend fun preflight(media: Media, programme: Programme, profile: Profile, before: Int, after: Int): Check = withContext(Dispatchers.IO) {
        require(!profile.child)
        val local = check(programme, app.workspace.files.id, before, after)
        val warnings = local.warnings.toMutableList()
        // A missing or inactive source is the only case here that turns canSchedule false.
        val source = app.database.sources().firstOrNull { it.id == media.sourceId && it.active } ?: return@withContext Check(warnings + "Source désactivée.", false)
        // Busy or unreachable sources only add warnings and leave the local result unchanged.
        if (source.kind == SourceKind.XTREAM) {
            try {
                if (!app.repository.xtream.connectionAvailable(source)) warnings += "L’accès à la source est occupé actuellement. Sa disponibilité sera revérifiée à l’heure prévue."
            } catch (_: Exception) {
                warnings += "La source n’est pas joignable actuellement. Sa disponibilité sera revérifiée à l’heure prévue."
            }
        }
        Check(warnings, local.canSchedule)
    }

    fun add(media: Media, programme: Programme, profile: Profile, unlocked: Boolean, before: Int, after: Int): RecordingJob = synchronized(lock) {
        // Failed require calls throw IllegalArgumentException. Padding is 0 to 15 minutes, and the
        // programme may last at most four hours and must not have ended.
        require(!profile.child && media.kind == MediaKind.LIVE && (!media.adult || unlocked))
        require(programme.sourceId == media.sourceId && programme.end > System.currentTimeMillis() && programme.end - programme.start <= 4 * 60 * 60_000L)
        require(before in 0..15 && after in 0..15)
        check(exactAvailable()) { "Autorisez les alarmes et rappels précis pour programmer cet enregistrement." }
        val owner = app.workspace.files.id
        val jobs = all()
        // A matching job in scheduled or running state is returned as it is, so repeated requests
        // create no duplicate.
        jobs.firstOrNull { it.mediaId == media.id && it.owner == owner && it.profile == profile.id && it.start == programme.start && it.status in listOf("scheduled", "running") }?.let { return it }
        val checked = check(programme, owner, before, after)
        require(checked.canSchedule) { checked.warnings.joinToString(" ") }
        val job = RecordingJob(UUID.randomUUID().toString(), media.id, media.sourceId, owner, profile.id, programme.title, media.title, programme.start, programme.end, before, after, media.adult)
        jobs += job
        save(jobs)
        // The alarm is armed only after the job is stored.
        arm(job)
        job
    }

    fun update(id: String, status: String, message: String): Unit = synchronized(lock) {
        val jobs = all()
        val job = jobs.firstOrNull { it.id == id }
        job?.let { it.status = status; it.message = message }
        // Even with an unknown id the list is rewritten, which prunes saved jobs.
        save(jobs.filter { it.status != "saved" })
        // runCatching swallows any notification failure, so the status change stays stored.
        if (job != null && status in listOf("failed", "saved")) runCatching {
            val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(NotificationChannel("kbe_recordings", "Enregistrements programmés", NotificationManager.IMPORTANCE_DEFAULT))
            val open = PendingIntent.getActivity(app, 718, Intent(app, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // The notification id comes from the job id, so later notices for one job replace
            // earlier ones.
            manager.notify(job.id.hashCode(), NotificationCompat.Builder(app, "kbe_recordings").setSmallIcon(R.mipmap.ic_launcher).setContentTitle(job.title).setContentText(message).setStyle(NotificationCompat.BigTextStyle().bigText(message)).setContentIntent(open).setAutoCancel(true).build())
        }
    }

    fun get(id: String) = synchronized(lock) { all().firstOrNull { it.id == id } }

    fun cancel(id: String, owner: String, profile: String): Unit = synchronized(lock) {
        all().firstOrNull { it.id == id && it.owner == owner && it.profile == profile }?.let {
            // update re-enters the same lock, which JVM monitors allow.
            update(id, "cancelled", "Enregistrement annulé")
            (app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(intent(it))
        }
    }

    /**
     * Returns whether the id was in flight.
     */
    fun release(id: String): Boolean = synchronized(lock) { inFlight.remove(id) }

    /**
     * Returns how many jobs were removed. A null id clears every finished job of that owner and
     * profile, and active or in-flight jobs are always kept.
     */
    fun clearHistory(owner: String, profile: String, id: String? = null): Int = synchronized(lock) {
        val jobs = all()
        val kept = jobs.filterNot {
            it.owner == owner && it.profile == profile && (id == null || it.id == id) && it.id !in inFlight && it.status !in listOf("scheduled", "starting", "running")
        }
        // Storage is written only if something was removed.
        if (kept.size != jobs.size) save(kept)
        jobs.size - kept.size
    }

    /**
     * The action carries the job id, so intents for jobs whose hash codes match still compare
     * unequal. Cancel rebuilds this same intent to find the alarm.
     */
    private fun intent(job: RecordingJob) = PendingIntent.getBroadcast(
        app, job.id.hashCode(), Intent(app, RecordingAlarm::class.java).setAction("com.teltalia.RECORD.${job.id}").putExtra("job", job.id),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    private fun arm(job: RecordingJob) {
        // Example: start 20:00 with before 5 fires at 19:55. If that moment has passed, the alarm
        // fires one second from now.
        val triggerAt = (job.start - job.before * 60_000L).coerceAtLeast(System.currentTimeMillis() + 1000)
        val manager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pending = intent(job)
        // From Android 6, this call lets the alarm fire during Doze idle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
        else manager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pending)
    }

    fun restore() = synchronized(lock) {
        val jobs = all()
        val now = System.currentTimeMillis()
        jobs.filter { it.status == "scheduled" }.forEach {
            // Jobs whose padded end has passed are marked failed. The others are re-armed, because
            // Android alarms do not survive a reboot.
            if (it.end + it.after * 60_000L <= now) { it.status = "failed"; it.message = "L’appareil n’était pas disponible à l’heure prévue." }
            else if (exactAvailable()) runCatching { arm(it) }
        }
        save(jobs)
    }
}
