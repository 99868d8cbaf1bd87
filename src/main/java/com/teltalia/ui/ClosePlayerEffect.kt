/*
 * Launches closePlayer in the receiver scope and passes the engine, visibility callback, separate
 * scope argument, view model and fullscreen flag through unchanged.
 */
package com.teltalia.ui

import androidx.compose.runtime.MutableState

import com.teltalia.player.PlayerEngine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun CoroutineScope.closePlayerEffect(
    engine: PlayerEngine,
    onPlayerVisible: (Boolean) -> Unit,
    scope: CoroutineScope,
    vm: AppViewModel,
    fullscreen: MutableState<Boolean>,
) {
    launch { closePlayer(engine, onPlayerVisible, scope, vm, fullscreen) }
}
