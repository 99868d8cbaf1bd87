/*
 * Menu action showing the subtitle scale as a whole percentage, e.g. 1.25 shows 125 %; a click
 * saves the next scale for the current profile.
 */
package com.teltalia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SubtitleSizeItem(
    viewModel: AppViewModel,
    state: UiState,
) {
    Action(
        "Taille sous-titres ${(state.settings.subtitleScale * 100).toInt()} %",
        { onSubtitleScaleClick(viewModel, state) },
    )
}

// Cycles the subtitle scale in steps of 0.25, wrapping back to 0.75 after 1.5.
private fun onSubtitleScaleClick(
    viewModel: AppViewModel,
    state: UiState,
) {
    // Using >= also wraps any scale above 1.5; the label follows state.settings, which this click
    // never writes directly.
    val newScale =
        if (state.settings.subtitleScale >= 1.5f)
        0.75f else state.settings.subtitleScale + 0.25f
    viewModel.playerPreferences(
        profile = state.profile.id,
        scale = newScale,
    )
}
