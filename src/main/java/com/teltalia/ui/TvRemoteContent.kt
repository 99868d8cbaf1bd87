/*
 * Builds a scrollable remote-control screen in Compose: a header with favorite and close keys, the
 * current channel title and a notice line, then a volume/channel/playback panel and a numeric
 * keypad. All state lives in caller-owned state holders, so each key writes straight into digits,
 * notice, volume, unmuted or requested, and the caller's recomposition shows the change. Number
 * entry ends in tuneNumber, channel stepping goes through changeChannel and every volume change
 * through changeVolume, while pause and play act directly on the engine's player. Recording
 * controls are shown only for non-child profiles.
 */
package com.teltalia.ui

import android.media.AudioManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teltalia.domain.LiveSelection
import com.teltalia.domain.Media
import com.teltalia.domain.RemoteChannel
import com.teltalia.player.EngineState
import com.teltalia.player.PlayerEngine
import com.teltalia.recording.RecordingState

@Composable
internal fun TvRemoteContent(
    landscape: Boolean,
    state: UiState,
    engine: PlayerEngine,
    onRecordings: () -> Unit,
    onClose: () -> Unit,
    onFavorite: (Media) -> Unit,
    playing: State<EngineState>,
    notice: MutableState<String>,
    digits: MutableState<String>,
    entries: List<RemoteChannel>,
    onTune: (Media) -> Unit,
    maxVolume: Int,
    audio: AudioManager,
    volume: MutableIntState,
    unmuted: MutableIntState,
    queue: List<Media>,
    requested: MutableState<Media?>,
    recording: State<RecordingState>,
) {
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Télécommande", color = Ink.text, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                Text(LiveSelection.label(state.liveSelection, state.groups), color = Ink.teal, fontSize = 12.sp)
            }
            // The favorite label reads the flag from state.states keyed by the playing media id,
            // so with no media the lookup is null and the key offers "Ajouter"; tapping then does
            // nothing because let skips a null media.
            RemoteKey("POUR", if (state.states[playing.value.media?.id]?.favorite == true) "Retirer des favoris" else "Ajouter aux favoris", "remote-favorite") { playing.value.media?.let(onFavorite) }
            RemoteKey("✕", "Fermer la télécommande", "remote-close") { onClose() }
        }
        val current = playing.value.media
        Text(current?.title ?: "Choisissez une chaîne", Modifier.testTag("remote-current-channel"), color = Ink.text, maxLines = 1)
        if (notice.value.isNotBlank()) Text(notice.value, Modifier.testTag("remote-feedback"), color = Ink.gold, fontSize = 12.sp)
        // In landscape both panels take weight 1f inside a Row and so split the width equally; in
        // portrait they get no weight and Controls is placed above Numbers.
        if (landscape) Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
            Numbers(digits, entries, notice, onTune, onClose, Modifier.weight(1f))
            Controls(maxVolume, engine, audio, volume, unmuted, notice, queue, playing, onTune, digits, requested, Modifier.weight(1f))
        } else {
            Controls(maxVolume, engine, audio, volume, unmuted, notice, queue, playing, onTune, digits, requested)
            Numbers(digits, entries, notice, onTune, onClose)
        }
        // Child profiles get no recording action, no recording status text and no link to saved
        // videos.
        if (!state.profile.child) {
            LiveRecordAction(state, engine, Modifier.fillMaxWidth().testTag("remote-record"))
            if (recording.value.message.isNotBlank()) Text(recording.value.message, Modifier.testTag("remote-record-state"), color = Ink.gold, fontSize = 12.sp)
            Action("Mes vidéos", onRecordings, Modifier.fillMaxWidth().testTag("remote-recordings"))
        }
        Text("Saisissez le numéro : ouverture après une courte pause, ou validez avec OK.", color = Ink.muted, fontSize = 11.sp)
    }
}

@Composable
private fun Controls(
    maxVolume: Int,
    engine: PlayerEngine,
    audio: AudioManager,
    volume: MutableIntState,
    unmuted: MutableIntState,
    notice: MutableState<String>,
    queue: List<Media>,
    playing: State<EngineState>,
    onTune: (Media) -> Unit,
    digits: MutableState<String>,
    requested: MutableState<Media?>,
    modifier: Modifier = Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The percentage uses integer arithmetic, multiplying before dividing, so volume 7 of a
        // maximum of 15 gives 700 / 15 = 46 %.
        Text("Volume ${volume.intValue * 100 / maxVolume} %", Modifier.testTag("remote-volume"), color = Ink.teal)
        // Progress is the same ratio as a float, so 7 of 15 fills about 0.47 of the bar.
        LinearProgressIndicator({ volume.intValue.toFloat() / maxVolume }, Modifier.fillMaxWidth(), color = Ink.teal)
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly) {
            RemoteKey("VOL −", "Baisser le volume", "remote-volume-down") { changeVolume(audio, maxVolume, volume, unmuted, notice, -1) }
            RemoteKey("VOL +", "Monter le volume", "remote-volume-up") { changeVolume(audio, maxVolume, volume, unmuted, notice, 1) }
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly) {
            RemoteKey("CH −", "Chaîne précédente", "remote-channel-down") { changeChannel(queue, onTune, digits, requested, playing, notice, -1) }
            RemoteKey("CH +", "Chaîne suivante", "remote-channel-up") { changeChannel(queue, onTune, digits, requested, playing, notice, 1) }
        }
        // The label follows the observed engine state, while the click checks player.isPlaying at
        // the moment of the tap, so the click toggles whatever the player is doing right now.
        Action(if (playing.value.playing) "Pause" else "Lecture", {
            if (engine.player.isPlaying) engine.player.pause() else engine.player.play()
        }, Modifier.fillMaxWidth())
        // Both branches pass a delta rather than a target: muting sends -volume to reach 0, and
        // unmuting from 0 sends unmuted.intValue, so a stored level of 6 becomes a change of +6.
        Action(if (volume.intValue == 0) "Rétablir le son" else "Couper le son", {
            changeVolume(audio, maxVolume, volume, unmuted, notice, if (volume.intValue == 0) unmuted.intValue else -volume.intValue)
        }, Modifier.fillMaxWidth().testTag("remote-mute"))
    }
}

@Composable
private fun Numbers(
    digits: MutableState<String>,
    entries: List<RemoteChannel>,
    notice: MutableState<String>,
    onTune: (Media) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(7.dp)) {
        // A placeholder is shown while no digit has been typed.
        Text(digits.value.ifBlank { "N° de chaîne" }, Modifier.testTag("remote-number"), color = Ink.gold, fontSize = 22.sp)
        // Digits 1 to 9 form a 3×3 grid, and 0 sits in the last row with erase and OK.
        listOf(listOf(1, 2, 3), listOf(4, 5, 6), listOf(7, 8, 9)).forEach { row ->
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly) {
                row.forEach { digit -> RemoteKey(digit.toString(), "Chaîne chiffre $digit", "remote-digit-$digit") {
                    // Input is limited to the length of the highest channel number, at least 3 digits
                    val max = maxOf(entries.maxOfOrNull { it.number }?.toString()?.length ?: 3, 3)
                    // With a highest channel number of 1024 the limit is 4 digits, while no
                    // entries or a highest number of 12 still allow 3. Typing a digit also clears
                    // any notice.
                    if (digits.value.length < max) { digits.value += digit; notice.value = "" }
                } }
            }
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly) {
            // dropLast on an empty string returns an empty string, so erasing with nothing typed
            // is harmless.
            RemoteKey("⌫", "Effacer un chiffre", "remote-clear") { digits.value = digits.value.dropLast(1) }
            RemoteKey("0", "Chaîne chiffre 0", "remote-digit-0") {
                // A leading 0 is ignored, so an entered number never starts with zero; unlike the
                // other digits, 0 leaves the notice in place.
                if (digits.value.isNotBlank()) {
                    val max = maxOf(entries.maxOfOrNull { it.number }?.toString()?.length ?: 3, 3)
                    if (digits.value.length < max) digits.value += "0"
                }
            }
            RemoteKey("OK", "Valider le numéro", "remote-confirm") {
                // OK does nothing while the field is blank; otherwise the typed digits, the
                // channel entries and both callbacks go to tuneNumber, which is also passed notice
                // for its feedback.
                if (digits.value.isNotBlank()) tuneNumber(entries, onTune, onClose, digits, notice)
            }
        }
    }
}
