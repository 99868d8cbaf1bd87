package com.teltalia.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.teltalia.KbeApp
import com.teltalia.MainActivity
import com.teltalia.R
import com.teltalia.data.ReminderProgramme
import com.teltalia.data.validPersonalRow
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.Profile
import com.teltalia.domain.Programme
import com.teltalia.domain.SourceFailure
import com.teltalia.domain.canAccess
import com.teltalia.domain.preferredActiveSources
import com.teltalia.sync.cloudHash
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

fun reconcileReminder(
    previous: ReminderProgramme,
    programmes: List<Programme>,
    now: Long
): Pair<ReminderProgramme, Boolean> {
    // Only programmes on the same hashed channel that have not yet ended can match.
    val candidates = programmes.filter { cloudHash(it.channel) == previous.guideHash && it.end > now }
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

/*
 * Keeps per-profile TV guide reminders stored as personal rows, keeps them matched to the current
 * guide, and arms alarms that later become notifications. list reads and filters reminder rows and
 * can move a reminder to a matching guide programme. add and remove write rows and then call
 * restore. restore re-arms up to 100 upcoming reminders, cancels keys no longer wanted, and
 * records the armed keys and their times in shared preferences. deliver runs when an alarm fires:
 * it checks the reminder is still due, marks it delivered once and posts the notification, sharing
 * a lock with restore.
 */
class GuideReminders(private val app: KbeApp) {
    /**
     * Holds the "armed" key set, "at:<key>" alert times last armed, and
     * "delivered:<key>:<start>:<lead>" flags.
     */
    private val preferences = app.getSharedPreferences("guide_reminders_v1", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Serialises restore with the delivered check-and-set in deliver.
     */
    private val lock = Any()

    /**
     * Returns the profile's reminders sorted by alert time, or an empty list for an unknown
     * profile. A row is dropped when it is deleted, invalid, has no personal_reminders media link,
     * points to missing media, comes from an inactive source, or is not accessible with unlocked
     * taken as !profile.child.
     */
    fun list(profileId: String, reconcile: Boolean = true): List<GuideReminder> {
        val workspace = app.workspace
        val db = workspace.database
        val profile = db.profiles().firstOrNull { it.id == profileId } ?: return emptyList()
        val activeSources = preferredActiveSources(db.sources()).map { it.id }.toSet()
        val hidden = db.hidden(profileId)
        db.personal.links()
        return db.personal.rows(profileId).filter {
            it.deleted == 0 && it.entity.startsWith("personal:reminder:")
        }.mapNotNull { row ->
            val value = JsonParser.parseString(row.data).asJsonObject
            if (!validPersonalRow(row.entity, value)) return@mapNotNull null
            val id = db.readableDatabase.rawQuery(
                "SELECT media FROM personal_reminders WHERE profile=? AND entity=?",
                arrayOf(profileId, row.entity)
            ).use { if (it.moveToFirst()) it.getString(0) else null } ?: return@mapNotNull null
            val media = db.media(id) ?: return@mapNotNull null
            if (media.sourceId !in activeSources || !canAccess(media, profile, !profile.child, hidden)) return@mapNotNull null
            var stored = gson.fromJson(value["programme"], ReminderProgramme::class.java)
            var confirmed = false
            // Only reminders whose programme has not ended are matched against the guide; past
            // ones are returned as stored.
            if (reconcile && stored.end > System.currentTimeMillis()) {
                // Search the guide within 48 hours either side of the stored slot.
                val candidates = db.programmes(media, stored.start - 48L * 3_600_000L, stored.end + 48L * 3_600_000L, profileId)
                // The pair holds the chosen programme and whether a match was found.
                val reconciled = reconcileReminder(stored, candidates, System.currentTimeMillis())
                val canReconcile = db.personal.canReconcileGuide(profileId, row.entity, reconciled.first.id)
                // A match is confirmed only when nothing changed or the change may be written
                // back, so a change that cannot be applied is not confirmed.
                confirmed = reconciled.second && (reconciled.first == stored || canReconcile)
                if (reconciled.first != stored && canReconcile) {
                    stored = reconciled.first
                    // Writes the moved slot back with the same lead, so later reads need no
                    // reconciling.
                    db.personal.reminder(profileId, media, stored, value["leadMinutes"].asInt)
                }
            }
            GuideReminder(row.entity, profileId, id, media.title, stored, value["leadMinutes"].asInt, media.adult, confirmed)
        }.sortedBy(GuideReminder::at)
    }

    /**
     * Throws IllegalArgumentException unless the channel is accessible, LIVE, from the programme's
     * source, the start is in the future and lead is one of the listed minute values.
     */
    fun add(media: Media, programme: Programme, profile: Profile, unlocked: Boolean, lead: Int): String {
        val db = app.workspace.database
        require(canAccess(media, profile, unlocked, db.hidden(profile.id)) && media.kind == MediaKind.LIVE && media.sourceId == programme.sourceId)
        require(programme.start > System.currentTimeMillis() && lead in setOf(0, 5, 10, 15, 30, 60))
        // Re-reads the programme by id in a window of one second either side, so a programme
        // dropped from the guide fails with SourceFailure.
        val current = db.programmes(media, programme.start - 1_000, programme.end + 1_000, profile.id).firstOrNull { it.id == programme.id }
            ?: throw SourceFailure("Cette émission future n’est plus dans le guide.")
        // A reminder for the same channel, start and title keeps its originalKey, so re-adding it
        // with another lead does not change its origin.
        val existing = list(profile.id, reconcile = false).firstOrNull {
            it.mediaId == media.id && it.programme.start == current.start && it.programme.title == current.title
        }
        val origin = existing?.programme?.originalKey ?: current.id
        // Title is cut to 600 characters and description to 2000, and the channel is stored only
        // as a hash.
        val stored = ReminderProgramme(origin, current.id, current.title.take(600), current.description.take(2000), cloudHash(current.channel), current.start, current.end)
        return db.personal.reminder(profile.id, media, stored, lead).also { restore() }
    }

    /**
     * Does nothing if no live row exists. Otherwise it marks the row deleted, which list then
     * skips, so restore cancels its alarm.
     */
    fun remove(entity: String, profile: String) {
        val db = app.workspace.database
        val row = db.personal.rows(profile).firstOrNull { it.entity == entity && it.deleted == 0 } ?: return
        val value = JsonParser.parseString(row.data).asJsonObject
        require(validPersonalRow(entity, value) && value["type"].asString == "reminder")
        db.personal.put(profile, entity, value, deleted = true)
        restore()
    }

    /**
     * Access is checked again with the caller's unlocked flag, because list judged it with
     * !profile.child.
     */
    fun open(entity: String, profile: Profile, unlocked: Boolean): Media {
        val item = list(profile.id, reconcile = false).firstOrNull { it.entity == entity }
            ?: throw SourceFailure("Ce rappel n’est plus disponible pour le profil actif.")
        val db = app.workspace.database
        val media = db.media(item.mediaId) ?: throw SourceFailure("Chaîne indisponible.")
        require(canAccess(media, profile, unlocked, db.hidden(profile.id)))
        return media
    }

    /**
     * Request code and action both come from key, so each reminder has its own PendingIntent.
     * Intent matching ignores extras, so a cancel built with blank extras still finds it.
     */
    private fun pending(key: String, owner: String, profile: String, entity: String): PendingIntent = PendingIntent.getBroadcast(
        app, key.hashCode(),
        Intent(app, ReminderAlarm::class.java).setAction("com.teltalia.REMINDER.$key")
            .putExtra("owner", owner).putExtra("profile", profile).putExtra("entity", entity),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * Below API 31, exact alarms need no special grant.
     */
    fun exactAvailable(): Boolean = Build.VERSION.SDK_INT < 31 ||
        (app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()

    fun restore(force: Boolean = false) = synchronized(lock) {
        val workspace = app.workspace
        val owner = workspace.files.id
        val db = workspace.database
        val now = System.currentTimeMillis()
        val manager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val previous = preferences.getStringSet("armed", emptySet()).orEmpty()
        val next = linkedSetOf<String>()
        // Covers every profile, keeping only the 100 earliest unfinished reminders.
        db.profiles().flatMap { list(it.id) }.filter { it.programme.end > now }
            .sortedBy { it.at }.take(100).forEach { reminder ->
                val key = cloudHash("$owner\n${reminder.profileId}\n${reminder.entity}")
                // Start and lead are part of the id, so a moved slot can fire again. For example,
                // key k, start 5000 and lead 10 give "k:5000:10".
                val delivery = "$key:${reminder.programme.start}:${reminder.leadMinutes}"
                // Delivered reminders stay out of next, so an alarm armed for them earlier gets
                // cancelled below.
                if (preferences.getBoolean("delivered:$delivery", false)) return@forEach
                next += key
                // Skips re-arming when the key is already armed for the same alert time, unless
                // force is set.
                if (!force && key in previous && preferences.getLong("at:$key", Long.MIN_VALUE) == reminder.at) return@forEach
                val action = pending(key, owner, reminder.profileId, reminder.entity)
                // Never arms in the past. An alert due a minute ago fires at now plus 1000 ms.
                val at = maxOf(now + 1_000, reminder.at)
                try {
                    when {
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> manager.setExact(AlarmManager.RTC_WAKEUP, at, action)
                        exactAvailable() -> manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, action)
                        else -> manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, action)
                    }
                    // The time is recorded only after the exact path succeeds, so an alarm set by
                    // the fallback is armed again on the next restore.
                    preferences.edit().putLong("at:$key", reminder.at).apply()
                } catch (_: SecurityException) {
                    // When the exact alarm is refused, an inexact alarm is used instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, action)
                    else manager.set(AlarmManager.RTC_WAKEUP, at, action)
                }
            }
        (previous - next).forEach { manager.cancel(pending(it, "", "", "")) }
        // Writes synchronously, and check throws if the write fails.
        check(preferences.edit().putStringSet("armed", next).commit())
    }

    suspend fun deliver(owner: String, profile: String, entity: String) = withContext(Dispatchers.IO) {
        // Alarms armed for a different workspace owner are ignored.
        if (app.workspace.files.id != owner) return@withContext
        val item = list(profile).firstOrNull { it.entity == entity } ?: return@withContext
        // An alarm that fires early re-arms through restore. The one-second slack matches
        // restore's minimum lead.
        if (item.at > System.currentTimeMillis() + 1_000) return@withContext restore()
        if (item.programme.end <= System.currentTimeMillis()) return@withContext
        val delivery = "${cloudHash("$owner\n$profile\n$entity")}:${item.programme.start}:${item.leadMinutes}"
        // The check and set happen under the lock, so the same slot posts at most once. The flag
        // is set before the permission check, so a denied permission still counts as delivered.
        synchronized(lock) { if (preferences.getBoolean("delivered:$delivery", false)) return@withContext ; check(preferences.edit().putBoolean("delivered:$delivery", true).commit()) }
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return@withContext
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(
            NotificationChannel("kbe_guide_reminders", "Rappels du guide TV", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val activeProfile = app.workspace.settings.flow.first().profile
        // The programme title and channel are shown only for the active profile and non-adult
        // content. Otherwise the text is generic.
        val text = if (activeProfile == profile && !item.adult) "${item.programme.title} · ${item.channel}"
        else "Un rappel est disponible pour votre profil."
        // The request code is derived from the delivery id, so each slot gets its own tap intent
        // carrying what MainActivity needs to open the reminder.
        val open = PendingIntent.getActivity(
            app, delivery.hashCode(), Intent(app, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .setAction("com.teltalia.OPEN_REMINDER").putExtra("reminder_owner", owner)
                .putExtra("reminder_profile", profile).putExtra("reminder_entity", entity),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Uses the same hash as the notification id, so a repost for the same slot replaces the
        // earlier one.
        manager.notify(delivery.hashCode(), NotificationCompat.Builder(app, "kbe_guide_reminders")
            .setSmallIcon(R.mipmap.ic_launcher).setContentTitle("KBE Stream · Rappel d’émission")
            .setContentText(text).setContentIntent(open).setAutoCancel(true).build())
    }
}
