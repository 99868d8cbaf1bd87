/*
 * Tells the callback the player is visible only while it is both fullscreen and playing.
 */
package com.teltalia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.teltalia.player.EngineState

@Composable
private fun PlayerVisibilityEffect(
    onPlayerVisible: (Boolean) -> Unit,
    fullscreen: MutableState<Boolean>,
    engineState: State<EngineState>,
) {
    // The keys restart the effect on each change, so the callback also receives false when either
    // flag drops.
    LaunchedEffect(fullscreen.value, engineState.value.playing) {
        onPlayerVisible(fullscreen.value && engineState.value.playing)
    }
}
