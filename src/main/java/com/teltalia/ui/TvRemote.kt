package com.teltalia.ui

import android.content.Context
import android.media.AudioManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.teltalia.domain.Media
import com.teltalia.domain.RemoteChannels
import com.teltalia.player.PlayerEngine
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.teltalia.domain.RemoteChannel
import com.teltalia.player.EngineState

/**
 * Télécommande TV du lecteur : chaîne +/-, chiffres, volume **système**, mute,
 * plein écran, favori, retour.
 *
 * Elle ne connaît ni le player ni le transport : elle demande une chaîne via
 * [onTune]. Le panneau est rendu à l'intérieur de [LiveHardwareRemote] dans une
 * boîte de dialogue.
 *
 * Forme orientation-adaptative : en mode paysage, la télécommande est ALLONGÉE à
 * droite ; sinon elle reste verticale.
 */
@Composable
fun TvRemote(
    s: UiState,
    engine: PlayerEngine,
    onTune: (Media) -> Unit,
    onClose: () -> Unit,
    /** Ajoute aux favoris ou en retire la chaîne en lecture. */
    onFavorite: (Media) -> Unit,
    /** Ouvre la page Enregistrements ; no-op par défaut. */
    onRecordings: () -> Unit = {},
) {
    val playing = engine.state.collectAsState()
    val recording = engine.recorder.state.collectAsState()
    val queue = s.liveQueue
    // Numbering is recomputed when the queue, the selection or the playing channel changes, and
    // tuneNumber reads the latest entries.
    val entries = remember(queue, s.liveSelection, playing.value.media?.id) {
        RemoteChannels.entries(queue, s.liveSelection, playing.value.media?.id)
    }
    val digits = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val requested = remember { mutableStateOf<Media?>(null) }
    val context = LocalContext.current
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    val maxVolume = remember {
        // Kept at 1 or more so the percentage never divides by zero and coerceIn(0, maxVolume)
        // always gets a valid range.
        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    }
    val volume = remember { mutableIntStateOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) }
    // Starts at 1 or more so unmuting still gives an audible level when the remote was opened at
    // volume 0.
    val lastAudibleVolume = remember { mutableIntStateOf(volume.intValue.coerceAtLeast(1)) }

    // Keeps the UI honest when Android or another app changes the media stream.
    LaunchedEffect(Unit) {
        while (true) {
            volume.intValue = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // The loop is cancelled when the remote leaves composition.
            kotlinx.coroutines.delay(350L)
        }
    }
    // Once the player reaches the requested channel, the request is cleared.
    LaunchedEffect(playing.value.media?.id) {
        // The request stays pending if the player settles on a different channel.
        if (requested.value?.id == playing.value.media?.id) requested.value = null
    }
    // Saisie numérique « style télécommande » : on tune après une courte pause (le
    // même effet rejoue pour les chiffres suivants puisque digits change).
    LaunchedEffect(digits.value) {
        if (digits.value.isNotEmpty()) {
            // A new digit restarts the effect and cancels this delay, so only the wait after the
            // last digit reaches tuneNumber.
            kotlinx.coroutines.delay(850L)
            // A miss clears digits, which relaunches this effect with an empty string, so nothing
            // more runs.
            tuneNumber(entries, onTune, onClose, digits, notice)
        }
    }

    // Orientation → forme : télécommande ALLONGÉE à droite dès que l'espace est
    // horizontal, verticale sinon.
    val cfg = androidx.compose.ui.platform.LocalConfiguration.current
    // A square screen counts as portrait.
    val landscape = cfg.screenWidthDp > cfg.screenHeightDp

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        LiveHardwareRemote(
            s = s,
            engine = engine,
            onTune = onTune,
            onNumberTune = { media ->
                onTune(media)
                onClose()
            },
        ) {
            TvRemoteSurface(
                landscape, cfg, s, engine, onRecordings, onClose, onFavorite, playing, notice, digits, entries, onTune,
                maxVolume, audioManager, volume, lastAudibleVolume, queue, requested, recording,
            )()
        }
    }
}

// Tune the channel whose number matches the typed digits, or report it as unavailable.
internal fun tuneNumber(
    entries: List<RemoteChannel>,
    onTune: (Media) -> Unit,
    onClose: () -> Unit,
    digits: MutableState<String>,
    notice: MutableState<String>,
) {
    // A number too large for Int parses to null and matches no entry.
    val target = entries.firstOrNull { it.number == digits.value.toIntOrNull() }
    if (target == null) {
        notice.value = "Chaîne ${digits.value} indisponible dans cette sélection"
        digits.value = ""
    } else {
        onTune(target.media)
        onClose()
    }
}

internal fun changeVolume(
    audioManager: AudioManager,
    maxVolume: Int,
    volume: MutableIntState,
    lastAudibleVolume: MutableIntState,
    notice: MutableState<String>,
    delta: Int,
) {
    try {
        // Reads the system value instead of the polled volume, because another app may have
        // changed it within the last 350 ms.
        val next = (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + delta).coerceIn(0, maxVolume)
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, next, 0)
        // Re-read after setting because the system can apply a different level than the one
        // requested, and the display follows what was actually set. For example, maxVolume 15
        // and volume 7 show "Volume 46 %".
        volume.intValue = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        if (volume.intValue > 0) lastAudibleVolume.intValue = volume.intValue
        notice.value = "Volume ${volume.intValue * 100 / maxVolume} %"
    } catch (_: SecurityException) {
        notice.value = "Le système ne permet pas de modifier le volume ici."
    }
}

// Steps from the pending request if any, otherwise from the channel actually playing.
internal fun changeChannel(
    queue: List<Media>,
    onTune: (Media) -> Unit,
    digits: MutableState<String>,
    requested: MutableState<Media?>,
    playing: State<EngineState>,
    notice: MutableState<String>,
    delta: Int,
) {
    digits.value = ""
    // Stepping from the pending request lets repeated presses move past a channel that has not
    // started yet. A null step leaves tuning unchanged, but any typed digits have already been
    // discarded.
    val next = RemoteChannels.step(queue, requested.value?.id ?: playing.value.media?.id, delta) ?: return
    requested.value = next
    notice.value = "Chaîne demandée : ${next.title}"
    onTune(next)
}

/**
 * A 50 dp round key. Labels longer than two UTF-16 characters, such as "REC" or "POUR", get the 11
 * sp font, while the emoji labels stay at 20 sp.
 */
@Composable
internal fun RemoteKey(
    label: String,
    description: String,
    tag: String,
    onClick: () -> Unit,
) {
    // Focus switches the border to a thick gold ring, so the focused key stands out.
    var focused by remember { mutableStateOf(false) }
    Box(
        Modifier
            .size(50.dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(CircleShape)
            .background(Ink.raised, CircleShape)
            .border(if (focused) 4.dp else 1.dp, if (focused) Ink.gold else Ink.line, CircleShape)
            .clickable(onClick = onClick)
            .semantics { contentDescription = description; role = Role.Button }
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = Ink.text, fontSize = if (label.length > 2) 11.sp else 20.sp, fontWeight = FontWeight.Bold) }
}
