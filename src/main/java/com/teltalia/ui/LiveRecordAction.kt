/*
 * Shows a record/stop button for whatever the player engine is playing, hidden for child profiles
 * and unrecordable media. It collects the recorder and engine state flows, so the label, selection
 * and enablement follow the recording as it runs.
 */
package com.teltalia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.teltalia.KbeApp
import com.teltalia.domain.MediaKind
import com.teltalia.domain.isAdult
import com.teltalia.player.PlayerEngine
import com.teltalia.recording.recordingMetadata

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Record/stop control for the media the engine is currently playing. */
@Composable
fun LiveRecordAction(
    s: UiState,
    engine: PlayerEngine,
    modifier: Modifier = Modifier,
    channelId: String? = null,
) {
    val record by engine.recorder.state.collectAsState()
    val playing by engine.state.collectAsState()
    // No button is shown until the engine has media.
    val media = playing.media ?: return
    val channelMatches = channelId == null || channelId == media.id
    val recordable = media.kind in setOf(MediaKind.LIVE, MediaKind.MOVIE, MediaKind.EPISODE) &&
        media.sourceId != "kbe-local-recording" && channelMatches
    // An active or saving recording keeps the button visible even after playback stops, while
    // starting a new one needs playback and an available recorder.
    val available = recordable && (record.active || record.saving || (playing.playing && record.available))
    if (s.profile.child || !available) return
    val context = LocalContext.current
    val app = context.applicationContext as KbeApp
    val placeholder = recordingMetadata(media)
    // Keyed on media.id, so new media first resets to its own placeholder and then swaps in
    // metadata built with the parent loaded from the database.
    val metadata by produceState(initialValue = placeholder, media.id) {
        value = placeholder
        value = withContext(Dispatchers.IO) {
            val parent = media.parentId?.takeIf(String::isNotBlank)?.let(app.database::media)
            recordingMetadata(media, parent)
        }
    }
    Action(
        if (record.active) "■ Arrêter · ${recordingSize(record.bytes)}"
        else if (record.saving) "Préparation…" else "● Enregistrer",
        {
            // Stops an active recording, otherwise starts one, using "guest" without an owner and
            // marking adult content by flag or by title and category.
            if (record.active) engine.recorder.stop()
            else engine.recorder.start(
                media.title,
                app.accounts.owner ?: "guest",
                s.profile.id,
                media.adult || isAdult(media.title, media.category),
                metadata,
            )
        },
        modifier,
        selected = record.active,
        enabled = !record.saving,
    )
}
