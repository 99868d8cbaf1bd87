/*
 * Draws the app's root screen from state owned by the caller. Until the state is ready it shows
 * the startup screen, and while a startup profile is pending it shows only the background.
 * Otherwise it builds the shell: the chrome with the current screen, then the detail sheet,
 * player, end suggestions, trailer, busy bar and message bar. Later children of the shell Box are
 * drawn above earlier ones. Every callback changes the MutableState holders passed in, such as
 * detail, trailer, transferMedia, fullscreen and screen, and recomposition then picks the overlays
 * that are shown. Dialogs for continuing on TV, the remote and profiles are drawn outside the
 * shell, so they do not depend on the ready check.
 */
package com.teltalia.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teltalia.openAccount
import com.teltalia.domain.Media
import com.teltalia.domain.Suggestion
import com.teltalia.player.EngineState
import com.teltalia.player.PlayerEngine
import com.teltalia.recording.DownloadJob
import com.teltalia.recording.DownloadQueue
import com.teltalia.recording.VideoDownloadState
import com.teltalia.recording.recordingMetadata
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Creates no state of its own: every holder and list comes from the caller, so writes made here
 * are seen by the caller and drive the next recomposition of invoke.
 */
internal class KbeRootContent(
    private val vm: AppViewModel,
    private val startupProfiles: Boolean,
    private val uiState: State<UiState>,
    private val showProfiles: Boolean,
    private val inPip: Boolean,
    private val engine: PlayerEngine,
    private val scope: CoroutineScope,
    private val onPlayerVisible: (Boolean) -> Unit,
    private val context: Context,
    private val screen: MutableState<String>,
    private val startupProfileChosen: MutableState<Boolean>,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val downloads: DownloadQueue,
    private val navigationHistory: SnapshotStateList<String>,
    private val trailer: MutableState<Media?>,
    private val detail: MutableState<Media?>,
    private val transferMedia: MutableState<Media?>,
    private val fullscreen: MutableState<Boolean>,
    private val profiles: MutableState<Boolean>,
    private val showRemote: MutableState<Boolean>,
    private val remoteMenuRequest: MutableIntState,
    private val playJob: MutableState<Job?>,
    private val engineState: State<EngineState>,
    private val episodeControls: EpisodeControls,
    private val homeEditor: MutableState<Boolean>,
    private val activeDownload: DownloadJob?,
    private val download: VideoDownloadState,
    private val visibleJobs: List<DownloadJob>,
    private val playerRemoteActivity: MutableIntState,
    private val showEndSuggestions: Boolean,
    private val endRows: List<Suggestion>,
    private val endLoading: Boolean,
    private val endError: String,
) {
    // Declared as operator invoke, so a caller can build the object and draw it with a trailing
    // pair of parentheses, the same pattern used below for ScreenContent and PlayerScreen.
    @Composable
    operator fun invoke() {
        // The delegate reads uiState on each use of s, which lets Compose track it and recompose
        // when it changes.
        val s by uiState
        // When busy is blank the startup label is a fixed loading text. A cancel action is offered
        // only when busy starts with one of the three listed prefixes; otherwise null is passed.
        // remember(vm) keeps the same lambda across recompositions for as long as vm stays the
        // same.
        if (!s.ready) StartupScreen(s.message, remember(vm) { { vm.startApplication() } }, if (s.busy.isBlank()) "Chargement de votre collection" else s.busy, if (s.busy.startsWith("Connexion") || s.busy.startsWith("Chargement") || s.busy.startsWith("Jellyfin")) remember(vm) { { vm.cancelSync() } } else null)
        else if (startupProfiles) Box(Modifier.fillMaxSize().background(Ink.background))
        else {
            // The test tag and a stateDescription holding the resolved theme name let tests and
            // accessibility services read the active theme.
            val shellModifier = Modifier.fillMaxSize()
                .testTag("app-shell")
                .semantics { stateDescription = AppThemes.resolve(s.profile.themeId, s.settings.accent).name }
            // When isTv() is true the insets are all zero, so nothing is padded; on other devices
            // the content is padded clear of the safeDrawing insets.
            Box(shellModifier.background(Ink.background).windowInsetsPadding(if (isTv()) WindowInsets(0, 0, 0, 0) else WindowInsets.safeDrawing)) {
                AppChrome(s, screen.value, { route ->
                    when (route) {
                        "check-update" -> vm.checkAppUpdate()
                        "account" -> {
                            // Progress is saved before stop(), while the engine still holds the
                            // current media, and only then is the account screen opened.
                            saveProgress(engine, scope, vm)
                            engine.stop()
                            openAccount(context)
                        }
                        "download-update" -> scope.launch { installDownloadedUpdate(vm, context) }
                        else -> navigate(context, engine, onPlayerVisible, vm, navigationHistory, scope, fullscreen, uiState, screen, route)
                    }
                }, { profiles.value = true }, remoteMenuRequest.intValue) {
                    // Route changes and the profile button from the chrome lead back into navigate
                    // and the profiles flag, which ScreenContent also receives.
                    ScreenContent(scope, vm, engine, uiState, onPlayerVisible, context, screen, homeEditor, download, activeDownload, downloads, visibleJobs, playJob, fullscreen, detail, navigationHistory, showRemote, profiles)()
                }
                // detail is not cleared when the player goes fullscreen, only hidden, so the sheet
                // comes back once fullscreen becomes false.
                detail.value?.takeUnless { fullscreen.value }?.let { media ->
                    Details(
                        media,
                        s,
                        vm,
                        { detail.value = null },
                        { selected, start -> play(scope, playJob, vm, engine, onPlayerVisible, uiState, fullscreen, selected, start) },
                        { selected ->
                            playJob.value?.cancel()
                            // The pending play job is cancelled first, so it cannot start playback
                            // after the trailer is shown; the player is then saved, stopped and
                            // hidden before trailer is set.
                            scope.launch {
                                saveProgress(engine, scope, vm)
                                engine.stop()
                                onPlayerVisible(false)
                                trailer.value = selected
                            }
                        },
                        { actor -> detail.value = null; navigate(context, engine, onPlayerVisible, vm, navigationHistory, scope, fullscreen, uiState, screen, "search"); vm.query(actor) },
                        { selected: Media -> downloadVideo(engine, vm, context, notificationPermission, downloads, uiState, playJob, scope, detail, screen, selected) },
                        { selected ->
                            // Hand over what is playing when it is the selected title or one of its episodes
                            transferMedia.value = engine.state.value.media?.takeIf { it.id == selected.id || it.parentId == selected.id } ?: selected
                        },
                        download,
                        { source, selected, wifiOnly ->
                            if (!s.profile.child) {
                                // For a child profile the whole request is ignored. Otherwise
                                // requireAccess runs for each item before anything is queued.
                                selected.forEach(vm::requireAccess); saveProgress(engine, scope, vm)
                                engine.stop()
                                // Each item is paired with metadata built from the chosen source,
                                // and all of them are queued in one call under the current profile
                                // id.
                                downloads.enqueueMany(selected.map { item -> item to recordingMetadata(item, source) }, vm.workspace.files.id, s.profile.id, wifiOnly)
                                // Once queued, the sheet closes and the screen switches to the
                                // videos route.
                                detail.value = null; screen.value = "videos"
                            }
                        },
                    )
                }
                // The player and end suggestions are drawn after the main content so they sit
                // above it; the suggestions' layer lies inside the player's, so the focus passes from
                // the player into it and then stays there. Closing either layer goes through closePlayer.
                if (fullscreen.value) TvFocusLayer({ closePlayer(engine, onPlayerVisible, scope, vm, fullscreen) }) { PlayerScreen(this@Box, uiState, engine, engineState, vm, scope, inPip, playerRemoteActivity, showRemote, episodeControls, showEndSuggestions, fullscreen, playJob, transferMedia, onPlayerVisible)()
                // This layer sits inside the player's lambda, so end suggestions appear only while
                // fullscreen is true. It is passed the current uiState and engineState values read
                // at this recomposition.
                if (showEndSuggestions) TvFocusLayer({ closePlayer(engine, onPlayerVisible, scope, vm, fullscreen) }) { EndOverlayContent(endRows, endLoading, endError, engine, scope, vm, onPlayerVisible, uiState.value, engineState.value, fullscreen, detail) } }
                trailer.value?.takeUnless { fullscreen.value }?.let { selected ->
                    TrailerScreen(selected, s) {
                        // The trailer media is kept before trailer is cleared, so the coroutine
                        // can still refresh the detail sheet for that title.
                        val restore = trailer.value
                        trailer.value = null
                        scope.launch { refreshDetail(vm, restore, detail) }
                    }
                }
                // The busy bar is hidden in fullscreen and sits at the bottom, in the same place
                // as the message row.
                if (s.busy.isNotEmpty() && !fullscreen.value) Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Ink.raised).padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    LinearProgressIndicator(Modifier.fillMaxWidth(), color = Ink.teal)
                    // The same three prefixes as on the startup screen decide whether a cancel
                    // button appears next to the busy text.
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) { Text(s.busy, color = Ink.text, fontSize = 13.sp, modifier = Modifier.weight(1f)); if (s.busy.startsWith("Connexion") || s.busy.startsWith("Chargement") || s.busy.startsWith("Jellyfin")) Action("Annuler", remember(vm) { { vm.cancelSync() } }) }
                }
                // Drawn after the busy bar with the same alignment, so when both are present the
                // message row covers the bar until OK clears it.
                if (s.message.isNotEmpty()) Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Ink.raised).padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) { Text(s.message, color = Ink.text, fontSize = 13.sp, modifier = Modifier.weight(1f)); Action("OK", remember(vm) { { vm.clearMessage() } }) }
            }
        }
        // This dialog is outside the ready check and the shell, so setting transferMedia shows it
        // in any state. Dismissing it clears transferMedia.
        transferMedia.value?.let { selected ->
            ContinueOnTvDialog(selected, vm, engine, {
                // The pending play job is cancelled before closePlayer, so it cannot reopen the
                // player after the handover.
                playJob.value?.cancel()
                closePlayer(engine, onPlayerVisible, scope, vm, fullscreen)
            }, remember(engine, scope, vm, uiState, onPlayerVisible) { { media: Media -> play(scope, playJob, vm, engine, onPlayerVisible, uiState, fullscreen, media) } }) { transferMedia.value = null }
        }
        // The remote is suppressed while the profile picker is showing or the activity is in
        // picture-in-picture.
        if (showRemote.value && !showProfiles && !inPip) {
            TvRemote(s, engine, { media -> play(scope, playJob, vm, engine, onPlayerVisible, uiState, fullscreen, media) }, { showRemote.value = false }, vm::favorite) {
                // Leaving from the remote hides it, closes the player and navigates to the videos
                // route, in that order.
                showRemote.value = false; closePlayer(engine, onPlayerVisible, scope, vm, fullscreen); navigate(context, engine, onPlayerVisible, vm, navigationHistory, scope, fullscreen, uiState, screen, "videos")
            }
        }
        // The picker is hidden in fullscreen. Finishing it clears the profiles flag and marks the
        // startup profile as chosen.
        if (showProfiles && !fullscreen.value) {
            Profiles(s, vm) { profiles.value = false; startupProfileChosen.value = true }
        }
    }

}
