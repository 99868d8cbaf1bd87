/*
 * Stops playback in a coroutine, using closePlayer for a fullscreen player and only engine.stop()
 * otherwise, then clears both the detail and trailer selections whichever path ran.
 */
package com.teltalia.ui

import androidx.compose.runtime.MutableState

import com.teltalia.domain.Media
import com.teltalia.player.PlayerEngine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun CoroutineScope.stopPlayerEffect(
    engine: PlayerEngine,
    fullscreen: MutableState<Boolean>,
    onPlayerVisible: (Boolean) -> Unit,
    scope: CoroutineScope,
    vm: AppViewModel,
    detail: MutableState<Media?>,
    trailer: MutableState<Media?>,
) {
    launch {
        if (fullscreen.value) closePlayer(engine, onPlayerVisible, scope, vm, fullscreen) else engine.stop()
        detail.value = null
        trailer.value = null
    }
}
