/*
 * Menu action labelled with the current speed; a click picks the next speed, stores it, applies it
 * to the player, then saves it for the profile.
 */
package com.teltalia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import com.teltalia.player.PlayerEngine

@Composable
internal fun LazyItemScope.SpeedItem(
    speedState: MutableFloatState,
    engine: PlayerEngine,
    viewModel: AppViewModel,
    state: UiState,
) {
    Action("${speedState.floatValue}×", { onSpeedClick(engine, viewModel, state, speedState) })
}

// Cycles 1× → 1.25× → 1.5× → 2× → 1×, applies it to the player and saves it.
private fun onSpeedClick(
    engine: PlayerEngine,
    viewModel: AppViewModel,
    state: UiState,
    speedState: androidx.compose.runtime.MutableFloatState,
) {
    // Floats are matched exactly, so any speed outside the cycle, such as 0.75, falls to else and
    // resets to 1; from 1.5 a click gives 2, then 1.
    val next =
        when (speedState.floatValue) {
            1f -> 1.25f
            1.25f -> 1.5f
            1.5f -> 2f
            else -> 1f
        }
    speedState.floatValue = next
    engine.player.setPlaybackSpeed(speedState.floatValue)
    viewModel.playerPreferences(
        profile = state.profile.id,
        speed = speedState.floatValue,
    )
}
