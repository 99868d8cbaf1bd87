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
import com.teltalia.recording.RecordingState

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
    /** Ouvre la page Enregistrements ; no-op par défaut. */
    onRecordings: () -> Unit = {},
) {
    val playerState by engine.state.collectAsState()
    val recorderState by engine.recorder.state.collectAsState()
    val queue = s.liveQueue
    // Numbering is recomputed when the queue, the selection or the playing channel changes, and
    // tuneNumber reads the latest entries.
    val entries = remember(queue, s.liveSelection, playerState.media?.id) {
        RemoteChannels.entries(queue, s.liveSelection, playerState.media?.id)
    }
    var digits by remember { mutableStateOf("") }
    var volumeNotice by remember { mutableStateOf("") }
    var requested by remember { mutableStateOf<Media?>(null) }
    val context = LocalContext.current
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    val maxVolume = remember {
        // Kept at 1 or more so the percentage never divides by zero and coerceIn(0, maxVolume)
        // always gets a valid range.
        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    }
    var volume by remember { mutableIntStateOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) }
    // Starts at 1 or more so unmuting still gives an audible level when the remote was opened at
    // volume 0.
    var lastAudibleVolume by remember { mutableIntStateOf(volume.coerceAtLeast(1)) }

    // Tune the channel whose number matches the typed digits, or report it as unavailable.
    fun tuneNumber() {
        // A number too large for Int parses to null and matches no entry.
        val target = entries.firstOrNull { it.number == digits.toIntOrNull() }
        if (target == null) {
            volumeNotice = "Chaîne $digits indisponible dans cette sélection"
            digits = ""
        } else {
            onTune(target.media)
            onClose()
        }
    }

    fun changeVolume(delta: Int) {
        try {
            // Reads the system value instead of the polled volume, because another app may have
            // changed it within the last 350 ms.
            val next = (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + delta).coerceIn(0, maxVolume)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, next, 0)
            // Re-read after setting because the system can apply a different level than the one
            // requested, and the display follows what was actually set. For example, maxVolume 15
            // and volume 7 show "Volume 46 %".
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            if (volume > 0) lastAudibleVolume = volume
            volumeNotice = "Volume ${volume * 100 / maxVolume} %"
        } catch (_: SecurityException) {
            volumeNotice = "Le système ne permet pas de modifier le volume ici."
        }
    }

    // Steps from the pending request if any, otherwise from the channel actually playing.
    fun changeChannel(delta: Int) {
        digits = ""
        // Stepping from the pending request lets repeated presses move past a channel that has not
        // started yet. A null step leaves tuning unchanged, but any typed digits have already been
        // discarded.
        val next = RemoteChannels.step(queue, requested?.id ?: playerState.media?.id, delta) ?: return
        requested = next
        volumeNotice = "Chaîne demandée : ${next.title}"
        onTune(next)
    }

    // Keeps the UI honest when Android or another app changes the media stream.
    LaunchedEffect(Unit) {
        while (true) {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // The loop is cancelled when the remote leaves composition.
            kotlinx.coroutines.delay(350L)
        }
    }
    // Once the player reaches the requested channel, the request is cleared.
    LaunchedEffect(playerState.media?.id) {
        // The request stays pending if the player settles on a different channel.
        if (requested?.id == playerState.media?.id) requested = null
    }
    // Saisie numérique « style télécommande » : on tune après une courte pause (le
    // même effet rejoue pour les chiffres suivants puisque digits change).
    LaunchedEffect(digits) {
        if (digits.isNotEmpty()) {
            // A new digit restarts the effect and cancels this delay, so only the wait after the
            // last digit reaches tuneNumber.
            kotlinx.coroutines.delay(850L)
            // A miss clears digits, which relaunches this effect with an empty string, so nothing
            // more runs.
            tuneNumber()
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
            onPlay = { media ->
                onTune(media)
                onClose()
            },
            panel = {
            val panel = Modifier
                .then(
                    if (landscape) Modifier.fillMaxHeight().width(360.dp).padding(horizontal = 20.dp, vertical = 24.dp)
                    else Modifier.widthIn(max = 360.dp).padding(16.dp),
                )
                .semantics { contentDescription = "Télécommande TV" }
                .testTag("tv_remote")
            Column(
                modifier = panel.background(Ink.panel, RoundedCornerShape(26.dp)).border(1.dp, Ink.line, RoundedCornerShape(26.dp)).padding(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Télécommande", color = Ink.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(playerState.media?.title ?: "Sélectionnez une chaîne", color = Ink.text2, fontSize = 11.sp, maxLines = 1)
                if (volumeNotice.isNotBlank()) Text(volumeNotice, color = Ink.gold, fontSize = 10.sp, maxLines = 1)
                Box(Modifier.fillMaxWidth().height(58.dp).background(Ink.raised, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
                    Text(digits.ifBlank { "Chiffres ou T" }, color = if (digits.isBlank()) Ink.text3 else Ink.gold, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                }
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    RemoteKey("▲", "Chaîne suivante", "tv_remote_up") { changeChannel(1) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    RemoteKey("🔉", "Volume moins", "tv_remote_vol_down") { changeVolume(-1) }
                    // Tunes at once, without waiting for the digit pause.
                    Box(Modifier.size(112.dp).clip(CircleShape).background(Ink.gold, CircleShape).semantics { contentDescription = "OK" }.testTag("tv_remote_ok").clickable { tuneNumber() }, contentAlignment = Alignment.Center) {
                        Text("OK", color = Ink.bg, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                    RemoteKey("🔊", "Volume plus", "tv_remote_vol_up") { changeVolume(1) }
                }
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    RemoteKey("▼", "Chaîne précédente", "tv_remote_down") { changeChannel(-1) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Coupe le son, ou revient au dernier volume audible.
                    RemoteKey("🔇", "Couper ou rétablir le volume", "tv_remote_mute") { changeVolume(if (volume > 0) -volume else lastAudibleVolume) }
                    // Does nothing when no media is playing.
                    RemoteKey("POUR", if (s.isFav(playerState.media)) "Retirer des favoris" else "Ajouter aux favoris", "tv_remote_fav") { playerState.media?.let { s.toggleFav(it) } }
                    // Accès direct aux enregistrements.
                    RemoteKey("🎬", "Mes enregistrements", "tv_remote_rec") { onRecordings() }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (engine.canRecordCurrent()) {
                        // A recording of another channel does not count here, so the key offers
                        // REC for the channel that is playing.
                        val recording = recorderState.current?.media?.id == playerState.media?.id
                        val programmed = recording && recorderState.current?.fixedEndMillis != null
                        RemoteKey(
                            if (recording) "■" else "REC",
                            when {
                                programmed -> "Arrêter l’enregistrement programmé"
                                recording -> "Arrêter l’enregistrement"
                                else -> "Enregistrer cette chaîne"
                            },
                            "tv_remote_record",
                        ) {
                            if (recording) engine.stopRecording()
                            else if (s.recording == RecordingState.UNSUPPORTED || s.recording == RecordingState.ERROR) {
                                s.enableRecording()
                            } else {
                                // An exception from startRecording is caught, so a failed start
                                // leaves the panel open.
                                runCatching { engine.startRecording() }
                            }
                        }
                    }
                    RemoteKey("⛶", "Alterner le plein écran", "tv_remote_full") { engine.toggleFullscreen() }
                    RemoteKey("←", "Fermer la télécommande", "tv_remote_back") { onClose() }
                }
            }
            },
        )
    }
}

/**
 * A 50 dp round key. Labels longer than two UTF-16 characters, such as "REC" or "POUR", get the 11
 * sp font, while the emoji labels stay at 20 sp.
 */
@Composable
private fun RemoteKey(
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
