package com.teltalia.ui

import androidx.compose.runtime.MutableState
import com.teltalia.domain.Media
import com.teltalia.player.PlayerEngine
import kotlinx.coroutines.CoroutineScope

internal class KbeRootCloseTrailer(
    private val engine: PlayerEngine,
    private val onPlayerVisible: (Boolean) -> Unit,
    private val media: Media,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val trailerState: MutableState<Media?>,
) : suspend (CoroutineScope) -> Unit {
    // Waits for the playback progress to be saved, hides the player and shows the trailer of the media.
    override suspend operator fun invoke(receiverScope: CoroutineScope) {
        // stop runs only after the save job finishes; when saveProgress returns null there is
        // nothing to wait for.
        saveProgress(engine, scope, vm)?.join(); engine.stop(); onPlayerVisible(false); trailerState.value = media
    }
}
