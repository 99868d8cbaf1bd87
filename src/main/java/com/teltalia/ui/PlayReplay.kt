/*
 * A suspend function value to launch in a coroutine that fetches a replay with vm.replay and
 * passes it to play. It ignores its receiverScope argument and gives play the scope captured at
 * construction.
 */
package com.teltalia.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.teltalia.data.Repository
import com.teltalia.domain.Media
import com.teltalia.domain.Programme
import com.teltalia.player.PlayerEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class PlayReplay(
    private val vm: AppViewModel,
    private val media: Media,
    private val programme: Programme,
    private val scope: CoroutineScope,
    private val playJobState: MutableState<Job?>,
    private val engine: PlayerEngine,
    private val onPlayerVisible: (Boolean) -> Unit,
    private val uiState: State<UiState>,
    private val fullscreenState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    // Resolves the replay stream for the programme and plays it; failures are shown as a message.
    override suspend operator fun invoke(receiverScope: CoroutineScope) {
        try {
            // vm.replay runs first as an argument, so if it throws, play is never called.
            play(scope, playJobState, vm, engine, onPlayerVisible, uiState, fullscreenState, vm.replay(media, programme))
        } catch (e: Exception) {
            // The exception is not rethrown, so the coroutine running this completes normally.
            vm.message(Repository.safeError(e))
        }
    }
}
