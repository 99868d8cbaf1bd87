/*
 * Records a playing stream into local video files and keeps the shared JSON registry of saved
 * recordings for each owner and profile. There are two capture paths. In raw mode, start opens a
 * temporary .ts file, append streams transport bytes into it, and finish hands it to
 * LiveRecorderFinish. In encoded mode, decoder samples go to EncodedSampleRecorder, whose save
 * callback calls storeVideo. Every registry change runs under the shared storage mutex and writes
 * the AtomicFile before the files flow is updated, and the registry operations first await ready,
 * which cleans up a target left in recording-pending.json. streamEpoch, generation and session are
 * checked under lock so that bytes from a replaced source or a cancelled start are dropped, and
 * protected copies are encrypted with ProtectedVideo using a key sealed in the secret store.
 */
package com.teltalia.recording

import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import android.util.AtomicFile
import androidx.core.content.FileProvider
import androidx.media3.common.Format
import com.google.gson.Gson
import com.teltalia.KbeApp
import com.teltalia.data.SecretStore
import com.teltalia.data.Vault
import com.teltalia.domain.MediaKind
import com.teltalia.domain.SourceFailure
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

/** Captures the playing stream into local video files and keeps the registry of saved recordings. */
class LiveRecorder(
    context: Context,
    internal val finalizeCapture: (File, File) -> Unit = TransportToMp4Function(VideoFiles),
) {
    /**
     * Result of space: free bytes on the volume holding filesDir, bytes used by one owner and
     * profile's rows, and how many rows they have.
     */
    data class VideoSpace(val free: Long, val used: Long, val count: Int)

    /**
     * Keeps the application context, not the caller's, because it is held for the recorder's whole
     * life and used from background coroutines.
     */
    internal val context = context.applicationContext
    /**
     * SupervisorJob keeps one failed save or delete coroutine from cancelling the others; IO
     * dispatcher because the work here is file and provider I/O.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards generation, tail, session, protectedStream and epoch changes between the thread
     * calling append and the start, stop and finish coroutines.
     */
    private val lock = Any()
    /**
     * One raw capture in progress: the row it will become, its temporary .ts file, the buffered
     * stream into it, and the bytes written so far, including any replayed tail.
     */
    internal data class Session(
        val row: LocalRecording,
        val file: File,
        val output: OutputStream,
        var bytes: Long = 0,
    )

    private val gson = Gson()
    /**
     * Obtained from RecordingRegistry, which supplies the mutex, registry AtomicFile, files flow,
     * protecting flag and protection lock used below.
     */
    private val shared = RecordingRegistry.get(this.context)
    private val storage = shared.lock
    private val registry = shared.file
    /**
     * Holds the JSON of a recording target whose save may not have completed. On the next
     * construction, ready deletes that target unless the registry already lists its id.
     */
    private val pending = AtomicFile(File(this.context.filesDir, "recording-pending.json"))
    internal val _state = MutableStateFlow(RecordingState())
    val state = _state.asStateFlow()
    private val _files = shared.files
    val files = _files.asStateFlow()
    val protecting = shared.protecting.asStateFlow()
    /**
     * Bumped by each raw start and each stop. A start coroutine that finds a different value after
     * creating its file knows it was superseded and discards the file.
     */
    private var generation = 0
    /**
     * Identifies the current playback source. newSource increments it and callers tag append and
     * availability calls with it, so late data from an older source is ignored. Volatile because
     * the encoded callback reads it without the lock.
     */
    @Volatile private var streamEpoch = 0L
    private var protectedStream = false
    /**
     * Volatile because decoderSample and the encoded callbacks read it without taking the lock.
     */
    @Volatile private var encodedMode = false
    /**
     * Recent transport bytes kept even while not recording; start writes them into a new capture
     * file first and counts them as its initial bytes.
     */
    private var tail: TransportTail? = null
    private var session: Session? = null
    /**
     * Maps the random last path segment of a kbe-video URI to the protected row it plays;
     * readableUri clears it, so only the newest token stays valid.
     */
    private val playbackTokens = ConcurrentHashMap<String, LocalRecording>()
    /**
     * Uses the application's secret store when the context is KbeApp; otherwise it builds a Vault
     * on the context.
     */
    internal val secrets: SecretStore by lazy {
        (this.context as? KbeApp)?.secretStore() ?: Vault(this.context)
    }
    /**
     * Created on first use. Its availability callback only applies while the epoch still matches
     * and encoded mode is on, so a previous source cannot change the state.
     */
    private val encoded by lazy {
        EncodedSampleRecorder(
            context = this.context,
            scope = scope,
            availability = { epoch, available, message ->
                if (epoch == streamEpoch && encodedMode) {
                    _state.update {
                        it.copy(available = available, message = message ?: it.message)
                    }
                }
            },
            status = { active, saving, bytes, message ->
                _state.update {
                    // A null message keeps the previous text.
                    it.copy(active = active, saving = saving, bytes = bytes, message = message ?: it.message)
                }
            },
            save = { file, row -> storeVideo(file, row) },
        )
    }
    /**
     * Runs once at construction after the shared registry has loaded; operations that touch
     * targets or the registry await it before starting.
     */
    private val ready = scope.async {
        shared.ready.await()
        try {
            val saved = pending.readFully().decodeToString()
            val old = gson.fromJson(saved, LocalRecording::class.java)
            // Deletes the old target only when no registry row has its id, so a recording that was
            // published is kept. A missing pending file means there is nothing to clean.
            if (_files.value.none { it.id == old.id }) removeTarget(old)
        } catch (_: FileNotFoundException) {
        } catch (_: Exception) {
            _state.update { it.copy(message = "Un ancien fichier temporaire n’a pas pu être supprimé.") }
        }
        // Runs whether or not the deletion succeeded, so a failed cleanup is reported once and is
        // not attempted again.
        pending.delete()
    }

    /**
     * True on TV-type devices (leanback or television feature, a vendor TV feature, or the
     * television UI mode). storeVideo then saves straight to private storage instead of Downloads.
     */
    internal val privateVideoStorage by lazy {
        val packageManager = context.packageManager
        packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION) ||
            packageManager.hasSystemFeature("amazon.hardware.fire_tv") ||
            context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK ==
            Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * Each access calls mkdirs, so callers can create files inside right away.
     */
    internal val protectedDirectory: File
        get() = File(context.filesDir, "protected-videos").also { it.mkdirs() }

    /**
     * Names the file by the lowercase hex SHA-256 of the id, so any id yields a fixed 64-character
     * name such as protected-videos/<64 hex>.kbe with no unsafe characters.
     */
    internal fun protectedPath(id: String): File {
        val name = MessageDigest.getInstance("SHA-256")
            .digest(id.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return File(protectedDirectory, "$name.kbe")
    }

    fun decoderSample(
        format: Format,
        input: ByteBuffer?,
        offset: Int,
        size: Int,
        pts: Long,
        flags: Int,
    ) {
        // Samples are ignored in raw mode and once the source has been protected.
        if (!encodedMode || protectedStream) return
        try {
            encoded.sample(format, input, offset, size, pts, flags)
        } catch (_: Exception) {
            // Any failure in the encoded recorder ends that capture with a message instead of
            // propagating to the caller.
            encoded.stop(true, "L’enregistrement n’a pas pu continuer.")
        }
    }

    fun expectEncodedAudio(value: Boolean) {
        if (encodedMode) encoded.expectAudio(value)
    }

    fun stopEncodedCapture() {
        if (encodedMode) {
            encoded.stop(reason = "Enregistrement arrêté lors du déplacement dans la vidéo.")
        }
    }

    /** @return the epoch that identifies bytes produced by this playback source. */
    fun newSource(encodeSamples: Boolean = false): Long = synchronized(lock) {
        // Stops the previous source's encoded capture before the epoch changes. After the reset,
        // sourceAvailable(false) ends any raw session and clears the tail. The returned epoch must
        // be passed to append and sourceAvailable by the new source.
        if (encodedMode) encoded.stop()
        streamEpoch++
        encodedMode = encodeSamples
        encoded.reset(streamEpoch)
        protectedStream = false
        sourceAvailable(false)
        streamEpoch
    }

    fun sourceAvailable(value: Boolean, epoch: Long = streamEpoch) {
        synchronized(lock) {
            // Ignores calls from an older epoch and refuses to mark a protected stream available.
            if (epoch != streamEpoch || (value && protectedStream)) return
            _state.update { it.copy(available = value) }
            // Losing the source drops the tail and hands any raw capture to finish to be saved.
            if (!value) {
                tail = null
                stop()
            }
        }
    }

    /**
     * Protection discards the current capture (stop(true)) instead of saving it. The source stays
     * unavailable until newSource clears the flag.
     */
    fun protectSource() = synchronized(lock) {
        protectedStream = true
        if (encodedMode) encoded.protect()
        tail = null
        _state.update { it.copy(available = false) }
        stop(true)
    }

    fun start(
        title: String,
        owner: String = "guest",
        profile: String = "main",
        adult: Boolean = false,
        metadata: RecordingMetadata? = null,
    ) {
        // Starting is refused when no source is available or a capture is already running or
        // saving.
        if (!_state.value.available || _state.value.active || _state.value.saving) return
        // In encoded mode a fresh row goes to EncodedSampleRecorder and the method returns; the
        // raw steps below do not run.
        if (encodedMode) {
            encoded.start(LocalRecording(
                UUID.randomUUID().toString(),
                title,
                "",
                System.currentTimeMillis(),
                owner = owner,
                profile = profile,
                adult = adult,
                mime = "video/mp4",
                metadata = metadata,
            ))
            return
        }
        // Captures this start's generation; a stop or another start before the file is ready
        // changes it.
        val started = synchronized(lock) { ++generation }
        // Setting saving=true here blocks a second start while the file is being created.
        _state.update { it.copy(saving = true, message = "Préparation de l’enregistrement…") }
        scope.launch {
            // Waits for the pending-target cleanup before creating capture files.
            ready.await()
            try {
                // If opening the 64 KiB buffered stream fails, the empty temporary file is deleted
                // before the error is rethrown.
                val file = File.createTempFile("kbe-capture-", ".ts", context.cacheDir)
                val buffered = try {
                    BufferedOutputStream(file.outputStream(), 64 * 1024)
                } catch (error: IOException) {
                    file.delete()
                    throw error
                }
                synchronized(lock) {
                    // Checks again under the lock: if a stop or a source loss happened meanwhile,
                    // the file is dropped and saving is cleared.
                    if (started != generation || !_state.value.available) {
                        buffered.close()
                        file.delete()
                        _state.update { it.copy(saving = false) }
                        return@launch
                    }
                    val row = LocalRecording(
                        UUID.randomUUID().toString(),
                        title,
                        "",
                        System.currentTimeMillis(),
                        owner = owner,
                        profile = profile,
                        adult = adult,
                        mime = "video/mp4",
                        metadata = metadata,
                    )
                    try {
                        // Replays the tail so the capture contains data received before start. A
                        // nonzero count becomes the session's starting bytes, which means append
                        // will not skip an alignment prefix on the next chunk.
                        val initial = tail?.writeTo(buffered) ?: 0L
                        session = Session(row, file, buffered, initial)
                    } catch (error: IOException) {
                        runCatching { buffered.close() }
                        file.delete()
                        throw error
                    }
                    _state.update {
                        it.copy(
                            active = true,
                            saving = false,
                            bytes = session?.bytes ?: 0L,
                            message = "Enregistrement en cours",
                        )
                    }
                }
            } catch (_: Exception) {
                // Any failure, including createTempFile or the tail write, clears active and
                // saving and shows a storage message.
                _state.update {
                    it.copy(
                        active = false,
                        saving = false,
                        message = "Impossible d’enregistrer. Vérifiez l’espace disponible sur le téléphone.",
                    )
                }
            }
        }
    }

    /**
     * Every accepted chunk feeds the tail even with no session, so a later start can replay it.
     */
    fun append(epoch: Long, data: ByteArray, offset: Int, length: Int, align: Int) {
        val failed: Session?
        synchronized(lock) {
            if (epoch != streamEpoch || protectedStream) return
            if (!_state.value.available) return
            val bufferedTail = tail ?: TransportTail().also { tail = it }
            bufferedTail.append(data, offset, length, align)
            val current = session ?: return
            // Only on the first write to an empty session are the leading align bytes skipped. For
            // example, length 1000 with align 188 writes 812 bytes from offset+188. If align is at
            // least length, nothing is written and bytes stay 0, so the next chunk is aligned
            // again.
            val alignment = if (current.bytes == 0L) align else 0
            if (alignment >= length) return
            try {
                current.output.write(data, offset + alignment, length - alignment)
                current.bytes += length - alignment
                // Publishes the byte count only after 128 KiB of growth since the last published
                // value, which limits state updates.
                if (current.bytes - _state.value.bytes >= 128 * 1024L) {
                    _state.update { it.copy(bytes = current.bytes) }
                }
                return
            } catch (_: IOException) {
                session = null
                failed = current
            }
        }
        failed?.let { finish(it, failed = true) }
    }

    /**
     * The public stop saves what was captured; discarding is reserved for protectSource.
     */
    fun stop() = stop(discard = false)

    /**
     * Also stops any encoded capture. Bumping generation cancels a raw start still preparing its
     * file, and the session is detached under the lock so append stops writing before finish runs.
     */
    private fun stop(discard: Boolean) {
        if (encodedMode) encoded.stop(discard)
        val active = synchronized(lock) {
            generation++
            session.also { session = null }
        } ?: return
        finish(active, discard)
    }

    private fun finish(active: Session, failed: Boolean) {
        // Shows saving with the final byte count while the finishing coroutine runs; the finally
        // clears saving and bytes even on failure or cancellation.
        _state.update { it.copy(active = false, saving = true, bytes = active.bytes) }
        scope.launch {
            try {
                // Closes, trims, converts and stores the capture, then deletes its temporary files.
                LiveRecorderFinish(active, failed, this@LiveRecorder)()
            } finally {
                _state.update { it.copy(saving = false, bytes = 0L) }
            }
        }
    }

    /**
     * Targets Downloads through MediaStore unless privateVideoStorage is set. On failure the
     * partial target is removed. If shared storage was tried and the source file still exists, the
     * save is retried in the private folder. Cancellation removes the target and rethrows without
     * a fallback.
     */
    internal suspend fun storeVideo(file: File, entry: LocalRecording) {
        ready.await()
        val bytes = file.length()
        if (bytes <= 0L) throw IOException("Empty local video")
        var recording: LocalRecording? = null
        try {
            recording = target(entry, privateVideoStorage).copy(bytes = bytes)
            copyOrMove(file, recording)
            publish(recording)
        } catch (error: CancellationException) {
            recording?.let { runCatching { removeTarget(it) } }
            throw error
        } catch (error: Exception) {
            recording?.let { runCatching { removeTarget(it) } }
            if (privateVideoStorage || !file.exists()) throw error
            // Shared storage failed: fall back to the app's private folder.
            currentCoroutineContext().ensureActive()
            val fallback = target(entry, true).copy(bytes = bytes)
            try {
                copyOrMove(file, fallback)
                publish(fallback)
            } catch (second: Exception) {
                runCatching { removeTarget(fallback) }
                throw second
            }
        }
    }

    private suspend fun copyOrMove(source: File, row: LocalRecording) {
        currentCoroutineContext().ensureActive()
        // For file targets a rename is tried first, which moves the source instead of copying it.
        if (row.uri.startsWith("file:")) {
            if (source.renameTo(File(Uri.parse(row.uri).path!!))) return
        }
        val output = if (row.uri.startsWith("file:")) {
            FileOutputStream(File(Uri.parse(row.uri).path!!))
        } else {
            context.contentResolver.openOutputStream(Uri.parse(row.uri), "w")
        } ?: throw IOException()
        // Copies in 64 KiB chunks, checking for cancellation each time. The total must equal
        // row.bytes, which storeVideo set from the source length.
        val copied = output.use { stream ->
            source.inputStream().buffered().use { input ->
                var total = 0L
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    stream.write(buffer, 0, read)
                    total += read
                }
                total
            }
        }
        if (copied != row.bytes) throw IOException("Incomplete local video")
    }

    private fun target(row: LocalRecording, privateOnly: Boolean): LocalRecording {
        // Keeps letters, digits, spaces, underscores and hyphens, up to 60 characters, with Vidéo
        // when nothing is left. For example, the title Match: A/B becomes KBE_Match
        // AB_<yyyyMMdd_HHmmss>_<first 8 id chars>.mp4.
        val label = row.title.replace(Regex("[^\\p{L}\\p{N} _-]"), "").take(60).ifBlank { "Vidéo" }
        val extension = if (row.mediaType == "video/x-matroska") "mkv" else "mp4"
        val date = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(Date(row.createdAt))
        val fileName = "KBE_${label}_${date}_${row.id.take(8)}.$extension"
        // On Android 10 and later, shared targets are inserted into Download/KBE Stream as pending
        // entries, hidden until publish clears IS_PENDING. Otherwise an Enregistrements folder is
        // used, under app-specific external Movies or under filesDir.
        val location = if (!privateOnly && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            val details = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, row.mediaType)
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/KBE Stream")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            context.contentResolver.insert(collection, details) ?: throw IOException("Downloads provider unavailable")
        } else {
            val root = if (privateOnly) {
                context.filesDir
            } else {
                context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: context.filesDir
            }
            val folder = File(root, "Enregistrements")
            if (!folder.isDirectory && !folder.mkdirs()) throw IOException("Local video folder unavailable")
            Uri.fromFile(File(folder, fileName))
        }
        return row.copy(uri = location.toString())
    }

    private suspend fun publish(row: LocalRecording) {
        // The quota comes from profile settings only when the app's workspace files id equals the
        // row's owner; otherwise it is 0, which means no limit.
        val quotaGiB = (context as? KbeApp)?.workspace?.takeIf { it.files.id == row.owner }
            ?.settings?.forProfile(row.profile)?.videoQuotaGiB ?: 0f
        storage.withLock {
            val quota = quotaGiB.toDouble() * 1024 * 1024 * 1024
            // The quota is only checked for new ids, so updating an existing row never fails on
            // it. With 1 GiB (1,073,741,824 bytes), 900 MiB already used plus a 200 MiB row
            // exceeds the quota and throws.
            if (quota > 0 && _files.value.none { it.id == row.id }) {
                val used = _files.value.filter { it.owner == row.owner && it.profile == row.profile }
                    .sumOf { it.bytes }
                if (used + row.bytes > quota) {
                    throw SourceFailure("Quota de stockage atteint. Augmentez la limite dans Mes vidéos.")
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && row.uri.startsWith("content:")) {
                val visible = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                // The check fails unless exactly one provider row was updated.
                check(context.contentResolver.update(Uri.parse(row.uri), visible, null, null) == 1)
            }
            // Replaces any row with the same id and keeps the newest first. The file is written
            // before the flow, so the flow never shows unsaved rows.
            val updated = (_files.value.filterNot { it.id == row.id } + row).sortedByDescending { it.createdAt }
            write(registry, updated)
            _files.value = updated
        }
    }

    /**
     * A missing file counts as removed; a content URI that deletes no row throws.
     */
    private fun removeTarget(row: LocalRecording) {
        if (row.uri.startsWith("file:")) {
            val file = File(Uri.parse(row.uri).path!!)
            if (file.exists() && !file.delete()) throw IOException("Suppression refusée.")
        } else if (context.contentResolver.delete(Uri.parse(row.uri), null, null) < 1) {
            throw IOException("Suppression refusée.")
        }
    }

    suspend fun attachMetadata(values: Map<String, RecordingMetadata>) {
        if (values.isEmpty()) return
        ready.await()
        storage.withLock {
            // Fills metadata only for rows without a poster and with an entry in values; rows that
            // already have a poster keep their metadata.
            val updated = _files.value.map { row ->
                if (row.metadata?.poster.isNullOrBlank()) {
                    values[row.id]?.let { row.copy(metadata = it) } ?: row
                } else {
                    row
                }
            }
            try {
                write(registry, updated)
                _files.value = updated
            } catch (_: IOException) {
                // Metadata is optional; a failed write leaves the registry unchanged.
            }
        }
    }

    fun delete(row: LocalRecording) {
        // Runs in the background; any failure, including a refused delete, keeps the row and sets
        // a message.
        scope.launch {
            ready.await()
            try {
                storage.withLock {
                    removeTarget(row)
                    val updated = _files.value.filterNot { it.id == row.id }
                    write(registry, updated)
                    _files.value = updated
                }
            } catch (_: Exception) {
                _state.update { it.copy(message = "Ce fichier n’a pas pu être supprimé.") }
            }
        }
    }

    fun release() {
        // Marks the source unavailable, which ends raw capture, then polls every 20 ms until
        // saving is false before cancelling the scope.
        sourceAvailable(false)
        // Wait for a pending save before cancelling the scope.
        scope.launch {
            ready.await()
            while (_state.value.saving) delay(20)
            scope.cancel()
        }
    }

    /** Converts the registry location into a URI the player can read. */
    fun readableUri(row: LocalRecording): Uri = if (row.protectedKey != null) {
        // Clearing the map first makes earlier tokens invalid. Each URI ends with two concatenated
        // random UUIDs that readerFor looks up.
        playbackTokens.clear()
        Uri.parse("kbe-video://local/${UUID.randomUUID()}${UUID.randomUUID()}").also {
            playbackTokens[it.lastPathSegment.orEmpty()] = row
        }
    } else if (row.uri.startsWith("file:")) {
        // File rows are exposed through the FileProvider authority <package>.files; content rows
        // are returned unchanged.
        FileProvider.getUriForFile(context, "${context.packageName}.files", File(Uri.parse(row.uri).path!!))
    } else {
        Uri.parse(row.uri)
    }

    internal fun readerFor(uri: Uri): ProtectedVideo.Reader =
        playbackTokens[uri.lastPathSegment]?.let(::protectedReader)
            ?: throw IOException("Cette lecture locale n’est plus active.")

    internal fun protectedReader(row: LocalRecording): ProtectedVideo.Reader {
        // The wrapped key is opened by the secret store and Base64-decoded. The finally zeroes the
        // decoded bytes after the Reader constructor returns or throws. A row without a key
        // throws.
        val key = Base64.getDecoder().decode(secrets.open(row.protectedKey ?: throw IOException()))
        return try {
            ProtectedVideo.Reader(File(Uri.parse(row.uri).path!!), key, row.bytes)
        } finally {
            key.fill(0)
        }
    }

    internal suspend fun adoptScheduled(input: File, row: LocalRecording) {
        ready.await()
        // Moves the input into private Enregistrements as <id with only A-Z, a-z, 0-9, _ and
        // ->.mp4. A failed rename stops here through check.
        val directory = File(context.filesDir, "Enregistrements").apply { mkdirs() }
        val safeId = row.id.replace(Regex("[^A-Za-z0-9_-]"), "")
        val destination = File(directory, "$safeId.mp4")
        check(input.renameTo(destination))
        try {
            val local = Uri.fromFile(destination).toString()
            publish(row.copy(uri = local, bytes = destination.length()))
        } catch (error: Exception) {
            // Deletes the moved file only when the registry does not list the id, so a row that
            // was published keeps its file.
            if (_files.value.none { it.id == row.id }) destination.delete()
            throw error
        }
    }

    internal suspend fun saveProtected(input: File, row: LocalRecording, wrappedKey: String) {
        ready.await()
        val destination = protectedPath(row.id)
        // Skips moving when the input already is the destination or the destination exists. If the
        // rename fails, a copy goes to an .installing file, is synced, and is then renamed, so the
        // destination never holds a partial copy.
        if (input.canonicalPath != destination.canonicalPath && !destination.exists()) {
            if (!input.renameTo(destination)) {
                val partial = File("${destination.path}.installing")
                try {
                    input.inputStream().use { source ->
                        partial.outputStream().use { target ->
                            source.copyTo(target)
                            target.fd.sync()
                        }
                    }
                    check(partial.renameTo(destination))
                } finally {
                    partial.delete()
                }
            }
        }
        val stored = row.copy(uri = Uri.fromFile(destination).toString(), protectedKey = wrappedKey)
        // Reading the header and the tail proves the key opens the stored file.
        protectedReader(stored).use { reader ->
            val header = ByteArray(12)
            // The header read must return all 12 bytes; the trailer read covers up to the last 32
            // bytes of the file.
            require(reader.read(0L, header, 0, header.size) == 12)
            val trailer = ByteArray(32)
            reader.read((reader.size - 32).coerceAtLeast(0L), trailer, 0, minOf(32L, reader.size).toInt())
        }
        publish(stored)
        // The input is deleted only after publish succeeds.
        if (input.canonicalPath != destination.canonicalPath) input.delete()
    }

    suspend fun protectExisting(owner: String, profile: String) {
        ready.await()
        // tryLock makes a second concurrent call return at once instead of waiting.
        if (!shared.protectionLock.tryLock()) return
        shared.protecting.value = true
        try {
            // Deletes protection- temporary files left by an earlier interrupted pass.
            protectedDirectory.listFiles()?.filter { it.name.startsWith("protection-") }?.forEach { it.delete() }
            val targets = _files.value.filter { it.owner == owner && it.profile == profile }
            for (row in targets) {
                currentCoroutineContext().ensureActive()
                val legacy = row.legacyUri
                // A row with legacyUri already has a protected copy published; this removes the
                // original and clears the field. A failure leaves the row for the next pass.
                if (legacy != null) {
                    try {
                        removeTarget(row.copy(uri = legacy))
                        publish(row.copy(legacyUri = null))
                    } catch (_: Exception) {
                    }
                    continue
                }
                if (row.protectedKey != null) continue
                // Only movies and episodes are encrypted; other rows are left unchanged.
                if (row.metadata?.kind !in setOf(MediaKind.MOVIE, MediaKind.EPISODE)) continue
                val temporary = File.createTempFile("protection-", ".kbe", protectedDirectory)
                val key = ProtectedVideo.newKey()
                // The key is sealed before copying so saveProtected can store its wrapped form;
                // the raw key is zeroed in the finally.
                val wrapped = secrets.seal(Base64.getEncoder().encodeToString(key))
                try {
                    var stored = 0L
                    ProtectedVideo.Writer(temporary, key).use { writer ->
                        (context.contentResolver.openInputStream(Uri.parse(row.uri)) ?: throw IOException()).use { input ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                currentCoroutineContext().ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                writer.append(buffer, 0, read)
                                stored += read
                            }
                        }
                        writer.finish()
                    }
                    // Requires at least one byte and, when the registry knows a size, an exact
                    // match.
                    require(stored > 0 && (row.bytes == 0L || stored == row.bytes))
                    // legacyUri remembers the original until it is removed, so an interruption
                    // between saving and removal is finished later by the legacy branch.
                    val protectedRow = row.copy(bytes = stored, legacyUri = row.uri)
                    saveProtected(temporary, protectedRow, wrapped)
                    // The protected copy is published before the original is removed.
                    val current = _files.value.first { it.id == row.id }
                    removeTarget(row)
                    publish(current.copy(legacyUri = null))
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    _state.update { it.copy(message = "La protection d’une ancienne vidéo doit être réessayée.") }
                } finally {
                    key.fill(0)
                    temporary.delete()
                }
            }
        } finally {
            shared.protecting.value = false
            shared.protectionLock.unlock()
        }
    }

    suspend fun localProgress(id: String, position: Long, duration: Long) {
        ready.await()
        storage.withLock {
            val row = _files.value.firstOrNull { it.id == id } ?: return
            val safePosition = position.coerceAtLeast(0)
            val safeDuration = duration.coerceAtLeast(0)
            // Once watched, a row stays watched. With duration 3,600,000 ms it is finished at a
            // position of 3,528,000 ms or more. watchedAt keeps its first nonzero value, and
            // negative inputs are stored as 0.
            val finished = row.watched || (duration > 0 && position >= duration * 0.98)
            val watchedAt = row.watchedAt.takeIf { it > 0 }
                ?: if (duration > 0 && position >= duration * 0.98) System.currentTimeMillis() else 0L
            val updated = row.copy(
                watched = finished,
                watchedAt = watchedAt,
                positionMs = safePosition,
                durationMs = safeDuration,
            )
            val current = _files.value
            val rows = current.map { if (it.id == id) updated else it }
            write(registry, rows)
            _files.value = rows
        }
    }

    suspend fun maintain(owner: String, profile: String, days: Int, activeId: String? = null): Int {
        ready.await()
        if (days <= 0) return 0
        // For example, days 7 removes watched rows whose watchedAt, or createdAt when that is 0,
        // is at least 604,800,000 ms old. activeId is skipped, and days of 0 or less removes
        // nothing.
        val cutoff = System.currentTimeMillis() - days.toLong() * 86_400_000
        val expired = _files.value.filter {
            it.owner == owner && it.profile == profile && it.id != activeId &&
                it.watched && (it.watchedAt.takeIf { date -> date > 0 } ?: it.createdAt) <= cutoff
        }
        // Passes unlocked = true, so adult rows are removed as well.
        if (expired.isNotEmpty()) removeVideos(expired.mapTo(mutableSetOf()) { it.id }, owner, profile, unlocked = true)
        return expired.size
    }

    fun space(owner: String, profile: String): VideoSpace {
        val rows = _files.value.filter { it.owner == owner && it.profile == profile }
        return VideoSpace(
            context.filesDir.absolutePath.let(::StatFs).availableBytes,
            rows.sumOf { if (it.uri.startsWith("file:")) File(Uri.parse(it.uri).path!!).length() else it.bytes },
            rows.size,
        )
    }

    suspend fun removeVideos(ids: Set<String>, owner: String, profile: String, unlocked: Boolean) {
        ready.await()
        // Takes the protection lock and then the storage lock, so it waits for a running
        // protectExisting.
        shared.protectionLock.withLock {
            storage.withLock {
                val rows = _files.value.filter { it.id in ids }
                // Fails the whole call before anything is removed if any row belongs to another
                // owner or profile, or is adult while not unlocked.
                require(rows.all { it.owner == owner && it.profile == profile && (!it.adult || unlocked) })
                for (row in rows) {
                    row.legacyUri?.let { runCatching { removeTarget(row.copy(uri = it)) } }
                    val file = row.uri.takeIf { it.startsWith("file:") }?.let { File(Uri.parse(it).path!!) }
                    val staged = file?.let { File("${it.path}.deleting") }
                    val hadFile = file?.exists() == true
                    // A file target is renamed to .deleting and a content target is deleted
                    // outright; a file row whose file is already gone only loses its registry
                    // entry.
                    if (hadFile) check(file!!.renameTo(staged!!)) else if (file == null) removeTarget(row)
                    // The file is only renamed until the registry write succeeds, so it can be restored.
                    val rowsAfter = _files.value.filterNot { it.id == row.id }
                    try {
                        write(registry, rowsAfter)
                        _files.value = rowsAfter
                    } catch (error: Exception) {
                        // When the registry write fails, the staged file is renamed back.
                        if (hadFile && staged != null) staged.renameTo(file!!)
                        throw error
                    }
                    // The staged file is deleted only after the registry write succeeds.
                    staged?.delete()
                    row.legacyUri?.let { legacy -> runCatching { removeTarget(row.copy(uri = legacy)) } }
                }
            }
        }
    }

    private fun write(file: AtomicFile, value: Any) {
        // AtomicFile writes to a new file and swaps it in on finishWrite; failWrite discards it,
        // so the old registry stays intact.
        val out = file.startWrite()
        try {
            out.write(gson.toJson(value).toByteArray(Charsets.UTF_8))
            file.finishWrite(out)
        } catch (error: Exception) {
            file.failWrite(out)
            throw error
        }
    }
}
