/*
 * Copies the UI settings into the player inside one launched coroutine, reading both states when
 * it runs rather than when it is launched.
 */
package com.teltalia.ui

import androidx.compose.runtime.State
import androidx.media3.common.C

import com.teltalia.domain.MediaKind
import com.teltalia.player.EngineState
import com.teltalia.player.PlayerEngine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.applyPlayerSettingsEffect(
    engine: PlayerEngine,
    engineState: State<EngineState>,
    s: State<UiState>,
) {
    launch {
        // Live streams always play at normal speed.
        engine.player.setPlaybackSpeed(
            if (engineState.value.media?.kind == MediaKind.LIVE) 1f else s.value.settings.playbackSpeed
        )
        // Builds on the current parameters so other track settings are kept; a blank subtitle
        // language clears the text preference and disables text tracks, which means subtitles are
        // off.
        engine.player.trackSelectionParameters = engine.player.trackSelectionParameters
            .buildUpon()
            .setPreferredAudioLanguage(s.value.settings.audioLanguage)
            .setPreferredTextLanguage(s.value.settings.subtitleLanguage.ifBlank { null })
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, s.value.settings.subtitleLanguage.isBlank())
            .build()
    }
}
