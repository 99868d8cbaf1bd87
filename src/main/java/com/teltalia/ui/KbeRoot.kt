package com.teltalia.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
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
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.teltalia.KbeApp
import com.teltalia.MainActivity
import com.teltalia.data.Repository
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.canAccess
import com.teltalia.player.PlayerEngine
import com.teltalia.recording.VideoDownloadState
import com.teltalia.remote.TransferReceiver
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Media whose sourceId equals this value is a local recording. It gets no end-of-playback
 * suggestions.
 */
private const val LOCAL_VIDEO_SOURCE = "kbe-local-recording"

@Composable
fun KbeRoot(vm: AppViewModel, inPip: Boolean, onPlayerVisible: (Boolean) -> Unit, onEngine: (PlayerEngine?) -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    RemoteInputHost()
    val context = LocalContext.current
    val engine = remember { PlayerEngine(context) }
    val engineState by engine.state.collectAsStateWithLifecycle()
    val downloads = (context.applicationContext as KbeApp).videoDownloads
    val downloadJobs by downloads.jobs.collectAsStateWithLifecycle()
    // Only jobs of the signed-in workspace and current profile are listed, cancelled or removed
    // from this screen.
    val jobs = downloadJobs.filter { it.owner == vm.workspace.files.id && it.profile == state.profile.id }
    // Only the first active or saving job feeds the banner.
    val active = jobs.firstOrNull { it.status == "active" || it.status == "saving" }
    val download = active?.let { VideoDownloadState(it.mediaId, it.title, it.profile, it.bytes, it.total, true, it.message) } ?: VideoDownloadState()
    LaunchedEffect(vm.workspace.files.id, state.profile.id, state.unlocked) { downloads.context(vm.workspace.files.id, state.profile.id, state.unlocked) }
    var screen by rememberSaveable { mutableStateOf("home") }
    val screenHistory = remember { mutableStateListOf<String>() }
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    var detail by remember { mutableStateOf<Media?>(null) }
    var transferMedia by remember { mutableStateOf<Media?>(null) }
    var detailTrailer by remember { mutableStateOf<Media?>(null) }
    var fullscreen by remember { mutableStateOf(false) }
    var remoteOverlayRequest by remember { mutableIntStateOf(0) }
    var remoteDialogVisible by remember { mutableStateOf(false) }
    var remoteActivityNonce by remember { mutableIntStateOf(0) }
    LaunchedEffect(state.profile.id) { remoteDialogVisible = false }
    // Local recordings get no end-of-playback suggestions
    val endSuggestions = rememberEndSuggestions(vm, state, engineState.media?.takeUnless { it.sourceId == LOCAL_VIDEO_SOURCE }, fullscreen)
    val endRows = endSuggestions.rows
    val endLoading = endSuggestions.loading
    val endError = endSuggestions.error
    var profiles by remember { mutableStateOf(false) }
    var homeEditor by remember(state.profile.id) { mutableStateOf(false) }
    if (homeEditor) HomeCustomization(state, vm, false, true) { homeEditor = false }
    var startupProfileSelected by rememberSaveable { mutableStateOf(false) }
    // rememberSaveable keeps the startup choice across recreation, so the picker is not shown
    // again.
    val startupProfilePicker = !startupProfileSelected && state.profiles.size > 1
    val activeProfileSelector = profiles || startupProfilePicker
    LaunchedEffect(state.ready, state.profiles.size) {
        // With one profile or none, the startup picker is skipped once data is ready.
        if (state.ready && state.profiles.size <= 1) startupProfileSelected = true
    }
    LaunchedEffect(activeProfileSelector, engine) {
        withContext(Dispatchers.Main.immediate) {
            // Runs when the selector state changes. With no selector shown and transitionPlayback
            // returning false, the player leaves fullscreen.
            if (!activeProfileSelector && !engine.transitionPlayback { }) fullscreen = false
        }
    }
    val scope = rememberCoroutineScope()
    var playJob by remember { mutableStateOf<Job?>(null) }
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    LaunchedEffect(state.ready, state.replayAvailable, state.replayChannels) {
        // The replay screen falls back to live when replay is unavailable or has no channels.
        if (state.ready && (!state.replayAvailable || state.replayChannels.isEmpty()) && screen == "replay")
            navigate(context, engine, onPlayerVisible, vm, screenHistory, scope, { fullscreen = it }, state, { screen = it }, "live")
    }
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
                // Checked again after vm.playback suspends, because recording may have started in
                // the meantime. A source being recorded by the schedule is also refused.
                require(!engine.recorder.state.value.active && !engine.recorder.state.value.saving)
                require((context.applicationContext as KbeApp).recordingSchedule.activeSource != media.sourceId)
                // ensureActive after stopping keeps a cancelled transfer from starting playback
                // once the old one is stopped.
                engine.stopAndWait()
                currentCoroutineContext().ensureActive()
                vm.requireAccess(media)
                engine.play(media, resolved.first, resolved.second, position)
                fullscreen = true
                onPlayerVisible(true)
                // The returned epoch lets the later callbacks tell whether this playback is still
                // the current one.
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
    val activity = context as? MainActivity
    val pendingReminder = activity?.reminderOpen
    LaunchedEffect(pendingReminder, state.ready, state.profile.id) {
        // Early returns leave reminderOpen set, so the reminder is retried when ready or the
        // profile changes.
        val reminder = activity?.reminderOpen ?: return@LaunchedEffect
        if (!state.ready) return@LaunchedEffect
        if (reminder.owner != vm.workspace.files.id) { vm.message("Connectez-vous au compte de ce rappel."); return@LaunchedEffect }
        // The picker changes state.profile.id, which reruns this effect with the right profile.
        if (reminder.profile != state.profile.id) { profiles = true; vm.message("Choisissez le profil associé à ce rappel."); return@LaunchedEffect }
        try {
            val media = vm.openReminder(reminder.entity)
            navigate(context, engine, onPlayerVisible, vm, screenHistory, scope, { fullscreen = it }, state, { screen = it }, "live")
            play(scope, { playJob = it }, vm, engine, onPlayerVisible, state, { fullscreen = it }, media)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            vm.message(Repository.safeError(error))
        } finally {
            // Cleared on success and on failure, so a reminder that reaches this point is handled
            // once.
            activity.reminderOpen = null
        }
    }
    val pendingSearch = activity?.pendingSearch
    LaunchedEffect(pendingSearch, state.ready, activeProfileSelector) {
        // A search waits until data is ready and no profile selector covers the screen.
        if (!state.ready || activeProfileSelector) return@LaunchedEffect
        val query = activity?.pendingSearch ?: return@LaunchedEffect
        closePlayer(engine, onPlayerVisible, scope, vm) { fullscreen = it }
        detail = null
        navigate(context, engine, onPlayerVisible, vm, screenHistory, scope, { fullscreen = it }, state, { screen = it }, "search")
        vm.query(query)
        activity.pendingSearch = null
    }
    // This runs after every recomposition, so the activity callbacks always capture the latest
    // state and lambdas.
    SideEffect {
        (context.applicationContext as KbeApp).remoteReceiver.owner(vm.workspace.files.id)
        activity?.remoteReady = state.ready
        activity?.setRemoteControls { action, value ->
            navigate(context, engine, onPlayerVisible, vm, screenHistory, scope, { fullscreen = it }, state, { screen = it }, "recordings", replace = false)
        }
        activity?.setRemoteTransfer { payload, deviceId -> remoteTransfer(transferReceiver, vm, payload, deviceId) }
        activity?.setOnPlaybackAction { command ->
            closePlayer(engine, onPlayerVisible, scope, vm) { fullscreen = it }
            detail = null
            navigate(context, engine, onPlayerVisible, vm, screenHistory, scope, { fullscreen = it }, state, { screen = it }, command)
        }
        activity?.setRemoteSearch { value ->
            keyboard?.hide(); focus.clearFocus()
            fullscreen = false; onPlayerVisible(false); detail = null; screen = "search"; vm.query(value)
        }
        activity?.setRemoteChannel { preferred, direction ->
            fullscreen = false; onPlayerVisible(false); screen = "home"; vm.seedChannel(preferred, direction)
        }
    }
    val lifecycle = LocalLifecycleOwner.current
    // The engine is released when this composable leaves composition.
    DisposableEffect(engine) { onEngine(engine); onDispose { engine.release() } }
    // The observer is rebuilt whenever fullscreen, PiP or the media change, so it never acts on
    // stale values.
    DisposableEffect(lifecycle, fullscreen, inPip, engineState.media?.id) {
        val observer = playerLifecycleEffect(vm, engine, inPip, onPlayerVisible) { fullscreen = it }
        lifecycle.lifecycle.addObserver(observer)
        onDispose { lifecycle.lifecycle.removeObserver(observer) }
    }
    // Reset on dispose so a callback for an old media is never invoked.
    DisposableEffect(engine, engineState.media?.id) { engine.onEnded = { saveProgress(engine, scope, vm, true) }; onDispose { engine.onEnded = {} } }
    val episodeControls = rememberEpisodeControls(vm, state, engine, fullscreen, inPip) { next ->
        play(scope, { playJob = it }, vm, engine, onPlayerVisible, state, { fullscreen = it }, next, true, true)
    }
    // Suggestions replace the player once a movie, or the last available episode, has ended
    val showEndSuggestions = fullscreen && engineState.ended && !inPip &&
        engineState.media?.sourceId != LOCAL_VIDEO_SOURCE &&
        (engineState.media?.kind == MediaKind.MOVIE ||
            (engineState.media?.kind == MediaKind.EPISODE && !episodeControls.state.loading &&
                episodeControls.state.error.isEmpty() && episodeControls.state.next == null))
    // The player counts as visible only while fullscreen and playing.
    LaunchedEffect(fullscreen, engineState.playing) {
        withContext(Dispatchers.Main.immediate) { onPlayerVisible(fullscreen && engineState.playing) }
    }
    // Saves the playback position every two seconds while the player is fullscreen
    LaunchedEffect(fullscreen, engineState.media?.id) {
        while (fullscreen) {
            delay(2_000)
            withContext(Dispatchers.Main.immediate) { saveProgress(engine, scope, vm, false) }
        }
    }
    // Switching profile closes any playback and open detail belonging to the previous profile.
    LaunchedEffect(state.profile.id) {
        withContext(Dispatchers.Main.immediate) {
            if (engine.state.value.media != null) closePlayer(engine, onPlayerVisible, scope, vm) { fullscreen = it }
            detail = null
            detailTrailer = null
        }
    }
    LaunchedEffect(state.unlocked, state.hidden, state.profile.id) {
        val media = engine.state.value.media ?: return@LaunchedEffect
        // Locking, hiding or a profile change that removes access closes the player.
        if (!canAccess(media, state.profile, state.unlocked, state.hidden))
            withContext(Dispatchers.Main.immediate) { closePlayer(engine, onPlayerVisible, scope, vm) { fullscreen = it } }
    }
    val audioPref = state.settings.audioLanguage; val subtitlePref = state.settings.subtitleLanguage; val engineSpeed = state.settings.playbackSpeed
    // Speed is applied again for each new media and whenever these settings or the profile change.
    LaunchedEffect(state.profile.id, audioPref, subtitlePref, engineSpeed, engineState.media?.id) { withContext(Dispatchers.Main.immediate) { engine.setSpeed(engineSpeed) } }
    // A new message restarts the 7 s timer. Messages are not cleared before data is ready.
    LaunchedEffect(state.message) { if (state.message.isNotEmpty() && state.ready) { delay(7_000); vm.clearMessage() } }
    // Pops history first. With empty history the guide returns to live and every other screen
    // returns to home.
    BackHandler(enabled = !fullscreen && detail == null && (screen != "home")) { val home = screenHistory.removeLastOrNull() ?: if (screen == "guide") "live" else "home"; navigate(context, engine, onPlayerVisible, vm, screenHistory, scope, { fullscreen = it }, state, { screen = it }, home, replace = false) }
    val density = LocalDensity.current
    // Text scale multiplies the system font scale, e.g. fontScale 1.1 × textScale 1.2 = 1.32.
    CompositionLocalProvider(LocalDensity provides Density(density.density, density.fontScale * state.settings.textScale)) {
        KbeTheme(state.settings.accent, state.profile.themeId) {
            Box(Modifier.fillMaxSize()) {
                // Layers are checked in order: profile selector, player error, fullscreen player,
                // detail, then the current screen.
                if (activeProfileSelector) { ProfilePicker(vm, state) { startupProfileSelected = true; profiles = false }; return@Box }
                if (fullscreen && engineState.error.isNotEmpty()) { PlayerError(engineState.error, { engine.retry() }, { fullscreen = false }); return@Box }
                // In PiP the fullscreen player is not drawn here.
                if (fullscreen && !inPip) { Player(vm, engine, engineState, state, episodeControls, endRows, endLoading, endError, showEndSuggestions = showEndSuggestions, onPick = { item -> play(scope, { playJob = it }, vm, engine, onPlayerVisible, state, { fullscreen = it }, item, true, true) }, onBack = { fullscreen = false }); return@Box }
                detail?.let { item ->
                    DetailView(vm, item, { fullscreen = it }, { play(scope, { playJob = it }, vm, engine, onPlayerVisible, state, { fullscreen = it }, it, true, false) }, { detail = null; detailTrailer = null }, onTrailer = { detailTrailer = it })
                    detailTrailer?.let { DetailTrailerOverlay(vm, item, it) { detailTrailer = null } }
                    return@Box
                }
                fun openDetail(item: Media) {
                    detail = item
                }
                when {
                    screen == "settings" -> Settings(vm, state.settings, state.profile) { screen = "home" }
                    screen == "recordings" -> Recordings(vm, jobs, { downloads.cancel(it.mediaId, it.profile) }, { downloads.remove(it.mediaId, it.profile) }) { screen = "home" }
                    screen == "guide" -> Guide(vm) { screen = "live" }
                    screen == "search" -> SearchView(
                        vm,
                        onOpen = ::openDetail,
                        transferMedia = transferMedia,
                        onTransfer = { transferMedia = it },
                        onSend = vm::send,
                        onOpenLive = { screen = "live" },
                        onOpenReplay = { screen = "replay" },
                        onBack = { screen = "home" },
                    )
                    screen == "favorites" -> FavoritesView(vm, onPick = ::openDetail, onInfo = ::openDetail, onOpenLive = { screen = "live" }, onOpenReplay = { screen = "replay" }, onOpenHome = { screen = "home" }) { screen = "home" }
                    screen == "replay" -> ReplayView(vm, onPick = ::openDetail, onInfo = ::openDetail, onOpenLive = { screen = "live" }, onOpenFavorites = { screen = "favorites" }, onOpenHome = { screen = "home" }) { screen = "home" }
                    screen == "live" -> LiveView(
                        vm, engine,
                        onFull = { fullscreen = true },
                        onInfo = ::openDetail,
                        onOpenHome = { detail = null; detailTrailer = null; screen = "home" },
                        onOpenLibrary = { screen = "home" },
                        onBack = { detail = null; detailTrailer = null; screen = "home" },
                    )
                    screen == "user" -> UserPage(vm, state, { profiles = true }) { screen = "home" }
                    else -> Home(vm, state, engineState,
                        { fullscreen = true },
                        ::openDetail,
                        { fullscreen = false; onPlayerVisible(false); detail = null; screen = "live" }, { homeEditor = true }) { profiles = true }
                }
                // The banner is drawn over every screen. Cancel targets the job that feeds it.
                VideoDownloadBanner(download, vm, onOpenRecordings = { screen = "recordings" }) { active?.let { downloads.cancel(it.mediaId, it.profile) } }
                if (state.message.isNotEmpty()) ToastBox(Modifier.align(Alignment.BottomCenter).padding(bottom = 82.dp), state.message)
            }
        }
    }
}
