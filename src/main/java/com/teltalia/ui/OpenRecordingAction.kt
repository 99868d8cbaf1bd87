/*
 * Packages a call to openRecording as a (LocalRecording) -> Unit value, built with the player,
 * view model and UI state it needs.
 */
package com.teltalia.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.teltalia.player.PlayerEngine
import com.teltalia.recording.LocalRecording
import kotlinx.coroutines.CoroutineScope

internal class OpenRecordingAction(
    private val vm: AppViewModel,
    private val engine: PlayerEngine,
    private val onPlayerVisible: (Boolean) -> Unit,
    private val uiState: State<UiState>,
    private val scope: CoroutineScope,
    private val fullscreenState: MutableState<Boolean>,
) : (LocalRecording) -> Unit {
    /**
     * The recording is passed as the final argument; all other arguments come from the
     * constructor.
     */
    override fun invoke(recording: LocalRecording) {
        openRecording(vm, engine, onPlayerVisible, uiState, scope, fullscreenState, recording)
    }
}
