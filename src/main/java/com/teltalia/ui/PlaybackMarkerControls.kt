package com.teltalia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import com.teltalia.domain.Media
import com.teltalia.player.PlayerEngine
import kotlinx.coroutines.delay

/**
 * The intro skip of the player's controls row: shown while the position lies inside the intro
 * markers (introStartMs to introEndMs) of the media; nothing when no intro is known.
 */
@Composable
internal fun LazyItemScope.PlaybackMarkerControls(engine: PlayerEngine, markers: Media?) {
    // The position is polled every 500 ms, so the button appears and leaves with the intro.
    val position by produceState(engine.positionMs, engine) {
        while (true) {
            delay(500)
            value = engine.positionMs
        }
    }
    val intro = markers?.takeIf { it.introEndMs > position && position >= it.introStartMs } ?: return
    SkipIntroItem(engine, remember(intro) { mutableStateOf(intro) })
}
