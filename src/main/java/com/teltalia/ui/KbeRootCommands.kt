/*
 * Turns named remote-control commands into actions on the player, recorder, download queue and
 * navigation state, and reports back what the TV can do next. actionCommand reads the current
 * player, recording, download and UI state once, decides what is available, runs the named action
 * and returns a map of flags and messages. searchSubmit and remoteCommand route search text and
 * channel keys through the same closePlayer, navigate and zap helpers. All functions share the
 * Compose state holders passed in (detail, screen, fullscreen, playJob), so a change made by one
 * call is seen by the next. lifecycleEffect ties closing playback and locking the profile to the
 * host lifecycle.
 */
package com.teltalia.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.isAdult
import com.teltalia.player.PlayerEngine
import com.teltalia.recording.DownloadQueue
import com.teltalia.recording.recordingMetadata
import com.teltalia.remote.remoteSearchDestination
import com.teltalia.remote.TransferReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs the action named by name and returns a status map for the remote; parameter is accepted but
 * not read here. An unknown name changes nothing and returns the status with an empty message and
 * error.
 */
internal fun actionCommand(
    engine: PlayerEngine,
    downloads: DownloadQueue,
    vm: AppViewModel,
    detail: MutableState<Media?>,
    uiState: State<UiState>,
    onPlayerVisible: (Boolean) -> Unit,
    scope: CoroutineScope,
    fullscreen: MutableState<Boolean>,
    context: Context,
    navigationHistory: SnapshotStateList<String>,
    screen: MutableState<String>,
    remoteMenuRequest: MutableIntState,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    playJob: MutableState<Job?>,
    name: String,
    parameter: String?,
): Map<String, Any> {
    // State is read once up front, so the availability flags and the returned map describe the
    // state from before the action ran.
    val playerState = engine.state.value
    val recordingState = engine.recorder.state.value
    val downloadItems = downloads.jobs.value
    val currentUi = uiState.value
    val currentMedia = playerState.media
    // Playing media wins over the opened detail, so a download can target either one, while
    // recording only ever uses the playing media.
    val selectedMedia = currentMedia ?: detail.value
    val recording = recordingState
    // A transfer counts only if it belongs to the current workspace files id and profile and is in
    // one of the four listed unfinished statuses; the first such job in the list is used.
    val transfer = downloadItems.firstOrNull {
        it.owner == vm.workspace.files.id &&
            it.profile == currentUi.profile.id &&
            (it.status in listOf("active", "saving", "queued", "paused"))
    }
    val downloadable = selectedMedia?.kind in listOf(MediaKind.MOVIE, MediaKind.EPISODE)
    // Downloads are blocked for child profiles, before the UI is ready, for the local recording
    // source, and while a recording is running or being saved.
    val downloadAvailable = currentUi.ready && !currentUi.profile.child &&
        downloadable &&
        selectedMedia?.sourceId != "kbe-local-recording" &&
        !recording.active && !recording.saving
    // Recording needs the recorder to report available and the player to be playing; kinds other
    // than LIVE, MOVIE and EPISODE are refused.
    val recordingAvailable = currentUi.ready && !currentUi.profile.child &&
        currentMedia != null && currentMedia.sourceId != "kbe-local-recording" &&
        currentMedia.kind in listOf(MediaKind.LIVE, MediaKind.MOVIE, MediaKind.EPISODE) &&
        recording.available && playerState.playing && !recording.saving
    // Each branch sets at most one of confirmation and error; both stay empty for the navigation,
    // stop, fullscreen and menu commands.
    var confirmation = ""
    var error = ""
    when (name) {
        "home" -> {
            // The player is closed and the detail cleared before navigating, so the target screen
            // opens with no media on top.
            closePlayer(engine, onPlayerVisible, scope, vm, fullscreen)
            detail.value = null
            navigate(
                context,
                engine,
                onPlayerVisible,
                vm,
                navigationHistory,
                scope,
                fullscreen,
                uiState,
                screen,
                if (name == "home") "home" else name,
            )
        }
        "guide" -> {
            closePlayer(engine, onPlayerVisible, scope, vm, fullscreen)
            detail.value = null
            navigate(
                context,
                engine,
                onPlayerVisible,
                vm,
                navigationHistory,
                scope,
                fullscreen,
                uiState,
                screen,
                if (name == "home") "home" else name,
            )
        }
        "videos" -> {
            closePlayer(engine, onPlayerVisible, scope, vm, fullscreen)
            detail.value = null
            navigate(
                context,
                engine,
                onPlayerVisible,
                vm,
                navigationHistory,
                scope,
                fullscreen,
                uiState,
                screen,
                if (name == "home") "home" else name,
            )
        }
        "stop" -> closePlayer(engine, onPlayerVisible, scope, vm, fullscreen)
        "record" ->
            when {
                // Branch order matters: a child profile is refused even while a recording runs,
                // and an active recording is stopped before availability is checked, so stop works
                // even when recordingAvailable is false.
                currentUi.profile.child -> error = "Commande réservée à un profil adulte."
                recording.active -> {
                    engine.recorder.stop()
                    confirmation = "Enregistrement en cours de sauvegarde sur la TV."
                }
                !recordingAvailable || currentMedia == null ->
                    error = "Lancez une vidéo compatible sur la TV pour l’enregistrer."
                else -> {
                    val media = currentMedia
                    // Access is checked before the recorder starts; the adult flag passed on is
                    // true if either the media flag or isAdult on title and category is true.
                    vm.requireAccess(media)
                    // The parent media is looked up only for a non-blank parentId and passed to
                    // recordingMetadata; a null or blank parentId gives null.
                    engine.recorder.start(
                        media.title,
                        vm.workspace.files.id,
                        currentUi.profile.id,
                        media.adult || isAdult(media.title, media.category),
                        recordingMetadata(
                            media,
                            media.parentId?.takeIf(String::isNotBlank)?.let(
                                vm.workspace.database::media,
                            ),
                        ),
                    )
                    confirmation = "Enregistrement démarré sur la TV."
                }
            }
        "download" -> {
            // selectedMedia is checked again so the compiler can smart-cast it to non-null for the
            // call.
            if (downloadAvailable && selectedMedia != null) {
                downloadVideo(
                    engine,
                    vm,
                    context,
                    notificationPermission,
                    downloads,
                    uiState,
                    playJob,
                    scope,
                    detail,
                    screen,
                    selectedMedia,
                )
                confirmation = "Téléchargement ajouté sur la TV."
            } else {
                error = "Ouvrez un film ou un épisode téléchargeable sur la TV."
            }
        }
        "cancelDownload" -> if (currentUi.profile.child || transfer == null) {
            // A child profile is told there is nothing to cancel even when a matching transfer
            // exists.
            error = "Aucun téléchargement à annuler pour ce profil."
        } else {
            // Cancels by transfer id under the same workspace and profile ids that were used to
            // find it.
            downloads.action(
                transfer.id,
                "cancel",
                vm.workspace.files.id,
                currentUi.profile.id,
            )
            confirmation = "Téléchargement annulé sur la TV."
        }
        "fullscreen" -> if (currentMedia != null) fullscreen.value = !fullscreen.value
        "menu" -> {
            // Opening the menu leaves fullscreen first; bumping the counter changes its value on
            // every call, so a repeated menu request is still signalled.
            fullscreen.value = false
            remoteMenuRequest.intValue = remoteMenuRequest.intValue + 1
        }
    }
    // The title falls back in this order: the selected media title; an empty string when ready;
    // otherwise "Collection indisponible" if a message is set, else the busy text, else the
    // opening placeholder. For example, not ready with a blank message and null busy gives
    // "Ouverture de la collection…".
    return mapOf(
        "title" to
            (
                selectedMedia?.title
                    ?: if (currentUi.ready) {
                        ""
                    } else {
                        currentUi.message.takeIf(String::isNotBlank)
                            ?.let { "Collection indisponible" }
                            ?: currentUi.busy
                                .orEmpty()
                                .ifBlank { "Ouverture de la collection…" }
                    }
                ),
        "canRecord" to recordingAvailable,
        "recording" to recording.active,
        "savingRecording" to recording.saving,
        "canDownload" to downloadAvailable,
        "downloading" to (transfer != null),
        "canCancelDownload" to (!currentUi.profile.child && transfer != null),
        "canFullscreen" to (currentMedia != null),
        "kind" to currentMedia?.kind?.name.orEmpty(),
        "message" to confirmation,
        "error" to error,
    )
}

/**
 * Forwards the command and its parameter to the transfer receiver along with the current workspace
 * files id, and returns its result.
 */
internal fun transferCommand(
    transfers: TransferReceiver,
    vm: AppViewModel,
    name: String,
    parameter: String?,
) = transfers.command(name, parameter, vm.workspace.files.id)

/**
 * Submits a remote search: it closes the player, hides the keyboard and clears focus, moves to the
 * screen that remoteSearchDestination picks for the current screen, then runs the query there.
 */
internal fun searchSubmit(
    keyboard: SoftwareKeyboardController?,
    searchFocus: FocusManager,
    vm: AppViewModel,
    engine: PlayerEngine,
    onPlayerVisible: (Boolean) -> Unit,
    scope: CoroutineScope,
    fullscreen: MutableState<Boolean>,
    detail: MutableState<Media?>,
    screen: MutableState<String>,
    context: Context,
    navigationHistory: SnapshotStateList<String>,
    uiState: State<UiState>,
    query: String,
) {
    closePlayer(engine, onPlayerVisible, scope, vm, fullscreen)
    detail.value = null
    keyboard?.hide()
    searchFocus.clearFocus()
    val target =
        remoteSearchDestination(
            screen.value,
        )
    // navigate is called only when the target differs from the current screen.
    if (screen.value != target) {
        navigate(
            context,
            engine,
            onPlayerVisible,
            vm,
            navigationHistory,
            scope,
            fullscreen,
            uiState,
            screen,
            target,
        )
    }
    // The target maps to a kind filter: "movies", "series" and "live" narrow the search, and any
    // other target searches with null. The last argument is false only for "live".
    vm.query(
        query,
        when (target) {
            "movies" -> MediaKind.MOVIE
            "series" -> MediaKind.SERIES
            "live" -> MediaKind.LIVE
            else -> null
        },
        "",
        target != "live",
    )
}

/**
 * Handles channel keys: "number" plays the live channel with that number, and every other name
 * zaps one step.
 */
internal fun remoteCommand(
    scope: CoroutineScope,
    vm: AppViewModel,
    screen: MutableState<String>,
    engine: PlayerEngine,
    onPlayerVisible: (Boolean) -> Unit,
    fullscreen: MutableState<Boolean>,
    context: Context,
    navigationHistory: SnapshotStateList<String>,
    uiState: State<UiState>,
    playJob: MutableState<Job?>,
    name: String,
    parameter: String?,
) {
    // A "number" command whose parameter is missing or not an integer, such as "abc", does
    // nothing, while "12" launches playback of channel 12 in scope. For any other name,
    // "channelNext" zaps by +1 and every other name, unknown ones included, zaps by -1.
    when (name) {
        "number" ->
            parameter?.toIntOrNull()?.let { value ->
                scope.launch {
                    context.playLiveChannelByNumber(
                        vm,
                        screen,
                        engine,
                        onPlayerVisible,
                        scope,
                        fullscreen,
                        navigationHistory,
                        uiState,
                        value,
                        playJob,
                    )
                }
            }
        else -> zap(
            engine,
            uiState,
            scope,
            playJob,
            vm,
            onPlayerVisible,
            fullscreen,
            if (name == "channelNext") 1 else -1,
        )
    }
}

internal fun DisposableEffectScope.lifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    inPip: Boolean,
    vm: AppViewModel,
    engine: PlayerEngine,
    onPlayerVisible: (Boolean) -> Unit,
    scope: CoroutineScope,
    fullscreen: MutableState<Boolean>,
): DisposableEffectResult {
    // inPip is captured when the effect is created, so the observer only sees a new value if the
    // effect is recreated with it.
    val observer =
        LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && !inPip) {
                // Leaving the app outside picture-in-picture stops playback and locks the profile.
                closePlayer(engine, onPlayerVisible, scope, vm, fullscreen)
                vm.lock()
            }
        }
    // The observer is added when the effect starts and stays attached until onDispose removes it.
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops a disposed effect from closing the player or locking
    // the profile later.
    return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}
