package com.teltalia.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.player.EngineState
import com.teltalia.player.PlayerEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class PlayerScreen(
    private val thisBox: BoxScope,
    private val s: State<UiState>,
    private val engine: PlayerEngine,
    private val engineState: State<EngineState>,
    private val vm: AppViewModel,
    private val scope: CoroutineScope,
    private val inPip: Boolean,
    private val playerRemoteActivity: MutableIntState,
    private val showRemote: MutableState<Boolean>,
    private val episodeControls: EpisodeControls,
    private val showEndSuggestions: Boolean,
    private val fullscreen: MutableState<Boolean>,
    private val playJob: MutableState<Job?>,
    private val transferMedia: MutableState<Media?>,
    private val onPlayerVisible: (Boolean) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Keyed so the lambda keeps its identity across recompositions. playJob and fullscreen are
        // MutableState holders, so their values are read when play runs.
        val onSelect = remember(scope, vm, engine, s, onPlayerVisible) {
            { media: Media ->
                play(scope, playJob, vm, engine, onPlayerVisible, s, fullscreen, media)
            }
        }
        // Hardware-remote handling applies only to live media and never in picture-in-picture.
        val isLive = engineState.value.media?.kind == MediaKind.LIVE && !inPip
        // Remembered without keys, so it keeps the first playerRemoteActivity it saw. Each call
        // bumps the counter, and FullPlayerUi gets the new count as remoteActivity.
        val remoteActivity = remember { { playerRemoteActivity.intValue += 1 } }
        LiveHardwareRemote(
            s.value, engine, onSelect,
            enabled = isLive,
            onActivity = remoteActivity,
        ) {
            PlayerOverlayTheme {
                FullPlayerUi(
                    vm, s.value, engine,
                    onClose = { closePlayer(engine, onPlayerVisible, scope, vm, fullscreen) },
                    onZap = { step: Int -> zap(engine, s, scope, playJob, vm, onPlayerVisible, fullscreen, step) },
                    inPip = inPip,
                    onRemote = { showRemote.value = true },
                    showEndedReplay = !showEndSuggestions && engineState.value.media?.kind != MediaKind.EPISODE,
                    remoteOpen = showRemote.value,
                    remoteActivity = playerRemoteActivity.intValue,
                    onTransfer = { transferMedia.value = it },
                )
                // The next-episode panel is hidden in picture-in-picture and while end suggestions
                // are shown.
                if (!inPip && !showEndSuggestions) {
                    EpisodeNextPanel(
                        scope = thisBox,
                        controls = episodeControls,
                        autoplay = s.value.settings.autoplay,
                        onAutoplayChange = remember(vm, s) { { vm.settings(s.value.settings.copy(autoplay = true)) } },
                        onWatchAgain = remember(episodeControls, engine) {
                            {
                                // Controls are reset before seeking so the panel starts over;
                                // seeking to 0 and then play restarts from the beginning even
                                // after playback has ended.
                                episodeControls.reset()
                                engine.player.seekTo(0)
                                engine.player.play()
                            }
                        },
                    )
                }
            }
        }
    }
}
