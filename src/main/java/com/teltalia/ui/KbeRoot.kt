/*
 * Hosts the app's top-level Compose screen. It collects the view model's UI state and the state of
 * a remembered PlayerEngine, keeps the screen, detail, fullscreen and overlay flags in remembered
 * holders, and hands them all to KbeRootContent. Effects react to changes in profile, readiness,
 * lock and settings by closing the player, clearing the detail or switching screens. A SideEffect
 * republishes callbacks on MainActivity, so remote, transfer, search and channel commands act on
 * those same holders. The top-level functions below take the holders as parameters, so any
 * caller's writes reach the composition, and progress is saved before the player stops.
 */
package com.teltalia.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.teltalia.BuildConfig
import com.teltalia.KbeApp
import com.teltalia.MainActivity
import com.teltalia.PhoneRemoteActivity
import com.teltalia.data.Repository
import com.teltalia.domain.CatalogueFilters
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.RemoteChannels
import com.teltalia.domain.canAccess
import com.teltalia.domain.isAdult
import com.teltalia.player.EngineState
import com.teltalia.player.PlayerEngine
import com.teltalia.recording.DownloadJob
import com.teltalia.recording.DownloadQueue
import com.teltalia.recording.LocalRecording
import com.teltalia.recording.VideoDownloadState
import com.teltalia.recording.recordingMetadata
import com.teltalia.remote.TransferReceiver
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Source id given to Media built from local recordings, so saveProgress sends their progress to
 * the recorder and end suggestions leave them out.
 */
private const val LOCAL_VIDEO_SOURCE = "kbe-local-recording"

/**
 * Root composable: onPlayerVisible is told whether the player should count as shown, and onEngine
 * receives the engine on first composition, before it is released when KbeRoot leaves composition.
 */
@Composable
fun KbeRoot(vm: AppViewModel, inPip: Boolean, onPlayerVisible: (Boolean) -> Unit, onEngine: (PlayerEngine?) -> Unit) {
    // uiState keeps the State holder itself so that non-composable helpers can read the latest
    // value later, while state is the delegated value for this composition.
    val uiState = vm.state.collectAsStateWithLifecycle()
    val state by uiState
    RemoteInputHost()
    val context = LocalContext.current
    // Remembered without keys, so one engine lives across recompositions and is released only by
    // the DisposableEffect when KbeRoot is disposed.
    val engine = remember { PlayerEngine(context) }
    val engineStateHolder = engine.state.collectAsStateWithLifecycle()
    val engineState by engineStateHolder
    // The download queue belongs to the application object, so its jobs outlive this composable.
    val downloads = (context.applicationContext as KbeApp).videoDownloads
    val downloadJobs by downloads.jobs.collectAsStateWithLifecycle()
    // Only jobs of the signed-in workspace and the current profile are shown; a job queued under
    // another profile stays in the queue but is filtered out here.
    val jobs = downloadJobs.filter { it.owner == vm.workspace.files.id && it.profile == state.profile.id }
    // The first job in "active" or "saving" status drives the download banner; when there is none
    // an empty VideoDownloadState is used.
    val active = jobs.firstOrNull { it.status == "active" || it.status == "saving" }
    val download = active?.let { VideoDownloadState(it.mediaId, it.title, it.profile, it.bytes, it.total, true, it.message) } ?: VideoDownloadState()
    // Gives the queue the current owner, profile and unlock state again each time any of the three
    // changes.
    LaunchedEffect(vm.workspace.files.id, state.profile.id, state.unlocked) { downloads.context(vm.workspace.files.id, state.profile.id, state.unlocked) }
    // The screen name is saveable and survives recreation, while the history list below is only
    // remembered and starts empty after recreation.
    val screenState = rememberSaveable { mutableStateOf("home") }
    var screen by screenState
    val screenHistory = remember { mutableStateListOf<String>() }
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    val detailState = remember { mutableStateOf<Media?>(null) }
    var detail by detailState
    val transferMedia = remember { mutableStateOf<Media?>(null) }
    val detailTrailerState = remember { mutableStateOf<Media?>(null) }
    var detailTrailer by detailTrailerState
    val fullscreenState = remember { mutableStateOf(false) }
    var fullscreen by fullscreenState
    val remoteOverlayRequest = remember { mutableIntStateOf(0) }
    val remoteDialogVisible = remember { mutableStateOf(false) }
    val remoteActivityNonce = remember { mutableIntStateOf(0) }
    // Switching profile hides the remote dialog.
    LaunchedEffect(state.profile.id) { remoteDialogVisible.value = false }
    // Local recordings get no end-of-playback suggestions
    val endSuggestions = rememberEndSuggestions(vm, state, engineState.media?.takeUnless { it.sourceId == LOCAL_VIDEO_SOURCE }, fullscreen)
    val endRows = endSuggestions.rows
    val endLoading = endSuggestions.loading
    val endError = endSuggestions.error
    val profilesState = remember { mutableStateOf(false) }
    var profiles by profilesState
    // Keyed by profile id, so switching profile recreates the flag as false and closes the home
    // editor.
    val homeEditorState = remember(state.profile.id) { mutableStateOf(false) }
    var homeEditor by homeEditorState
    // The editor is composed here, before the density and theme providers below, and its closing
    // callback clears the flag.
    if (homeEditor) HomeCustomization(state, vm, false, true) { homeEditor = false }
    val startupProfileSelectedState = rememberSaveable { mutableStateOf(false) }
    var startupProfileSelected by startupProfileSelectedState
    // The startup picker stays up until a profile is chosen, and only when more than one profile
    // exists.
    val startupProfilePicker = !startupProfileSelected && state.profiles.size > 1
    val activeProfileSelector = profiles || startupProfilePicker
    LaunchedEffect(state.ready, state.profiles.size) {
        // With zero or one profile the choice counts as made once the state is ready, so the
        // picker never shows.
        if (state.ready && state.profiles.size <= 1) startupProfileSelected = true
    }
    LaunchedEffect(activeProfileSelector, engine) {
        // Main.immediate runs the body at once when already on the main thread instead of posting
        // it.
        withContext(Dispatchers.Main.immediate) {
            // Runs when the selector state changes: a shown selector stops a player that is not
            // fullscreen.
            stopPlayerIfNotFullscreen(activeProfileSelector, engine, fullscreenState)
        }
    }
    val scope = rememberCoroutineScope()
    val playJob = remember { mutableStateOf<Job?>(null) }
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    LaunchedEffect(state.ready, state.replayAvailable, state.replayChannels) {
        // Leaves the replay screen for live once the state is ready and replay is unavailable or
        // has no channels.
        if (state.ready && (!state.replayAvailable || state.replayChannels.isEmpty()) && screen == "replay")
            navigate(context, engine, onPlayerVisible, vm, screenHistory, scope, fullscreenState, uiState, screenState, "live")
    }
    // Keyed on vm and engine; the owner and profile are passed as lambdas, so the receiver reads
    // current values rather than those at creation.
    val transferReceiver = remember(vm, engine) {
        TransferReceiver(
            scope,
            { vm.workspace.files.id },
            { vm.state.value.profile.id },
            { request ->
                require(!engine.recorder.state.value.active && !engine.recorder.state.value.saving)
                vm.prepareTransfer(request)
            },
            { media, position, _ ->
                engine.state.value.media?.let { current -> vm.progress(current, engine.positionMs, engine.durationMs).join() }
                val resolved = vm.playback(media)
                // The recorder and schedule checks are repeated after the suspending lookup, since
                // recording may have started meanwhile; the media's source must differ from the
                // schedule's active source.
                require(!engine.recorder.state.value.active && !engine.recorder.state.value.saving)
                require((context.applicationContext as KbeApp).recordingSchedule.activeSource != media.sourceId)
                engine.stopAndWait()
                // After the suspending stop, a cancelled transfer coroutine ends here before
                // access is checked and playback starts.
                currentCoroutineContext().ensureActive()
                vm.requireAccess(media)
                engine.play(media, resolved.first, resolved.second, position)
                fullscreen = true
                onPlayerVisible(true)
                // The returned epoch identifies this playback: the stop, ready and failure lambdas
                // compare it with the engine's current epoch, so a playback replaced since is
                // neither stopped nor reported ready.
                engine.playbackEpoch
            },
            { epoch ->
                if (engine.playbackEpoch == epoch) {
                    engine.stopAndWait()
                    fullscreen = false
                    onPlayerVisible(false)
                }
            },
            // 3 is the player's ready state
            { epoch -> engine.playbackEpoch == epoch && engine.player.playbackState == 3 && engine.state.value.error.isBlank() },
            { epoch -> engine.playbackEpoch != epoch || engine.state.value.error.isNotBlank() },
            { media ->
                val app = context.applicationContext as KbeApp
                (media == null || app.recordingSchedule.activeSource != media.sourceId) &&
                    engine.state.value.media.let { current -> current == null || (media != null && current.sourceId != media.sourceId) }
            },
        )
    }
    // Only MainActivity carries the reminder, search and remote hooks; under another activity
    // these are null and the effects below do nothing.
    val activity = context as? MainActivity
    val pendingReminder = activity?.reminderOpen
    // Keyed on profile id too: when the reminder needs another profile, reminderOpen is left set,
    // so the effect runs again after the switch and then opens it.
    LaunchedEffect(pendingReminder, state.ready, state.profile.id) {
        val reminder = activity?.reminderOpen ?: return@LaunchedEffect
        if (!state.ready) return@LaunchedEffect
        // A reminder of another account shows a message, and reminderOpen stays set.
        if (reminder.owner != vm.workspace.files.id) { vm.message("Connectez-vous au compte de ce rappel."); return@LaunchedEffect }
        if (reminder.profile != state.profile.id) { profiles = true; vm.message("Choisissez le profil associé à ce rappel."); return@LaunchedEffect }
        try {
            val media = vm.openReminder(reminder.entity)
            navigate(context, engine, onPlayerVisible, vm, screenHistory, scope, fullscreenState, uiState, screenState, "live")
            play(scope, playJob, vm, engine, onPlayerVisible, uiState, fullscreenState, media)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            vm.message(Repository.safeError(error))
        } finally {
            // Cleared in finally, so a reminder that reached the try block is handled once,
            // whether it played, failed or was cancelled.
            activity.reminderOpen = null
        }
    }
    val pendingSearch = activity?.pendingSearch
    // Waits until the state is ready and no profile selector is showing, and reruns when either
    // changes.
    LaunchedEffect(pendingSearch, state.ready, activeProfileSelector) {
        if (!state.ready || activeProfileSelector) return@LaunchedEffect
        val query = activity?.pendingSearch ?: return@LaunchedEffect
        closePlayer(engine, onPlayerVisible, scope, vm, fullscreenState)
        detail = null
        navigate(context, engine, onPlayerVisible, vm, screenHistory, scope, fullscreenState, uiState, screenState, "search")
        vm.query(query)
        // Cleared only after the query is issued, so a search that arrives before readiness is
        // kept for later.
        activity.pendingSearch = null
    }
    // Runs after every successful composition, so the activity callbacks always capture the
    // current engine, holders and keyboard.
    SideEffect {
        (context.applicationContext as KbeApp).remoteReceiver.owner(vm.workspace.files.id)
        activity?.remoteReady = state.ready
        activity?.remoteControls = { action, value -> actionCommand(engine, downloads, vm, detailState, uiState, onPlayerVisible, scope, fullscreenState, context, screenHistory, screenState, remoteOverlayRequest, notificationPermission, playJob, action, value) }
        activity?.remoteTransfer = { action, value -> transferCommand(transferReceiver, vm, action, value) }
        activity?.onPlaybackAction = { command ->
            closePlayer(engine, onPlayerVisible, scope, vm, fullscreenState)
            detail = null
            navigate(context, engine, onPlayerVisible, vm, screenHistory, scope, fullscreenState, uiState, screenState, command)
        }
        activity?.remoteSearch = { value -> searchSubmit(keyboard, focus, vm, engine, onPlayerVisible, scope, fullscreenState, detailState, screenState, context, screenHistory, uiState, value) }
        activity?.remoteChannel = { action, value -> remoteCommand(scope, vm, screenState, engine, onPlayerVisible, fullscreenState, context, screenHistory, uiState, playJob, action, value) }
    }
    val lifecycle = LocalLifecycleOwner.current
    // onEngine receives the engine when it enters composition, and the engine is released when it
    // leaves.
    DisposableEffect(engine) { onEngine(engine); onDispose { engine.release() } }
    // Restarted whenever fullscreen, picture-in-picture mode or the current media changes.
    DisposableEffect(lifecycle, fullscreen, inPip, engineState.media?.id) {
        lifecycleEffect(lifecycle, inPip, vm, engine, onPlayerVisible, scope, fullscreenState)
    }
    // The end callback saves progress with ended set to true; on dispose it becomes a no-op, so a
    // callback set for old media does not linger.
    DisposableEffect(engine, engineState.media?.id) { engine.onEnded = { saveProgress(engine, scope, vm, true) }; onDispose { engine.onEnded = {} } }
    // An episode chosen by the controls plays from the start, and the current one's progress is
    // saved as finished first.
    val episodeControls = rememberEpisodeControls(vm, state, engine, fullscreen, inPip) { next ->
        play(scope, playJob, vm, engine, onPlayerVisible, uiState, fullscreenState, next, true, true)
    }
    // Suggestions replace the player once a movie, or the last available episode, has ended
    val showEndSuggestions = fullscreen && engineState.ended && !inPip &&
        engineState.media?.sourceId != LOCAL_VIDEO_SOURCE &&
        (engineState.media?.kind == MediaKind.MOVIE ||
            (engineState.media?.kind == MediaKind.EPISODE && !episodeControls.state.loading &&
                episodeControls.state.error.isEmpty() && episodeControls.state.next == null))
    // The player counts as visible only while it is fullscreen and playing.
    LaunchedEffect(fullscreen, engineState.playing) {
        withContext(Dispatchers.Main.immediate) { onPlayerVisible(fullscreen && engineState.playing) }
    }
    // Saves the playback position every two seconds while the player is fullscreen
    LaunchedEffect(fullscreen, engineState.media?.id) {
        // The effect restarts when fullscreen or the media changes, so ten seconds of fullscreen
        // gives five saves and leaving fullscreen ends the loop.
        while (fullscreen) {
            delay(2_000)
            withContext(Dispatchers.Main.immediate) { saveProgress(engine, scope, vm, false) }
        }
    }
    // Switching profile closes any open player and clears the detail and its trailer.
    LaunchedEffect(state.profile.id) {
        withContext(Dispatchers.Main.immediate) {
            if (engine.state.value.media != null) closePlayer(engine, onPlayerVisible, scope, vm, fullscreenState)
            detail = null
            detailTrailer = null
        }
    }
    // Access is checked again when the unlock, hidden or profile state changes; relocking while
    // adult media plays closes the player.
    LaunchedEffect(state.unlocked, state.hidden, state.profile.id) {
        val media = engine.state.value.media ?: return@LaunchedEffect
        if (!canAccess(media, state.profile, state.unlocked, state.hidden))
            withContext(Dispatchers.Main.immediate) { closePlayer(engine, onPlayerVisible, scope, vm, fullscreenState) }
    }
    val audioPref = state.settings.audioLanguage; val subtitlePref = state.settings.subtitleLanguage; val engineSpeed = state.settings.playbackSpeed
    // Speed and the audio / subtitle languages are applied again for each new media and whenever
    // these settings or the profile change.
    LaunchedEffect(state.profile.id, audioPref, subtitlePref, engineSpeed, engineState.media?.id) { withContext(Dispatchers.Main.immediate) { applyPlayerSettingsEffect(engine, engineStateHolder, uiState) } }
    // A message clears seven seconds after it appears once the state is ready; a new message
    // restarts the wait.
    LaunchedEffect(state.message, state.ready) { if (state.message.isNotEmpty() && state.ready) { delay(7_000); vm.clearMessage() } }
    // Back pops the history; with an empty history, guide goes to live and other screens go home.
    // rememberRoute is false so the step back is not pushed again, and the handler is off while
    // fullscreen or a detail is open.
    BackHandler(enabled = !fullscreen && detail == null && (screen != "home")) { val home = screenHistory.removeLastOrNull() ?: if (screen == "guide") "live" else "home"; navigate(context, engine, onPlayerVisible, vm, screenHistory, scope, fullscreenState, uiState, screenState, home, rememberRoute = false) }
    val density = LocalDensity.current
    // The text scale setting multiplies the system font scale: a font scale of 1.0 and a textScale
    // of 1.2 give 1.2.
    CompositionLocalProvider(LocalDensity provides Density(density.density, density.fontScale * state.settings.textScale)) {
        KbeTheme(state.settings.accent, state.profile.themeId) {
            Box(Modifier.fillMaxSize()) {
                // The root content draws the startup screen, the app chrome with the current screen,
                // details, the fullscreen player, end suggestions and the overlays.
                KbeRootContent(
                    vm, startupProfilePicker, uiState, activeProfileSelector, inPip, engine, scope, onPlayerVisible, context,
                    screenState, startupProfileSelectedState, notificationPermission, downloads, screenHistory, detailTrailerState,
                    detailState, transferMedia, fullscreenState, profilesState, remoteDialogVisible, remoteOverlayRequest, playJob,
                    engineStateHolder, episodeControls, homeEditorState, active, download, jobs, remoteActivityNonce,
                    showEndSuggestions, endRows, endLoading, endError,
                )()
            }
        }
    }
}

/**
 * Plain accessors that let functions outside composition read and write the holders they are
 * given.
 */
private fun readUi(s: State<UiState>) = s.value

private fun readEngineState(s: State<EngineState>) = s.value

private fun readDownloadJobs(s: State<List<DownloadJob>>) = s.value

/**
 * Each pair reads or writes one holder, so writes go to the same objects the composition observes.
 */
private fun readScreen(value: MutableState<String>) = value.value
private fun writeScreen(value: MutableState<String>, item: String) { value.value = item }
private fun readDetail(value: MutableState<Media?>) = value.value
private fun writeDetail(value: MutableState<Media?>, item: Media?) { value.value = item }
private fun readTransferMedia(value: MutableState<Media?>) = value.value
private fun writeTransferMedia(value: MutableState<Media?>, item: Media?) { value.value = item }
private fun readTrailer(value: MutableState<Media?>) = value.value
private fun writeTrailer(value: MutableState<Media?>, item: Media?) { value.value = item }
private fun readFullscreen(value: MutableState<Boolean>) = value.value
private fun writeFullscreen(value: MutableState<Boolean>, item: Boolean) { value.value = item }
private fun readRemoteMenuRequest(value: MutableIntState) = value.intValue
private fun writeRemoteMenuRequest(value: MutableIntState, item: Int) { value.intValue = item }
private fun readPlayerRemoteActivity(value: MutableIntState) = value.intValue
private fun writePlayerRemoteActivity(value: MutableIntState, item: Int) { value.intValue = item }
private fun readShowRemote(value: MutableState<Boolean>) = value.value
private fun writeShowRemote(value: MutableState<Boolean>, item: Boolean) { value.value = item }
private fun readProfiles(value: MutableState<Boolean>) = value.value
private fun writeProfiles(value: MutableState<Boolean>, item: Boolean) { value.value = item }
private fun readHomeEditor(value: MutableState<Boolean>) = value.value
private fun writeHomeEditor(value: MutableState<Boolean>, item: Boolean) { value.value = item }
private fun readStartupProfileChosen(value: MutableState<Boolean>) = value.value
private fun writeStartupProfileChosen(value: MutableState<Boolean>, item: Boolean) { value.value = item }
private fun readPlayJob(value: MutableState<Job?>) = value.value
private fun writePlayJob(value: MutableState<Job?>, item: Job?) { value.value = item }

/**
 * Returns null when nothing is loaded. Local recordings are saved on IO through the recorder,
 * other media through vm.progress, and callers can join the returned Job to wait for the save.
 */
internal fun saveProgress(
    engine: PlayerEngine,
    scope: CoroutineScope,
    vm: AppViewModel,
    ended: Boolean = false,
): Job? {
    val media = engine.state.value.media ?: return null
    // Read the player on the calling thread before switching to IO
    val position = engine.player.currentPosition
    // A negative duration is stored as 0.
    val duration = engine.player.duration.coerceAtLeast(0L)
    return if (media.sourceId == LOCAL_VIDEO_SOURCE) {
        scope.launch(Dispatchers.IO) {
            engine.recorder.localProgress(
                media.id,
                position,
                duration,
            )
        }
    } else {
        vm.progress(
            media,
            engine.player.currentPosition,
            engine.player.duration.coerceAtLeast(0L),
            ended,
        )
    }
}

/**
 * Queues a movie or episode for download. Child profiles and other kinds return silently, while an
 * active recording returns with a message.
 */
internal fun downloadVideo(
    engine: PlayerEngine,
    vm: AppViewModel,
    context: Context,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    downloads: DownloadQueue,
    s: State<UiState>,
    playJob: MutableState<Job?>,
    scope: CoroutineScope,
    detail: MutableState<Media?>,
    screen: MutableState<String>,
    media: Media,
) {
    if (readUi(s).profile.child || media.kind !in setOf(MediaKind.MOVIE, MediaKind.EPISODE) || engine.recorder.state.value.active) {
        if (engine.recorder.state.value.active) vm.message("Arrêtez l’enregistrement en cours avant de télécharger une vidéo.")
        return
    }
    // Any pending play request is cancelled, progress is saved and the player is stopped before
    // the access check and queueing.
    readPlayJob(playJob)?.cancel()
    saveProgress(engine, scope, vm)
    engine.stop()
    vm.requireAccess(media)
    // On API 33 and above, devices without TV features ask for notification permission if it is
    // missing; the launcher's result is ignored and the download goes ahead.
    if (Build.VERSION.SDK_INT >= 33 && !(context.applicationContext as KbeApp).hasTelevisionFeatures && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    // The queued copy is marked adult when either its own flag or isAdult on title and category
    // says so.
    val protectedMedia = media.copy(adult = media.adult || isAdult(media.title, media.category))
    val owner = vm.workspace.files.id
    val profile = readUi(s).profile.id
    // Parent metadata comes from the open detail when it is this media's parent; otherwise it is
    // loaded by parentId, and a blank parentId gives null.
    val selectedContext = readDetail(detail)?.takeIf { it.id == media.parentId }
    val parent = selectedContext ?: media.parentId.takeIf(String::isNotBlank)?.let { vm.workspace.database.media(it) }
    downloads.enqueue(protectedMedia, owner, profile, recordingMetadata(media, parent))
    // The detail closes and the screen is set directly to videos, without navigate, so no history
    // entry or catalogue query is made.
    writeDetail(detail, null)
    writeScreen(screen, "videos")
}

/**
 * Plays a local recording. It returns silently when the recording belongs to another account or
 * profile, when the profile is a child, or when the recording is adult and the state is locked.
 */
internal fun openRecording(
    vm: AppViewModel,
    engine: PlayerEngine,
    onPlayerVisible: (Boolean) -> Unit,
    s: State<UiState>,
    scope: CoroutineScope,
    fullscreen: MutableState<Boolean>,
    row: LocalRecording,
) {
    if (row.owner != vm.workspace.files.id || row.profile != readUi(s).profile.id || (readUi(s).profile.child || (row.adult && !readUi(s).unlocked))) return
    try {
        saveProgress(engine, scope, vm)
        // A watched recording starts at 0, otherwise at its saved position; a failure in
        // readableUri or play shows a message instead.
        engine.play(Media(row.id, LOCAL_VIDEO_SOURCE, row.id, MediaKind.MOVIE, row.title, adult = row.adult), engine.recorder.readableUri(row).toString(), emptyMap(), if (row.watched) 0L else row.positionMs)
        writeFullscreen(fullscreen, true)
        onPlayerVisible(true)
    } catch (e: Exception) {
        vm.message("Ce fichier n’est plus disponible sur cet appareil.")
    }
}

/**
 * Cancels the previous request so only the latest starts. On the main thread it resolves the URL
 * and headers, saves and awaits the current progress, then picks the resume point: a watched entry
 * gives 0, an entry at 120000 ms gives 120000, no entry or fromStart gives 0.
 */
internal fun play(scope: CoroutineScope, playJob: MutableState<Job?>, vm: AppViewModel, engine: PlayerEngine, onPlayerVisible: (Boolean) -> Unit, state: State<UiState>, fullscreen: MutableState<Boolean>, m: Media, fromStart: Boolean = false, finishCurrent: Boolean = false) { playJob.value?.cancel()
    playJob.value = scope.launch(Dispatchers.Main.immediate) { try { val (u, h) = vm.playback(m); saveProgress(engine, scope, vm, finishCurrent)?.join(); val resume = if (!fromStart) state.value.states[m.id]?.let { if (it.watched) 0L else it.positionMs } ?: 0L else 0L
            // The live buffer setting is applied before each play so it takes effect for this
            // media.
            engine.liveBufferMinutes = state.value.settings.liveBufferMinutes
            engine.play(m, u, h, resume); fullscreen.value = true; onPlayerVisible(true)
        } catch (error: CancellationException) { throw error } catch (error: Exception) { if (BuildConfig.DEBUG) Log.e("KbePlaybackSetup", "${error::class.java.name} at ${error.stackTrace.take(3).joinToString()}"); vm.message(Repository.safeError(error)) } } }

/**
 * Stops playback and hides the player at once, but reloads the view model only after the progress
 * save finishes, so the reload includes the saved position.
 */
internal fun closePlayer(engine: PlayerEngine, onPlayerVisible: (Boolean) -> Unit, scope: CoroutineScope, vm: AppViewModel, fullscreen: MutableState<Boolean>) {
    val checkpoint = saveProgress(engine, scope, vm)
    engine.stop()
    fullscreen.value = false; onPlayerVisible(false)
    scope.launch(Dispatchers.Main.immediate) { checkpoint?.join(); vm.reload() }
}

/**
 * Devices on a non-TV device stops playback and opens PhoneRemoteActivity, and child profiles
 * cannot open sources. Leaving live outside fullscreen stops the preview, and entering live from
 * other than guide or replay selects the built-in source. Home clears the history; other screens
 * push the current one, keeping at most 30 by dropping the oldest. Each screen then issues a query
 * for its kind, and the watchlist filter is set on entering watchlist or reset when leaving it.
 */
internal fun navigate(context: Context, engine: PlayerEngine, onPlayerVisible: (Boolean) -> Unit, vm: AppViewModel, navigationHistory: SnapshotStateList<String>, scope: CoroutineScope, fullscreen: MutableState<Boolean>, state: State<UiState>, screen: MutableState<String>, to: String, rememberRoute: Boolean = true) { if (to == "devices" && !(context.applicationContext as KbeApp).hasTelevisionFeatures) { saveProgress(engine, scope, vm); engine.stop(); fullscreen.value=false; onPlayerVisible(false); context.startActivity(Intent(context, PhoneRemoteActivity::class.java)); return }; if (state.value.profile.child && to=="sources") { vm.message("La gestion des sources est réservée aux profils adultes."); return }; if (screen.value=="live"&&to!="live"&&!fullscreen.value) engine.stop(); if(to=="live"&&screen.value!="guide"&&screen.value!="replay")vm.selectLive("builtin:french-channels"); if (to != screen.value && rememberRoute) { if (to == "home") navigationHistory.clear() else { navigationHistory += screen.value; if (navigationHistory.size > 30) navigationHistory.removeAt(0) } }; screen.value = to
    val type = when(to){"movies"->MediaKind.MOVIE;"series"->MediaKind.SERIES;"live","guide","replay"->MediaKind.LIVE;else->null}; vm.query("", type, catalogue = to in listOf("movies", "series", "search", "watchlist")); if (to == "watchlist" || state.value.catalogueFilters.watchlist) vm.catalogueFilters(CatalogueFilters(watchlist = to == "watchlist")) }

/**
 * Steps through the live queue, or through all live channels when the queue is empty; when
 * RemoteChannels.step returns null nothing plays.
 */
internal fun zap(engine: PlayerEngine, state: State<UiState>, scope: CoroutineScope, playJob: MutableState<Job?>, vm: AppViewModel, onPlayerVisible: (Boolean) -> Unit, fullscreen: MutableState<Boolean>, delta: Int) { val queue = state.value.liveQueue.ifEmpty { state.value.liveChannels }; RemoteChannels.step(queue, engine.state.value.media?.id, delta)?.let { play(scope, playJob, vm, engine, onPlayerVisible, state, fullscreen, it) } }
