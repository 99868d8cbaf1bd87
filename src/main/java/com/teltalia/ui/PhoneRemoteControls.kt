package com.teltalia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * The phone's remote for the selected TV: D-pad, playback, volume and channels, channel number
 * entry, guide and videos, record and download. Every button sends one receiver action through
 * send; the state shown is the TV's last status reply.
 */
@Composable
internal fun PhoneRemoteControls(
    name: String,
    state: PhoneRemoteState,
    message: String,
    send: (String, String?) -> Unit,
    onDevices: () -> Unit,
    onClose: (() -> Unit)?,
) {
    val command = rememberUpdatedState(send)
    val digits = remember { mutableStateOf("") }
    // A typed number is sent after a short pause, as if OK had been pressed.
    LaunchedEffect(digits.value) {
        if (digits.value.isNotBlank()) {
            delay(1_500)
            phoneRemoteControlsNumber(digits, command, "OK")
        }
    }
    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        val wide = maxWidth >= 600.dp
        LazyColumn(
            Modifier.widthIn(max = 720.dp).fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(name, color = Ink.text, fontSize = 20.sp)
                        Text(
                            if (!state.connected) "TV non connectée" else state.title.ifBlank { "Rien en lecture" },
                            color = Ink.muted, fontSize = 13.sp,
                        )
                    }
                    RemoteButton("devices", "Vos télévisions", onDevices)
                    if (onClose != null) RemoteButton("close", "Fermer", onClose)
                }
            }
            if (message.isNotBlank()) item { Text(message, color = Ink.muted, fontSize = 12.sp) }
            item {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    RemoteButton("up", "Haut") { send("up", null) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        RemoteButton("left", "Gauche") { send("left", null) }
                        RemoteButton("ok", "OK") { send("ok", null) }
                        RemoteButton("right", "Droite") { send("right", null) }
                    }
                    RemoteButton("down", "Bas") { send("down", null) }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    RemoteButton("back", "Retour") { send("back", null) }
                    RemoteButton("home", "Accueil") { send("home", null) }
                    RemoteButton("menu", "Menu") { send("menu", null) }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    RemoteButton("seekBack", "Reculer") { send("seekBack", null) }
                    RemoteButton(if (state.playing) "pause" else "play", if (state.playing) "Pause" else "Lecture") { send("playPause", null) }
                    RemoteButton("seekForward", "Avancer") { send("seekForward", null) }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    RemoteButton("volumeDown", "Baisser le volume") { send("volumeDown", null) }
                    RemoteButton("volumeUp", "Monter le volume") { send("volumeUp", null) }
                    RemoteButton("channelPrevious", "Chaîne précédente") { send("channelPrevious", null) }
                    RemoteButton("channelNext", "Chaîne suivante") { send("channelNext", null) }
                }
            }
            item { with(PhoneRemoteControlRow(command)) { Content() } }
            if (wide) {
                item { with(PhoneRemoteControlsItem(digits, command)) { invoke() } }
            } else {
                item { RemoteDigitsHeader(digits) }
                items(4) { row -> RemoteKeypadRow(digits, command, row) }
            }
            item { with(PhoneRemoteNavigationRow(command)) { Content() } }
            item {
                RemoteActionRow(
                    icon = if (state.recording) "stop" else "record",
                    title = if (state.recording) "Arrêter l’enregistrement" else "Enregistrer sur la TV",
                    subtitle = if (state.savingRecording) "Sauvegarde en cours…" else "La vidéo sera dans Mes vidéos sur la TV",
                    enabled = state.canRecord || state.recording,
                    onClick = { send("record", null) },
                )
            }
            item { with(PhoneRemoteDownloadItem(state, command)) { Content() } }
            if (state.canCancelDownload) item { with(PhoneRemoteCancelItem(command)) { Content() } }
            if (state.canFullscreen) item { RemoteAction("Plein écran", { send("fullscreen", null) }, Modifier.fillMaxWidth()) }
        }
    }
}

/** A wide row: icon, title and subtitle; dimmed and inert when disabled. */
@Composable
internal fun RemoteActionRow(icon: String, title: String, subtitle: String, enabled: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Ink.raised, RoundedCornerShape(16.dp)).padding(12.dp).alpha(if (enabled) 1f else 0.45f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        IconButton(onClick, enabled = enabled) { Icon(remoteIcon(icon), title, tint = Ink.gold) }
        Column(Modifier.weight(1f)) {
            Text(title, color = Ink.text, fontSize = 15.sp)
            Text(subtitle, color = Ink.muted, fontSize = 12.sp)
        }
    }
}

/** A round icon button. */
@Composable
internal fun RemoteButton(icon: String, desc: String, onClick: () -> Unit) {
    IconButton(onClick, Modifier.size(56.dp).background(Ink.raised, CircleShape)) {
        Icon(remoteIcon(icon), desc, tint = Ink.text)
    }
}

/** A labelled button. */
@Composable
internal fun RemoteAction(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Action(label, onClick, modifier)
}

/** One keypad key of the given size; the key's label goes to onClick. */
@Composable
internal fun RemoteNumber(key: String, size: Dp, onClick: (String) -> Unit) {
    IconButton({ onClick(key) }, Modifier.size(size).background(Ink.raised, CircleShape)) {
        Text(key, color = Ink.text, fontSize = 22.sp)
    }
}

/** Keypad handler bound to the digits and the command. */
internal fun remoteKeyHandler(digits: MutableState<String>, command: State<(String, String) -> Unit>): (String) -> Unit =
    { value -> phoneRemoteControlsNumber(digits, command, value) }

/**
 * "⌫" removes the last digit, "OK" sends the typed number (if any) as the "number" action and
 * clears it; any other key adds its digit, up to four.
 */
internal fun phoneRemoteControlsNumber(digits: MutableState<String>, command: State<(String, String) -> Unit>, value: String) {
    when (value) {
        "⌫" -> digits.value = digits.value.dropLast(1)
        "OK" -> if (digits.value.isNotBlank()) {
            val number = digits.value
            digits.value = ""
            command.value("number", number)
        }
        else -> digits.value = (digits.value + value).take(4)
    }
}

internal fun remoteIcon(name: String): ImageVector = when (name) {
    "up" -> Icons.Filled.KeyboardArrowUp
    "down" -> Icons.Filled.KeyboardArrowDown
    "left" -> Icons.AutoMirrored.Filled.KeyboardArrowLeft
    "right" -> Icons.AutoMirrored.Filled.KeyboardArrowRight
    "ok" -> Icons.Filled.Check
    "back" -> Icons.AutoMirrored.Filled.ArrowBack
    "home" -> Icons.Filled.Home
    "menu" -> Icons.Filled.Menu
    "play" -> Icons.Filled.PlayArrow
    "pause" -> Icons.Filled.Pause
    "seekBack" -> Icons.Filled.FastRewind
    "seekForward" -> Icons.Filled.FastForward
    "volumeUp" -> Icons.AutoMirrored.Filled.VolumeUp
    "volumeDown" -> Icons.AutoMirrored.Filled.VolumeDown
    "mute" -> Icons.AutoMirrored.Filled.VolumeOff
    "channelPrevious" -> Icons.Filled.SkipPrevious
    "channelNext" -> Icons.Filled.SkipNext
    "stop" -> Icons.Filled.Stop
    "record" -> Icons.Filled.FiberManualRecord
    "download" -> Icons.Filled.Download
    "devices" -> Icons.Filled.Tv
    else -> Icons.Filled.Close
}
