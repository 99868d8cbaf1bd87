/*
 * Runs scheduled recording jobs as a foreground service, capturing one job at a time.
 * onStartCommand looks the job up in the app's recordingSchedule, posts an ongoing notification
 * and, if no capture is active, launches capture on the service scope. capture checks the profile,
 * media and source, then streams into a per-job staging folder through StreamIngest until the
 * job's end time. While it waits it polls for cancellation, account change, ingest errors, quota
 * and free space, and afterwards it hands each verified segment to LiveRecorder. The running flag
 * and activeJob tie onStartCommand, capture and onTimeout together, and capture's finally block
 * always releases the schedule entry and deletes the staging folder.
 */
package com.teltalia.scheduling

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import com.teltalia.KbeApp
import com.teltalia.MainActivity
import com.teltalia.R
import com.teltalia.domain.MediaKind
import com.teltalia.domain.SourceFailure
import com.teltalia.domain.SourceKind
import com.teltalia.domain.canAccess
import com.teltalia.recording.LiveRecorder
import com.teltalia.recording.LocalRecording
import com.teltalia.recording.RecordingMetadata
import com.teltalia.recording.VideoFiles
import com.teltalia.timeshift.StreamIngest
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

class RecordingService : Service() {
    /**
     * Id of the job being captured. It is used for the notification title while a capture is
     * running and for the failure status written by onTimeout.
     */
    private var activeJob: String? = null

    /**
     * Capture runs on the main thread and moves blocking work onto Dispatchers.IO with
     * withContext. onDestroy and onTimeout cancel this scope, which cancels any capture in
     * progress.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    override fun onBind(intent: Intent?): Nothing? = null

    /**
     * Allows only one capture at a time. It is set before launching capture and cleared only in
     * capture's finally block.
     */
    var running = false
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val app = application as KbeApp
        // A missing extra or an unknown job id ends the call before anything is shown in the
        // foreground.
        val jobId = intent?.getStringExtra("job") ?: return START_NOT_STICKY
        val job = app.recordingSchedule.get(jobId) ?: return START_NOT_STICKY
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(
                NotificationChannel(
                    "kbe_recordings",
                    "Enregistrements programm\u00e9s",
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
        // The notification opens MainActivity. FLAG_IMMUTABLE lets the intent be used on recent
        // Android versions.
        val open = PendingIntent.getActivity(
            this,
            715,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // While a capture is active, the notification keeps the active job's title and only falls
        // back to the new job if the active one can no longer be found.
        val shown = if (running) activeJob?.let { app.recordingSchedule.get(it) } ?: job else job
        val notification = NotificationCompat.Builder(this, "kbe_recordings")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Enregistrement : ${shown.title}")
            .setContentText(shown.channel)
            .setOngoing(true)
            .setContentIntent(open)
            .build()
        // startForeground comes before the busy check, so the notification is posted even for a
        // request that is about to be rejected.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(715, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            @Suppress("DEPRECATION")
            startForeground(715, notification)
        }
        // A second job that arrives during a capture is marked failed and released, and the active
        // capture carries on.
        if (running) {
            app.recordingSchedule.update(
                jobId,
                "failed",
                "Un autre enregistrement est d\u00e9j\u00e0 en cours."
            )
            app.recordingSchedule.release(jobId)
            return START_NOT_STICKY
        }
        running = true
        activeJob = jobId
        // When capture returns, by success, failure or cleanup, the service stops itself.
        scope.launch {
            capture(app, job)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private suspend fun capture(app: KbeApp, job: RecordingJob) {
        val staging = File(filesDir, "scheduled-staging/${job.id}").apply { mkdirs() }
        val segments = mutableListOf<File>()
        var ingest: StreamIngest? = null
        var failure: String? = null
        val cancelReason = "Enregistrement annul\u00e9."
        try {
            // The job must still be waiting to start, and its owner must match the account that is
            // signed in now.
            if (job.status !in listOf("scheduled", "starting") || job.owner != app.workspace.files.id) throw IllegalStateException(
                "Le compte associ\u00e9 n\u2019est pas connect\u00e9 sur cet appareil."
            )
            val workspace = app.workspace
            // require throws IllegalArgumentException, not SourceFailure, so a blocked profile or
            // media item ends with the generic failure message in the catch block.
            val media = withContext(Dispatchers.IO) {
                val profiles = workspace.database.profiles()
                val profile = profiles.firstOrNull { it.id == job.profile }
                    ?: throw SourceFailure("Profil introuvable.")
                val item = workspace.database.media(job.mediaId)
                    ?: throw SourceFailure("Cha\u00eene indisponible.")
                require(!profile.child && canAccess(item, profile, job.adult, workspace.database.hidden(profile.id)))
                item
            }
            // Checked here, before downloads are paused, and again further down, because playback
            // can start during the IO suspensions in between.
            if (app.playingSourceId == job.sourceId) {
                throw SourceFailure("Enregistrement non d\u00e9marr\u00e9 : une lecture de cette source est d\u00e9j\u00e0 en cours. Votre lecture a \u00e9t\u00e9 conserv\u00e9e.")
            }
            app.videoDownloads.pauseForSource()
            val source = withContext(Dispatchers.IO) {
                workspace.database.sources().firstOrNull { it.id == job.sourceId && it.active }
                    ?: throw SourceFailure("Source d\u00e9sactiv\u00e9e.")
            }
            if (source.kind == SourceKind.XTREAM) {
                val available = withContext(Dispatchers.IO) { workspace.repository.xtream.connectionAvailable(source) }
                if (!available) throw SourceFailure(
                    "Enregistrement non d\u00e9marr\u00e9 : le fournisseur annonce que tous les acc\u00e8s \u00e0 cette source sont utilis\u00e9s."
                )
            }
            val url =
                if (media.url == "asset-demo") "android.resource://com.teltalia/${R.raw.kbe_demo}" else media.url
            // The end time is extended by job.after minutes. For example, after = 5 adds 300 000
            // ms to job.end.
            val end = job.after * 60_000L + job.end
            if (end <= System.currentTimeMillis()) {
                throw SourceFailure("L\u2019heure de l\u2019enregistrement est d\u00e9pass\u00e9e.")
            }
            if (app.playingSourceId == job.sourceId) {
                throw SourceFailure("Enregistrement non d\u00e9marr\u00e9 : une lecture est en cours. Votre lecture a \u00e9t\u00e9 conserv\u00e9e.")
            }
            // Rereads the schedule so that a cancellation made during setup stops the job before
            // streaming begins.
            if (app.recordingSchedule.get(job.id)?.status !in listOf("scheduled", "starting")) {
                throw SourceFailure(cancelReason)
            }
            app.recordingSchedule.activeSource = job.sourceId
            app.recordingSchedule.update(job.id, "running", "Enregistrement en cours en arri\u00e8re-plan")
            ingest = StreamIngest(this, staging, { file, _ -> segments += file },
                { failure = it }, 9_223_372_036_854_775
            )
            val settings = workspace.settings.forProfile(job.profile)
            // Converts GiB to bytes, so 2.0 gives 2 147 483 648. A quota of 0 or less turns the
            // check off.
            val quota = settings.videoQuotaGiB.times(1024.0 * 1024.0 * 1024.0)
            // Existing usage is read once. Each poll adds the current size of the staging files to
            // it.
            val currentUsed = app.videoDownloads.recorder.space(job.owner, job.profile).used
            ingest.start(url, media.headers, settings.audioLanguage)
            // Polls every 500 ms until the end time. Any exception thrown in this loop goes to the
            // catch block below.
            while (System.currentTimeMillis() < end) {
                val state = app.recordingSchedule.get(job.id)?.status
                if (state == "cancelled") throw SourceFailure(cancelReason)
                if (job.owner != app.workspace.files.id) throw SourceFailure("Le compte a changé.")
                failure?.let { throw SourceFailure(it) }
                if (quota > 0 && currentUsed + (staging.listFiles()?.sumOf { it.length() } ?: 0L) > quota) {
                    throw SourceFailure("Quota de stockage atteint. Augmentez la limite dans Mes vidéos.")
                }
                // Stops when less than 64 MiB of free space is left on the staging volume.
                if (staging.usableSpace < 64L * 1024 * 1024) {
                    throw SourceFailure("Espace insuffisant pour poursuivre l’enregistrement.")
                }
                delay(500)
            }
            // ingest is set to null after stop so the finally block does not stop it a second
            // time. yield and the short delay let late segment callbacks add their files first.
            ingest.stop()
            ingest = null
            yield()
            delay(100)
            if (segments.isEmpty()) throw SourceFailure(
                "La source n\u2019a fourni aucune vid\u00e9o enregistrable."
            )
            withContext(Dispatchers.IO) {
                // Each segment is saved as id "<job>-<index>". The " · partie n" suffix is added
                // only when there is more than one segment, so three segments become parts 1 to 3.
                segments.forEachIndexed { index, segment ->
                    val adopter = LiveRecorder(app)
                    try {
                        VideoFiles.verify(segment)
                        adopter.adoptScheduled(
                            segment,
                            LocalRecording(
                                id = "${job.id}-$index",
                                title = job.title + if (segments.size > 1) " · partie ${index + 1}" else "",
                                uri = "",
                                createdAt = System.currentTimeMillis(),
                                owner = job.owner,
                                profile = job.profile,
                                adult = job.adult,
                                mime = "video/mp4",
                                metadata = RecordingMetadata(MediaKind.LIVE)
                            )
                        )
                    } finally {
                        // Releases the adopter even when verify or adoptScheduled throws.
                        adopter.release()
                    }
                }
            }
            app.recordingSchedule.update(job.id, "saved", "Enregistrement disponible dans Mes vidéos")
        } catch (failure: Exception) {
            // Cancellation is rethrown so the coroutine still cancels and the status already
            // written by onTimeout is not overwritten.
            if (failure is kotlinx.coroutines.CancellationException) throw failure
            // The status is "cancelled" if the cancel message was thrown or the schedule already
            // shows cancelled, and "failed" otherwise. A SourceFailure supplies its own message,
            // and any other exception gets the generic text.
            app.recordingSchedule.update(
                job.id,
                if (failure.message == cancelReason) "cancelled" else {
                    if (app.recordingSchedule.get(job.id)?.status != "cancelled") "failed" else "cancelled"
                },
                if (app.recordingSchedule.get(job.id)?.status != "cancelled") (failure as? SourceFailure)?.message
                    ?: "L\u2019enregistrement n\u2019a pas pu d\u00e9marrer ou \u00eatre sauvegard\u00e9." else
                    cancelReason
            )
        } finally {
            // NonCancellable lets the cleanup, including the IO delete, finish even after the
            // scope has been cancelled.
            withContext(kotlinx.coroutines.NonCancellable) {
                try {
                    ingest?.stop()
                } finally {
                    app.recordingSchedule.activeSource = null
                    app.recordingSchedule.release(job.id)
                    withContext(Dispatchers.IO) { staging.deleteRecursively() }
                    running = false
                }
            }
        }
    }

    /**
     * Marks the active job failed and then cancels the scope. capture rethrows the cancellation,
     * so this status stays in place and its finally block still does the cleanup.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        activeJob?.let {
            (application as KbeApp).recordingSchedule.update(
                it,
                "failed",
                "Android a atteint sa limite d\u2019enregistrement en arri\u00e8re-plan pour la journ\u00e9e."
            )
        }
        scope.cancel()
        stopSelf()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
