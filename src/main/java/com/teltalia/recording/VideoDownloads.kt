/*
 * Downloads one video into a temporary cache file, verifies it and hands it to the recorder as a
 * new local recording, publishing progress and status text through a state flow. A call to start
 * resolves the URL and headers and then streams the bytes, either through the injected HTTP
 * transport or, for android.resource URIs, through the content resolver. Verification and saving
 * follow. The running job and the active HTTP call are kept in shared fields so that cancel can
 * stop both. The finally block and a completion handler together make sure busy is cleared however
 * the job ends.
 */
package com.teltalia.recording

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import com.teltalia.data.Network
import com.teltalia.domain.SourceFailure
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.Call
import okhttp3.OkHttpClient

/**
 * Téléchargement de vidéos vers les enregistrements locaux, avec la
 * progression exposée dans [state].
 */
class VideoDownloads(
    context: Context,
    private val recorder: LiveRecorder,
    client: OkHttpClient = Network.playbackClient
        .newBuilder()
        .readTimeout(60, TimeUnit.SECONDS)
        .build(),
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val validate: (File) -> Unit = { file -> VideoFiles.verify(file) },
) {
    // Only the application context is kept, so the instance never holds on to an Activity.
    private val app = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val _state = MutableStateFlow(VideoDownloadState())
    val state: StateFlow<VideoDownloadState> = _state.asStateFlow()
    // Progress from the transport goes straight into the state, and a negative total becomes 0.
    // onCall stores each active HTTP call so cancel can abort it.
    private val transport = DirectVideoDownload(
        client = client,
        onProgress = { downloaded, total ->
            _state.update { current ->
                current.copy(
                    bytes = downloaded,
                    total = total.coerceAtLeast(0L),
                    message = "Téléchargement…",
                )
            }
        },
        onCall = { active -> call = active },
        isolatedStorage = !recorder.privateVideoStorage,
    )

    // Volatile because the download coroutine writes these fields while cancel reads them from the
    // caller's thread.
    @Volatile
    private var job: Job? = null
    @Volatile
    private var call: Call? = null

    fun start(
        mediaId: String,
        title: String,
        owner: String,
        profile: String,
        adult: Boolean,
        metadata: RecordingMetadata? = null,
        resolve: suspend () -> Pair<String, Map<String, String>>,
    ) {
        // Ignores a second request while one is running, so one instance handles only one download
        // at a time.
        if (job?.isActive == true || _state.value.busy) return
        _state.value = VideoDownloadState(
            mediaId = mediaId,
            title = title,
            profileId = profile,
            busy = true,
            message = "Connexion…",
        )
        // Started lazily so that job is assigned and the completion handler registered before the
        // body can run. The job === current check depends on this.
        val current = scope.launch(start = CoroutineStart.LAZY) {
            var partial: File? = null
            var phase = VideoDownloadPhase.CONNECT
            try {
                val resolved = resolve()
                withContext(Dispatchers.IO) {
                    // The temporary file is recorded in partial at once, so the finally block can
                    // delete it after any later failure.
                    val temporary = File.createTempFile("kbe-download-", ".part", app.cacheDir)
                    partial = temporary
                    phase = VideoDownloadPhase.TRANSFER
                    when {
                        // Resource URIs have no known length, so -1 is passed. The end check then
                        // rejects only an empty read.
                        resolved.first.startsWith("android.resource://") -> {
                            app.contentResolver.openInputStream(Uri.parse(resolved.first)).use { input ->
                                if (input == null) throw IOException()
                                transfer(input, temporary, -1L)
                            }
                        }
                        else -> transport.download(resolved.first, resolved.second, temporary)
                    }
                    // Stops before verification if the job was cancelled during the transfer.
                    ensureActive()
                    _state.update { it.copy(message = "Vérification de la vidéo…") }
                    phase = VideoDownloadPhase.VERIFY
                    // The format is read before validate runs, and both run before anything is
                    // stored.
                    val format = VideoFiles.format(temporary)
                    validate(temporary)
                    ensureActive()
                    _state.update { it.copy(message = "Sauvegarde…") }
                    phase = VideoDownloadPhase.SAVE
                    recorder.storeVideo(
                        temporary,
                        LocalRecording(
                            id = UUID.randomUUID().toString(),
                            channelName = title,
                            channelLogoUrl = "",
                            startedAtMillis = System.currentTimeMillis(),
                            sourceId = owner,
                            profileId = profile,
                            restrictedContent = adult,
                            videoFormat = format,
                            metadata = metadata,
                        ),
                    )
                }
                _state.update { it.copy(message = "Vidéo disponible dans Mes vidéos.") }
            } catch (cancellation: CancellationException) {
                _state.update { it.copy(message = "Téléchargement annulé.") }
                throw cancellation
            } catch (failure: Exception) {
                // A failure that arrives after cancellation, such as a read on an aborted HTTP
                // call, is reported as a cancellation and not as an error.
                val message = if (!isActive) {
                    "Téléchargement annulé."
                } else {
                    videoDownloadFailure(failure, phase)
                }
                _state.update { it.copy(message = message) }
            } finally {
                // NonCancellable lets the cleanup run even though the job is being cancelled.
                withContext(NonCancellable + Dispatchers.IO) { partial?.delete() }
                call = null
                _state.update { it.copy(busy = false) }
            }
        }
        job = current
        current.invokeOnCompletion { cause ->
            _state.update {
                // This covers a job cancelled before its body ran, when finally never clears busy.
                // The identity check leaves a newer download's state untouched.
                if (job === current && it.busy && cause is CancellationException) {
                    it.copy(busy = false, message = "Téléchargement annulé.")
                } else {
                    it
                }
            }
        }
        current.start()
    }

    fun cancel() {
        job?.cancel()
        call?.cancel()
    }

    // After the scope is cancelled, this instance cannot run a new download.
    fun release() {
        cancel()
        scope.cancel()
    }

    private suspend fun transfer(input: InputStream, target: File, total: Long) {
        // The total must fit in half the free space. For example, 3 GB against 5 GB free is
        // rejected because half is 2.5 GB.
        if (total > 0 && total > target.usableSpace / 2) {
            throw SourceFailure("Espace insuffisant pour enregistrer cette vidéo.")
        }
        _state.update { it.copy(total = total.coerceAtLeast(0L), message = "Téléchargement…") }
        val buffer = ByteArray(64 * 1024)
        var written = 0L
        var lastUpdate = 0L
        target.outputStream().buffered().use { output ->
            while (true) {
                coroutineContext.ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
                written += read
                val now = SystemClock.elapsedRealtime()
                // Throttles updates to one every 300 ms. The first chunk always passes because
                // lastUpdate starts at 0.
                if (now - lastUpdate >= 300L) {
                    if (!recorder.privateVideoStorage && target.usableSpace < written) {
                        throw SourceFailure("Espace insuffisant pour sauvegarder la vidéo.")
                    }
                    lastUpdate = now
                    _state.update { it.copy(bytes = written) }
                }
            }
        }
        // With total 1000 and 900 bytes written, this throws. With total -1, only zero bytes
        // throws.
        if (written == 0L || (total >= 0L && written != total)) {
            throw SourceFailure("Le serveur a interrompu le téléchargement avant la fin.")
        }
        // Publishes the final count, which the throttle may have skipped.
        _state.update { it.copy(bytes = written) }
    }
}
