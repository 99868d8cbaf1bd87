/*
 * Renders one track-picker row for a media3 track group, as a composable function object called
 * with an item index. It builds a label, skips unsupported tracks, and on click forces that track
 * through a selection override, saves the chosen audio or subtitle language for the profile, then
 * nulls the shared track state.
 */
package com.teltalia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import com.teltalia.player.PlayerEngine

private class TrackOptionItem(
    private val group: Tracks.Group,
    private val type: Int,
    private val engine: PlayerEngine,
    private val vm: AppViewModel,
    private val state: UiState,
    private val trackDelegate: MutableState<Int?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // For video, height 720 and bitrate 2500000 give "720p · 2500 kb/s".
        val f = group.getTrackFormat(index)
        // Video tracks show resolution (or codecs) and bitrate; other tracks show label, language and codecs.
        val label = if (type == C.TRACK_TYPE_VIDEO) listOf(
            f.height.takeIf { it > 0 }?.let { "${f.height}p" } ?: f.codecs.orEmpty(),
            f.bitrate.takeIf { it > 0 }?.let { "${it / 1000} kb/s" }.orEmpty(),
        ).filter { it.isNotBlank() }.joinToString(" · ") else listOf(f.label, f.language, f.codecs).filterNotNull().filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "Piste ${index + 1}" }
        // Unsupported tracks emit no row, though their label is still computed.
        if (!group.isTrackSupported(index)) return
        val click = remember(engine, type, group, index, vm, state, f) {
            {
                // Re-enabling the type first matters: an override on a disabled type, such as
                // subtitles turned off, would not take effect.
                engine.player.trackSelectionParameters = engine.player.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(type, false)
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index))
                    .build()
                // A track without a language is stored as "und".
                if (type == C.TRACK_TYPE_AUDIO) vm.playerPreferences(state.profile.id, audio = f.language ?: "und")
                if (type == C.TRACK_TYPE_TEXT) vm.playerPreferences(state.profile.id, subs = f.language ?: "und")
                trackDelegate.value = null
            }
        }
        com.teltalia.ui.Action(label, click, selected = group.isTrackSelected(index))
    }
}
