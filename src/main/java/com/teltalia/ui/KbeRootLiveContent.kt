/*
 * Holds everything the Live screen needs, so the composable invoke can draw it with no arguments.
 * Invoke reads the UI state and the fullscreen flag, then hands Live their values together with
 * callbacks built from the captured fields.
 */
package com.teltalia.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teltalia.player.PlayerEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The properties are public because invoke is a top-level extension and cannot reach private
 * members.
 */
internal class KbeRootLiveContent(
    val vm: AppViewModel,
    val engine: PlayerEngine,
    val scope: CoroutineScope,
    val uiState: State<UiState>,
    val onPlayerVisible: (Boolean) -> Unit,
    val context: Context,
    val screenState: MutableState<String>,
    val fullscreenState: MutableState<Boolean>,
    val playJobState: MutableState<Job?>,
    val navigationHistory: SnapshotStateList<String>,
    val showRemoteState: MutableState<Boolean>,
)

@Composable
internal operator fun KbeRootLiveContent.invoke() {
    /**
     * Reading the state values during composition makes this composable recompose whenever either
     * one changes.
     */
    val state = uiState.value
    val fullscreen = fullscreenState.value
    /**
     * The callbacks play the chosen item, open the guide or replay screen and show the remote.
     */
    Live(
        state, vm, engine, fullscreen,
        { m, start -> play(scope, playJobState, vm, engine, onPlayerVisible, uiState, fullscreenState, m, start) },
        { navigate(context, engine, onPlayerVisible, vm, navigationHistory, scope, fullscreenState, uiState, screenState, "guide") },
        { navigate(context, engine, onPlayerVisible, vm, navigationHistory, scope, fullscreenState, uiState, screenState, "replay") },
        { showRemoteState.value = true })
}
