/*
 * Draws the TV remote as a rounded, gold-bordered panel and places all of the remote's content
 * inside it. The panel's width cap depends on orientation and its height is limited by the screen.
 * The class only stores its constructor values, and invoke composes them. The panel carries the
 * test tag "tv-remote".
 */
package com.teltalia.ui

import android.content.res.Configuration
import android.media.AudioManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.teltalia.domain.Media
import com.teltalia.domain.RemoteChannel
import com.teltalia.player.EngineState
import com.teltalia.player.PlayerEngine
import com.teltalia.recording.RecordingState

/**
 * Every constructor value except config is passed to TvRemoteContent unchanged and in declaration
 * order. config is used only to size the panel, and landscape is used both for sizing and by the
 * content.
 */
internal class TvRemoteSurface(
    private val landscape: Boolean,
    private val config: Configuration,
    private val uiState: UiState,
    private val engine: PlayerEngine,
    private val onRecordings: () -> Unit,
    private val onClose: () -> Unit,
    private val onFavorite: (Media) -> Unit,
    private val playing: State<EngineState>,
    private val notice: MutableState<String>,
    private val digits: MutableState<String>,
    private val entries: List<RemoteChannel>,
    private val onTune: (Media) -> Unit,
    private val maxVolume: Int,
    private val audio: AudioManager,
    private val volume: MutableIntState,
    private val unmuted: MutableIntState,
    private val queue: List<Media>,
    private val requested: MutableState<Media?>,
    private val recording: State<RecordingState>,
) {
    /**
     * The 12dp padding comes before widthIn and heightIn in the modifier chain, so both caps limit
     * the panel inside that padding. The outer size can therefore be up to 24dp larger in each
     * direction.
     */
    @Composable
    operator fun invoke() {
            // Landscape allows a panel up to 720dp wide, portrait up to 370dp. fillMaxWidth then
            // takes whatever width is available up to that cap. On a 360dp-wide portrait screen,
            // the panel is 336dp wide after the padding.
            val maxWidth = if (landscape) {
                720.dp
            } else {
                370.dp
            }
            // Capped at 90% of the screen height.
            Surface(

                    modifier = Modifier.padding(12.dp).widthIn(max = maxWidth).fillMaxWidth().heightIn(max = (config.screenHeightDp * 0.9f).toFloat().dp).testTag("tv-remote"),
                    color = Ink.background,
                    shape = RoundedCornerShape(24.dp),
                    border = BorderStroke(1.dp, Ink.gold.copy(alpha = 0.5f)),
                    content = {
                            Column(modifier = Modifier.padding(if (landscape) 20.dp else 12.dp),) {
                                // When the content outgrows the height cap, TvRemoteContent's
                                // column scrolls instead of clipping. On an 800dp-tall screen that
                                // cap is 720dp.
                                TvRemoteContent(
                                    landscape, uiState, engine, onRecordings, onClose, onFavorite, playing, notice, digits, entries, onTune,
                                    maxVolume, audio, volume, unmuted, queue, requested, recording,
                                )
                            }
                    },
                )
    }
}
