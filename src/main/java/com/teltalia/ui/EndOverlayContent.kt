package com.teltalia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.teltalia.domain.Media
import com.teltalia.domain.Suggestion
import com.teltalia.player.EngineState
import com.teltalia.player.PlayerEngine

import kotlinx.coroutines.CoroutineScope

@Composable
fun EndOverlayContent(
    endRows: List<Suggestion>,
    endLoading: Boolean,
    endError: String?,
    engine: PlayerEngine,
    scope: CoroutineScope,
    vm: AppViewModel,
    onPlayerVisible: (Boolean) -> Unit,
    uiState: UiState,
    engineState: EngineState,
    fullscreen: MutableState<Boolean>,
    detail: MutableState<Media?>
) {
    // Remembered so EndSuggestions gets the same callbacks across recompositions until engine,
    // scope, vm or onPlayerVisible change.
    val onSelect: (Media) -> Unit = remember(engine, scope, vm, onPlayerVisible) {
        { m: Media ->
            closePlayer(engine, onPlayerVisible, scope, vm, fullscreen)
            detail.value = m
        }
    }
    val onReplay: () -> Unit = remember(engine) {
        {
            // Replay always restarts from the beginning, then resumes playback.
            engine.player.seekTo(0L);
            engine.player.play()
        }
    }
    val onClose: () -> Unit = remember(engine, scope, vm, onPlayerVisible) {
        { closePlayer(engine, onPlayerVisible, scope, vm, fullscreen) }
    }
    PlayerOverlayTheme {
        EndSuggestions(
            endRows,
            uiState,
            engineState.media?.title ?: "",
            endLoading,
            endError,
            onSelect,
            onReplay,
            onClose
        )
    }
}
