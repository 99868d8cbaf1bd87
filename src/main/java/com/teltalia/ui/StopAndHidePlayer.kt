package com.teltalia.ui

import androidx.compose.runtime.MutableState
import com.teltalia.player.PlayerEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

/**
 * Closes the player: cancels the running playback launch, saves the progress, waits for the engine to
 * stop, leaves full screen and reports the player as hidden.
 */
suspend fun stopAndHidePlayer(
    engine: PlayerEngine,
    onPlayerVisible: (Boolean) -> Unit,
    playJob: MutableState<Job?>,
    scope: CoroutineScope,
    vm: AppViewModel,
    fullscreen: MutableState<Boolean>,
) {
    // (a) Cancel the playback launch and wait until it has finished.
    playJob.value?.apply { cancelAndJoin() }
    // (b) Persist the resume point before the stop, waiting for the save to complete.
    saveProgress(engine, scope, vm)?.join()
    // (c) Wait for the engine to actually stop.
    engine.stopAndWait()
    // (d) Leave full screen.
    fullscreen.value = false
    // (e) Hide the player.
    onPlayerVisible(false)
}
