/*
 * Keeps a persistent queue of video download jobs for each owner and profile, and runs them one at
 * a time into encrypted part files that are checked and then handed to the recorder. Every change
 * to the shared job list happens under `lock` and goes through persist, which rewrites the JSON
 * journal atomically and publishes a sorted copy on `jobs`. Public calls first await `ready`, the
 * journal load, then change entries and call schedule to enqueue unique WorkManager work. run is
 * the loop that takes queued jobs: transfer streams the bytes with HTTP Range resume, and commit
 * checks the container and stores the recording. pauseForPlayback and action stop a running job by
 * cancelling the in-flight `call`.
 */
package com.teltalia.recording

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.util.AtomicFile
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.gson.Gson
import com.teltalia.KbeApp
import com.teltalia.data.Network
import com.teltalia.domain.Media
import com.teltalia.domain.SourceFailure
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * When scheduleWork is given, schedule calls it instead of enqueuing WorkManager work. commit runs
 * validate on a reader over the finished file, and any exception it throws fails the job.
 */
class DownloadQueue internal constructor(
    internal val app: KbeApp,
    private val scheduleWork: (() -> Unit)? = null,
    private val validate: (ProtectedVideo.Reader) -> Unit = Api23ProtectedVideoProbe::verify
) {
    val recorder = LiveRecorder(app)
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. All file and journal work
     * runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards entries, the journal write and publishing to mutable. Kotlin's synchronized is
     * reentrant, so persist may be called while the lock is already held.
     */
    internal val lock = Any()
    private val gson = Gson()
    /**
     * Created when the queue is built. It holds queue.json and one .kbe.part file per job.
     */
    private val directory = File(app.filesDir, "video-downloads").apply { mkdirs() }
    /**
     * AtomicFile writes to a side file and swaps it in on finishWrite, so a crash during a write
     * leaves the previous journal readable.
     */
    private val journal = AtomicFile(File(directory, "queue.json"))
    private val mutable = MutableStateFlow<List<DownloadJob>>(emptyList())
    val jobs: StateFlow<List<DownloadJob>> = mutable.asStateFlow()
    /**
     * The live, mutable job objects shared with the worker loop. Observers only ever see copies
     * published through mutable.
     */
    internal var entries: MutableList<DownloadJob> = mutableListOf()
    /**
     * The owner and profile last passed to context, as "owner:profile". A different pair pauses
     * the active job.
     */
    @Volatile private var currentScope = ""
    /**
     * Id of the job that run is transferring, cleared in run's finally. action and
     * pauseForPlayback compare against it to decide whether to cancel the live call.
     */
    @Volatile internal var activeId: String? = null
    /**
     * Set by pauseForPlayback and checked before each request and each buffer read. enqueueMany,
     * resume, restart and a scope change in context clear it. While it is set, run stops after the
     * paused job.
     */
    @Volatile internal var playerBusy = false
    @Volatile internal var unlocked = false
    /**
     * The HTTP call in flight, kept so that pause and cancel can abort it from another thread. The
     * aborted call surfaces as an exception inside transfer.
     */
    @Volatile internal var call: okhttp3.Call? = null
    /**
     * Becomes true after the journal load. Until then pauseForPlayback skips persist, so it cannot
     * overwrite the journal with the still-empty list.
     */
    private var loaded = false
    // Active first, then queued, then the rest; higher priority and older jobs first.
    private val queueOrder = compareBy<DownloadJob> { when (it.status) { "active" -> 0; "queued" -> 1; else -> 2 } }
        .thenByDescending { it.priority }
        .thenBy { it.created }

    /**
     * Loads the journal once on the IO scope, and every public entry point awaits it. Jobs that an
     * interrupted process left active or saving are put back to queued. Any read or parse failure,
     * such as a missing journal on first use, starts an empty queue.
     */
    internal val ready = scope.async {
        synchronized(lock) {
            entries = try {
                gson.fromJson(journal.readFully().decodeToString(), Array<DownloadJob>::class.java)
                    .map { if (it.status == "active" || it.status == "saving") it.copy(status = "queued") else it }
                    .toMutableList()
            } catch (error: Exception) {
                mutableListOf()
            }
            mutable.value = entries.sortedWith(queueOrder).map(DownloadJob::copy)
            loaded = true
        }
        Unit
    }

    /**
     * Rewrites the whole list as JSON and only then publishes sorted copies, so observers never
     * see a state that failed to save. On a write error, failWrite discards the side file, the old
     * journal stays, and the exception reaches the caller.
     */
    internal fun persist() = synchronized(lock) {
        val verified = journal.startWrite()
        try {
            verified.write(gson.toJson(entries).toByteArray())
            journal.finishWrite(verified)
        } catch (error: Exception) {
            journal.failWrite(verified)
            throw error
        }
        // Observers get copies so they never see the jobs being mutated.
        mutable.value = entries.sortedWith(queueOrder).map(DownloadJob::copy)
    }

    /**
     * Applies the current owner, profile and lock state. When the pair changes, the active job is
     * paused and its call cancelled, then playerBusy is cleared so other jobs may start; the
     * paused job stays paused until it is resumed.
     */
    fun context(owner: String, profile: String, isUnlocked: Boolean) {
        val changed = currentScope != "$owner:$profile"
        if (changed) {
            pauseForPlayback()
            currentScope = "$owner:$profile"
            playerBusy = false
        }
        // While locked, an adult job that is currently transferring is paused as well, and
        // playerBusy stays set.
        if (!isUnlocked && synchronized(lock) { entries.any { it.id == activeId && it.adult && it.status == "active" } }) {
            pauseForPlayback()
        }
        unlocked = isUnlocked
        schedule()
    }

    fun enqueue(media: Media, owner: String, profile: String, metadata: RecordingMetadata?) {
        enqueueMany(listOf(media to metadata), owner, profile)
    }

    /**
     * Adds one job per media item for the given owner and profile. An item is skipped when the
     * recorder already holds a recording with that media id for the pair, or when a job for it
     * exists in any status but complete, so duplicates within one call are skipped too. A null
     * wifiOnly leaves the Wi-Fi rule to the profile setting read at run time.
     */
    fun enqueueMany(
        items: List<Pair<Media, RecordingMetadata?>>,
        owner: String,
        profile: String,
        wifiOnly: Boolean? = null
    ) {
        scope.launch {
            ready.await()
            synchronized(lock) {
                items.forEach { (media, metadata) ->
                    val recorded = recorder.files.value.any {
                        it.owner == owner && it.profile == profile && it.metadata?.mediaId == media.id
                    }
                    val queued = entries.any {
                        it.mediaId == media.id && it.owner == owner &&
                            it.profile == profile && it.status != "complete"
                    }
                    if (!recorded && !queued) entries.add(
                        DownloadJob(
                            UUID.randomUUID().toString(), media.id, media.title, owner, profile,
                            media.adult, metadata, System.currentTimeMillis(), wifiOnly = wifiOnly
                        )
                    )
                }
                // Adding work clears a playback pause. The journal is written even when every item
                // was skipped.
                playerBusy = false
                persist()
            }
            schedule()
        }
    }

    /**
     * invoke returns Unit, which is never null, so the WorkManager branch runs only when no
     * scheduleWork was given. APPEND_OR_REPLACE chains the request after pending work of that
     * name, or replaces that work if it failed or was cancelled. The request needs any connected
     * network; the Wi-Fi rules are applied inside run and transfer.
     */
    private fun schedule() = scheduleWork?.invoke() ?: scope.launch {
        val request = OneTimeWorkRequest.Builder(VideoDownloadWorker::class.java)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(app).enqueueUniqueWork(
            "kbe-video-downloads-v2", ExistingWorkPolicy.APPEND_OR_REPLACE, request
        )
    }

    /**
     * Removes the complete jobs of one owner and profile; when published is given, only those
     * whose ids are in it. The journal is rewritten only if something was removed.
     */
    fun forgetCompleted(
        owner: String,
        profile: String,
        published: Set<String>? = null
    ) = scope.launch {
        ready.await()
        synchronized(lock) {
            if (entries.removeAll {
                    it.owner == owner && it.profile == profile && it.status == "complete" &&
                        (published == null || it.id in published)
                }) persist()
        }
    }

    /**
     * Applies a user command to one job of the given owner and profile. "clear-completed" ignores
     * the id, and any other name outside the list throws IllegalArgumentException on the calling
     * thread. Unknown ids and jobs that are complete or saving are left alone.
     */
    fun action(id: String, action: String, owner: String, profile: String) {
        if (action == "clear-completed") {
            forgetCompleted(owner, profile)
            return
        }
        require(action in listOf("pause", "resume", "cancel", "prioritize", "restart", "move-up", "move-down", "wifi-on", "wifi-off", "wifi-default"))
        scope.launch {
            ready.await()
            synchronized(lock) {
            val job = entries.firstOrNull { it.id == id && it.owner == owner && it.profile == profile }
                ?: return@launch
            if (job.status == "complete" || job.status == "saving") return@launch
            if (action == "cancel") {
                job.status = "cancelled"
                job.message = "Annulation…"
                // For a running job, this only cancels its call; run's catch then deletes the
                // files and removes the entry because the status is cancelled. An idle job is
                // cleaned up here, and its protected file is kept if the recorder lists a
                // recording with this id.
                if (activeId == id) call?.cancel() else {
                    file(job).delete()
                    if (recorder.files.value.none { it.id == job.id }) {
                        recorder.protectedPath(job.id).delete()
                    }
                    entries.removeAll { it.id == id }
                }
                // Cancel returns without calling schedule.
                persist(); return@launch
            }
            // Reorders only the pair's waiting jobs (queued, paused, failed) and renumbers their
            // priorities from the list size down to 1. Example: with A, B, C in order, move-up on
            // C gives A=3, C=2, B=1. A move past either end changes nothing.
            if (action in listOf("move-up", "move-down")) {
                val inScope = entries
                    .filter {
                        it.owner == owner && it.profile == profile &&
                            it.status in listOf("queued", "paused", "failed")
                    }
                    .sortedWith(compareByDescending<DownloadJob> { it.priority }.thenBy { it.created })
                    .toMutableList()
                val index = inScope.indexOfFirst { it.id == id }
                val target = if (action == "move-up") index - 1 else index + 1
                if (index in inScope.indices && target in inScope.indices) {
                    java.util.Collections.swap(inScope, index, target)
                    inScope.forEachIndexed { order, item -> item.priority = (inScope.size - order).toLong() }
                    persist()
                }
                return@launch
            }
            if (action in listOf("wifi-on", "wifi-off", "wifi-default")) {
                job.wifiOnly = when (action) { "wifi-on" -> true; "wifi-off" -> false; else -> null }
                persist(); schedule(); return@launch
            }
            if (action == "prioritize") {
                // Set one above the highest priority of any job of any owner, so this job sorts
                // first among queued jobs.
                job.priority = (entries.maxOfOrNull { it.priority } ?: 0L) + 1
                persist(); return@launch
            }
            if (action == "restart") {
                // A restart of the running job is ignored. Otherwise reset deletes the part file
                // and issues a new key before the job is queued again.
                if (activeId == id) return@launch
                reset(job)
            }
            // resume and restart clear the attempt count and queue the job, while pause marks it
            // paused. If the job is running, its call is cancelled, and run's catch keeps the part
            // file because the status is already paused or queued.
            val restart = action in listOf("resume", "restart")
            if (restart) job.attempts = 0
            job.status = if (restart) "queued" else "paused"
            job.message = if (restart) "En attente" else "En pause"
            if (activeId == id) call?.cancel()
            if (restart) playerBusy = false
            persist()
            }
            // Reached only by pause, resume and restart, because every other branch returns
            // earlier.
            schedule()
        }
    }

    /**
     * Collects the matching ids under the lock, then hands each one to action, which launches its
     * own coroutine. The changes are therefore applied one by one, not atomically.
     */
    fun groupAction(owner: String, profile: String, action: String) {
        require(action in listOf("pause", "resume"))
        scope.launch {
            ready.await()
            val ids = synchronized(lock) {
                entries
                    .filter { it.owner == owner && it.profile == profile && it.status !in listOf("saving", "complete") }
                    .map { it.id }
            }
            ids.forEach { this@DownloadQueue.action(it, action, owner, profile) }
        }
    }

    /**
     * Sets playerBusy before taking the lock, so transfer's copy loop stops at its next read even
     * while this call waits. The active job is marked paused, not queued, so run does not take it
     * again until it is resumed.
     */
    fun pauseForPlayback() {
        playerBusy = true
        synchronized(lock) {
            entries.firstOrNull { it.id == activeId && it.status == "active" }?.apply {
                status = "paused"; message = "En pause pendant la lecture"
            }
            call?.cancel(); if (loaded) persist()
        }
    }

    /**
     * Pauses downloads, then waits up to 5 seconds for the published list to show no active job;
     * the wait ends once the paused status has been published. On timeout it throws SourceFailure
     * with a user-facing message.
     */
    suspend fun pauseForSource() = withContext(Dispatchers.IO) {
        pauseForPlayback()
        val released = withTimeoutOrNull(5_000) {
            mutable.first { list -> list.none { it.status == "active" } }
            true
        } == true
        if (!released) throw SourceFailure("Le téléchargement se met en pause. Réessayez la lecture.")
    }

    /**
     * After this the scope is cancelled and later launches do not run.
     */
    internal suspend fun shutdown() {
        // Waits for the journal load so that cancelling the scope cannot cut it short. The current
        // call is aborted before the scope is cancelled.
        ready.await()
        call?.cancel()
        scope.cancel()
        recorder.release()
    }

    internal fun file(job: DownloadJob) = File(directory, "${job.id}.kbe.part")

    /**
     * Starts a job over: deletes the part file, seals a fresh key as Base64 into wrappedKey,
     * clears the progress and validator fields, and persists. The raw key bytes are zeroed even if
     * sealing throws.
     */
    private fun reset(job: DownloadJob) {
        file(job).delete()
        val key = ProtectedVideo.newKey()
        job.wrappedKey = try {
            recorder.secrets.seal(java.util.Base64.getEncoder().encodeToString(key))
        } finally {
            key.fill(0)
        }
        job.bytes = 0; job.total = 0; job.validator = null
        job.validatorHeader = null
        job.sealed = false
        persist()
    }

    /**
     * Takes one queued job at a time, marks it active, then downloads and commits it, until none
     * is left or a stop condition breaks the loop. Returns true when any job is still queued,
     * active or saving afterwards.
     */
    suspend fun run(progress: suspend (DownloadJob) -> Unit): Boolean =
        withContext(Dispatchers.IO) {
                ready.await()
                // Counts the jobs taken for each owner:profile key. Each pick adds one, and the
                // finally block takes it back and drops the key when it reaches zero.
                val lots = ConcurrentHashMap<String, Int>()
                do {
                    val job = synchronized(lock) {
                        val earlierLotsAllowed = lots.values.count { it > 0 } < 2
                        entries
                            .filter {
                                it.status == "queued" &&
                                    (earlierLotsAllowed || lots.getOrDefault(profileKey(it), 0) <= 0)
                            }
                            .minWithOrNull(compareBy<DownloadJob> { lots.getOrDefault(profileKey(it), 0) }.then(queueOrder))
                            ?.also {
                                // The active status and activeId are persisted before the transfer
                                // starts, so the published list and action can see which job is
                                // running.
                                it.status = "active"
                                activeId = it.id
                                lots[profileKey(it)] = lots.getOrDefault(profileKey(it), 0) + 1
                                persist()
                            }
                    } ?: break
                    try {
                        // The job's own Wi-Fi setting wins. Otherwise the profile setting is read,
                        // and any failure to read it counts as Wi-Fi required.
                        val network = job.wifiOnly ?: runCatching {
                            kotlinx.coroutines.runBlocking {
                                app.workspace.settings.forProfile(job.profile).downloadWifiOnly
                            }
                        }.getOrDefault(true)
                        // Without Wi-Fi the job goes back to queued with a waiting message, and
                        // this does not count as an attempt.
                        if (network && !wifiAvailable()) {
                            job.status = "queued"; job.message = "En attente du Wi-Fi"
                            synchronized(lock) { persist() }
                            // Ends this run; the queued job makes the worker retry later.
                            break
                        }
                        // A media entry that no longer exists fails the job through the generic
                        // catch below.
                        val media = app.workspace.database.media(job.mediaId)
                            ?: throw SourceFailure("Ce contenu n’est plus disponible.")
                        transfer(job, media.url, media.headers, progress)
                        commit(job)
                        // Once committed, the recording belongs to the recorder, so the job leaves
                        // the queue.
                        synchronized(lock) { entries.removeAll { it.id == job.id }; persist() }
                    } catch (error: kotlinx.coroutines.CancellationException) {
                        // A stopped worker puts the job back in the queue and keeps its part file.
                        synchronized(lock) {
                            if (job.status == "active") { job.status = "queued"; job.message = "En attente" }
                            persist()
                        }
                        // Rethrowing keeps coroutine cancellation in effect after the job has been
                        // requeued.
                        throw error
                    } catch (error: RetryableDownload) {
                        // Busy answers from the server count as attempts, unless the job has
                        // meanwhile moved to saving or cancelled. Example: attempts 4 becomes 5
                        // and the status becomes failed. The delay runs before the next pick,
                        // which may be the same job.
                        synchronized(lock) {
                            if (job.status != "saving" && job.status != "cancelled") {
                                job.attempts += 1
                                job.status = if (job.attempts >= 5) "failed" else "queued"
                                job.message = error.message ?: "Réessai automatique"
                                persist()
                            }
                        }
                        delay(error.delayMs)
                    } catch (error: Exception) {
                        // A paused job, or one sent back to wait for Wi-Fi, keeps its part file.
                        if (job.status == "paused" || job.status == "queued") {
                            // Keeps the status set by a pause, by action or by the Wi-Fi check. A
                            // playback pause ends the run, so no other job starts while playerBusy
                            // is set.
                            synchronized(lock) { persist() }
                            if (playerBusy) break
                        } else {
                            // Any other failure discards the partial data. A cancelled job is
                            // removed, and any other job is marked failed with the error message.
                            file(job).delete(); recorder.protectedPath(job.id).delete()
                            synchronized(lock) {
                                if (job.status == "cancelled") entries.removeAll { it.id == job.id }
                                else { job.status = "failed"; job.message = error.message ?: "Téléchargement impossible" }
                                persist()
                            }
                        }
                    } finally {
                        // Runs on every exit, including break and rethrow, so no stale call or
                        // activeId outlives the job.
                        activeId = null; call = null
                        lots.computeIfPresent(profileKey(job)) { _, count -> (count - 1).takeIf { it > 0 } }
                    }
                } while (true)
                synchronized(lock) { entries.any { it.status in listOf("queued", "active", "saving") } }
        }

    private fun profileKey(job: DownloadJob) = "${job.owner}:${job.profile}"

    /**
     * Only the active network counts. Before Android M it must be a connected TYPE_WIFI network;
     * from M on, its capabilities must include the Wi-Fi transport. No active network gives false.
     */
    internal fun wifiAvailable(): Boolean {
        val network = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val info = network.activeNetworkInfo
            @Suppress("DEPRECATION")
            return info?.isConnected == true && info.type == android.net.ConnectivityManager.TYPE_WIFI
        }
        val capabilities = network.getNetworkCapabilities(network.activeNetwork) ?: return false
        return capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)
    }

    // The job may only continue in the adult profile it was queued from.
    private suspend fun ensureScope(job: DownloadJob) {
        // Throws unless the workspace files id equals the job owner, the current profile equals
        // the job profile, and that profile exists and is not a child profile. An unknown profile
        // also fails, because null is not false. transfer calls this before every request, and
        // commit calls it before saving.
        val workspace = app.workspace; val local = workspace.settings.flow.first()
        if (workspace.files.id != job.owner || local.profile != job.profile ||
            workspace.database.profiles().firstOrNull { it.id == job.profile }?.child != false
        ) throw SourceFailure("Le profil a changé. Reprenez depuis le profil d’origine.")
    }

    /**
     * Turns a sealed part file into a saved recording. The saving status is persisted first, so
     * run's retry branch leaves the job alone and a process restart puts it back to queued. If the
     * part file is gone, the recorder's protected path for the job id is read instead. Each reader
     * gets its own decoded key, which is zeroed once the reader is built or validation ends.
     */
    internal suspend fun commit(job: DownloadJob) {
        ensureScope(job)
        job.status = "saving"; job.message = "Vérification…"; persist()
        val source = file(job)
        val committed = if (source.exists()) source else recorder.protectedPath(job.id)
        val key = java.util.Base64.getDecoder().decode(recorder.secrets.open(job.wrappedKey))
        val reopened = ProtectedVideo.Reader(committed, key, job.bytes).also { key.fill(0) }
        val head = ByteArray(12)
        // check fails unless all 12 header bytes can be read.
        reopened.use { check(it.read(0, head, 0, head.size) == head.size) }
        // The MP4 box type "ftyp" at offset 4 gives video/mp4, and the EBML magic at offset 0
        // gives Matroska. Anything else fails the job, and run's catch deletes the file.
        val mime = if (head.copyOfRange(4, 8).decodeToString() == "ftyp") "video/mp4"
        else if (head.copyOfRange(0, 4).contentEquals(byteArrayOf(0x1A, 0x45, 0xDF.toByte(), 0xA3.toByte())))
            "video/x-matroska" else throw SourceFailure("La source n’a pas fourni de fichier vidéo compatible.")
        val validationKey = java.util.Base64.getDecoder().decode(recorder.secrets.open(job.wrappedKey))
        try {
            ProtectedVideo.Reader(committed, validationKey, job.bytes).use { validate(it) }
        } finally {
            validationKey.fill(0)
        }
        // Reuses the job's wrapped key, so the stored file stays readable with the key it was
        // written under.
        recorder.saveProtected(
            committed,
            LocalRecording(
                job.id, job.title, "", job.created, job.bytes, job.owner, job.profile, job.adult,
                mime, job.metadata
            ),
            job.wrappedKey
        )
    }

    /**
     * Downloads initialUrl into the job's encrypted part file, resuming from the data already
     * there when a validator was recorded. The file is sealed with finish only after the full
     * length has arrived. On any other exit, the finally block closes the writer and records the
     * length on disk.
     */
    internal suspend fun transfer(
        job: DownloadJob,
        initialUrl: String,
        headers: Map<String, String>,
        progress: suspend (DownloadJob) -> Unit
    ) {
        var writer: ProtectedVideo.Writer? = null
        try {
            // A part file with data but no validator cannot be resumed safely, so the user must
            // restart. ProtectedVideo.length converts the file size into the stored data length.
            if (file(job).exists() && job.validator == null && ProtectedVideo.length(file(job).length()) > 0) {
                throw SourceFailure(
                    "La source ne permet pas la reprise de ce fichier. Utilisez " +
                        "Recommencer pour repartir de zéro."
                )
            }
            // With a validator, the writer reopens the part in append mode, and if that fails the
            // job starts over with reset. When there is no part file, a fresh key is made every
            // time.
            if (file(job).exists() && job.validator != null) {
                try {
                    val key = java.util.Base64.getDecoder().decode(recorder.secrets.open(job.wrappedKey))
                    writer = ProtectedVideo.Writer(file(job), key, true)
                    key.fill(0)
                } catch (error: Exception) {
                    reset(job)
                }
            } else reset(job)

            // The resume offset is what the reopened writer reports as committed, not the
            // journaled job.bytes.
            var bytes = writer?.committed ?: 0L
            if (writer == null) {
                val key = java.util.Base64.getDecoder().decode(recorder.secrets.open(job.wrappedKey))
                writer = ProtectedVideo.Writer(file(job), key)
                key.fill(0)
            }
            val output: ProtectedVideo.Writer = writer
            var lastProgress = 0L
            var rateAt = System.currentTimeMillis(); var rateBytes = bytes
            val liveSettings = app.workspace.settings.forProfile(job.profile)
            // Converts the quota in GiB into bytes; zero or less turns the check off. usedBytes is
            // read once at the start. Example: with a 1 GiB quota (1,073,741,824) and
            // 1,000,000,000 used, 74,000,000 downloaded bytes times 1.0001 reaches 1,074,007,400
            // and fails.
            val quotaBytes = 1024.0 * 1024 * 1024 * liveSettings.videoQuotaGiB
            val usedBytes = recorder.space(job.owner, job.profile).used
            fun enforceQuota(extra: Long) {
                if (quotaBytes > 0 && usedBytes + extra * 1.0001 > quotaBytes) {
                    throw SourceFailure("Quota de stockage atteint. Augmentez la limite dans Mes vidéos.")
                }
            }
            // Streams in 64 KiB chunks and checks for cancellation and pause before every read. A
            // pause throws IOException, so run's catch keeps the part file. Going past a known
            // total fails.
            suspend fun copy(input: java.io.InputStream) {
                val buffer = ByteArray(65_536)
                while (true) {
                    coroutineContext.ensureActive()
                    if (job.status != "active" || playerBusy) throw IOException("En pause")
                    val read = input.read(buffer); if (read < 0) break
                    output.append(buffer, 0, read); bytes += read
                    enforceQuota(bytes)
                    if (job.total > 0 && bytes > job.total) throw SourceFailure("Plage vidéo incohérente.")
                    val now = System.currentTimeMillis()
                    // Progress ticks come at most every 500 ms. The rate window is at least a
                    // second: 3,000,000 bytes in 1,500 ms gives 2,000,000 B/s, and 10,000,000
                    // bytes left then gives an ETA of 5 s.
                    if (now - lastProgress > 500) {
                        lastProgress = now; job.bytes = bytes; job.message = "Téléchargement…"
                        val elapsed = now - rateAt
                        if (elapsed >= 1000) {
                            job.bytesPerSecond = (bytes - rateBytes) * 1000.0 / elapsed
                            job.etaSeconds = if (job.total > 0 && job.bytesPerSecond > 0)
                                ((job.total - bytes) / job.bytesPerSecond).toLong() else 0
                            rateAt = now; rateBytes = bytes
                        }
                        // Wi-Fi is checked again on each tick against the live profile setting, so
                        // losing Wi-Fi during a transfer puts the job back to queued.
                        val wifiRequired = job.wifiOnly ?: liveSettings.downloadWifiOnly
                        if (wifiRequired && !wifiAvailable()) {
                            job.status = "queued"; job.message = "En attente du Wi-Fi"
                            throw IOException("Réseau en attente")
                        }
                        // Publishes copies without writing the journal; the finally block records
                        // the bytes on disk.
                        synchronized(lock) {
                            mutable.value = entries.sortedWith(queueOrder).map(DownloadJob::copy)
                        }
                        progress(job)
                    }
                }
            }
            // A bundled android.resource stream cannot be resumed, so it is copied only from zero.
            if (initialUrl.startsWith("android.resource:")) {
                if (bytes > 0) throw SourceFailure("Relancez le téléchargement de démonstration.")
                val input = app.contentResolver.openInputStream(android.net.Uri.parse(initialUrl))!!
                input.use { copy(it) }
            } else {
            val initial = initialUrl.toHttpUrlOrNull() ?: throw SourceFailure("Adresse vidéo invalide.")
            // Redirects are followed by hand so each hop can be checked.
            val transfers = Network.playbackClient.newBuilder()
                .followRedirects(false).followSslRedirects(false)
                .readTimeout(60, TimeUnit.SECONDS).build()
            // The counter is decremented before the test, so six redirects pass and the seventh
            // fails. The count is shared by the whole transfer.
            var target = initial; var remainingRedirects = 6
            while (true) {
                val request = okhttp3.Request.Builder().url(target).header("User-Agent", "TeltaLia/2.0")
                // Caller headers are only sent to the original origin.
                if (target.scheme == initial.scheme && target.host == initial.host && target.port == initial.port) {
                    headers.forEach { (key, value) -> request.header(key, value) }
                }
                // Range is always sent, as bytes=0- on a fresh start. Identity encoding keeps the
                // body bytes equal to the file offsets.
                request.header("Range", "bytes=$bytes-").header("Accept-Encoding", "identity")
                // With If-Range, a changed resource answers 200 with the full body, which the 200
                // branch rejects because bytes is above zero.
                if (bytes > 0) job.validator?.let { request.header("If-Range", it) }
                ensureScope(job)
                // The call is published before the pause check, so a pause that lands in between
                // is either seen here or cancels this call.
                val active = transfers.newCall(request.build()); call = active
                if (job.status != "active" || playerBusy) throw IOException("En pause")
                var redirected = false
                val completed = active.execute().use { response ->
                    if (response.code in listOf(301, 302, 303, 307, 308)) {
                        val location = response.header("Location")
                            ?.let { target.resolve(it) }
                            ?: throw SourceFailure("Redirection vidéo invalide.")
                        if (--remainingRedirects < 0 || target.isHttps && !location.isHttps) {
                            throw SourceFailure("Redirection vidéo refusée.")
                        }
                        target = location; redirected = true; return@use false
                    }
                    if (response.code in listOf(408, 429) || response.code >= 500)
                        throw RetryableDownload()
                    if (response.code !in listOf(200, 206)) throw SourceFailure(
                        "Le fournisseur refuse le téléchargement (HTTP ${response.code})."
                    )
                    val mediaType = response.header("Content-Type").orEmpty().lowercase()
                    // Text, JSON and HLS or DASH manifests are refused; only a direct media file
                    // is accepted.
                    if (mediaType.contains("text/") || mediaType.contains("json") ||
                        mediaType.contains("mpegurl") || mediaType.contains("dash")
                    ) throw SourceFailure("Un fichier vidéo MP4 ou MKV direct est nécessaire.")
                    val body = response.body ?: throw IOException()
                    if (response.code == 206) {
                        // Content-Range must be fully numeric and start at the current offset, and
                        // its total must match any total already known. Example: with bytes at
                        // 1,000,000, "bytes 1000000-4999999/5000000" sets total to 5,000,000. A
                        // mismatch fails through require.
                        val parts = Regex("bytes (\\d+)-(\\d+)/(\\d+)").matchEntire(response.header("Content-Range").orEmpty())
                            ?.groupValues ?: throw SourceFailure("Plage vidéo invalide.")
                        val start = parts[1].toLong()
                        require(start == bytes && (job.total == 0L || job.total == parts[3].toLong()))
                        job.total = parts[3].toLong()
                    } else {
                        // A 200 answer sends the body from zero, which cannot be appended to
                        // existing data. The total is the Content-Length, or 0 when it is unknown.
                        if (bytes > 0) throw SourceFailure(
                            "La source ne permet pas cette reprise. Relancez le téléchargement."
                        )
                        job.total = maxOf(body.contentLength(), 0)
                    }
                    // A resumed download must still match the validator seen before.
                    if (bytes > 0) {
                        val header = job.validatorHeader
                        val remoteValidator = header?.let(response::header)
                        if (remoteValidator != null && remoteValidator != job.validator)
                            throw SourceFailure("La vidéo a changé sur la source.")
                    }
                    // Weak ETags are ignored and Last-Modified is the fallback. The header name is
                    // kept so that the next resume compares the same header.
                    val etag = response.header("ETag")?.takeIf { !it.startsWith("W/") }
                    job.validator = etag ?: response.header("Last-Modified")
                    job.validatorHeader = when {
                        etag != null -> "ETag"
                        job.validator != null -> "Last-Modified"
                        else -> null
                    }
                    // The remaining bytes plus 0.01% must fit in the usable space minus 2 MiB.
                    if (job.total > 0 && (job.total - bytes) * 1.0001 > directory.usableSpace - 2L * 1024 * 1024) {
                        throw SourceFailure("Espace insuffisant sur cet appareil.")
                    }
                    // Persisting before streaming saves the total and validator that a later
                    // resume depends on.
                    persist(); body.byteStream().use { copy(it) }
                    // After a short body with a validator, the loop sends another Range request
                    // from the new offset. Without a validator, the file cannot be completed.
                    job.total == 0L || bytes == job.total
                }
                call = null
                if (!redirected) {
                    if (completed) break
                    if (job.validator == null) throw SourceFailure("La source ne permet pas de reconstituer ce fichier complet.")
                }
            }
            }
            // A pause or cancel after the last chunk still stops the job here, and a non-empty
            // body must match any known total.
            coroutineContext.ensureActive()
            if (job.status != "active" || playerBusy) throw IOException("En pause")
            require(bytes > 0 && (job.total == 0L || bytes == job.total))
            // finish returns the sealed size, which becomes both bytes and total. Clearing writer
            // keeps the finally block from closing it again.
            job.bytes = output.finish(); writer = null; job.total = job.bytes; job.sealed = true; persist()
        } finally {
            writer?.close()
            // For an unsealed part file, the stored length is written to the journal so the shown
            // progress matches the file; errors while measuring it are ignored.
            if (!job.sealed) {
                if (file(job).exists()) {
                    runCatching { job.bytes = ProtectedVideo.length(file(job).length()) }
                    persist()
                }
            }
        }
    }
}
