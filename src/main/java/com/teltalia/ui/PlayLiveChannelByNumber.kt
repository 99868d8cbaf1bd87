package com.teltalia.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teltalia.domain.RemoteChannels
import com.teltalia.player.PlayerEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Jumps straight to the live channel with the given [number].
 *
 * Closes the player and navigates to the live screen first if another screen is shown, then looks the
 * channel up in the live queue (or, when that is empty, in all live channels) and plays it. Shows a
 * message when the channel does not turn up.
 */
suspend fun Context.playLiveChannelByNumber(
    vm: AppViewModel,
    screen: MutableState<String>,
    engine: PlayerEngine,
    onPlayerVisible: (Boolean) -> Unit,
    scope: CoroutineScope,
    fullscreen: MutableState<Boolean>,
    navigationHistory: SnapshotStateList<String>,
    s: State<UiState>,
    number: Int,
    playJob: MutableState<Job?>,
) {
    if (screen.value != "live") {
        closePlayer(engine, onPlayerVisible, scope, vm, fullscreen)
        navigate(this, engine, onPlayerVisible, vm, navigationHistory, scope, fullscreen, s, screen, "live")
    }
    // Wait (bounded: 40 tries, 50 ms apart) for the channel to appear in the state.
    repeat(40) {
        // State is re-read on every try so updates after navigation are seen.
        val uiState = vm.state.value
        // An empty queue falls back to all live channels; otherwise only queued channels count.
        val channels = RemoteChannels.entries(
            uiState.liveQueue.ifEmpty { uiState.liveChannels },
            uiState.liveSelection,
            engine.state.value.media?.id,
        )
        // First match wins if several entries share the number.
        val media = channels.firstOrNull { it.number == number }?.media
        if (media != null) {
            play(scope, playJob, vm, engine, onPlayerVisible, s, fullscreen, media)
            // Returning skips the not-available message below.
            return
        }
        // At most 40 × 50 ms = 2 s of waiting before giving up.
        delay(50)
    }
    vm.message("Cette chaîne n’est pas disponible dans la sélection.")
}
