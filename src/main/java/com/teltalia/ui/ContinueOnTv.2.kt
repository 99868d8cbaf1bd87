/*
 * Shows a dialog that hands current playback to a paired TV and, if the handoff fails after local
 * playback was stopped, offers to resume here. The confirm button snapshots the local player,
 * sends position and tracks through a TransferSender via ContinueOnTv.transferToRemote, then feeds
 * the result back into PlayerEngine. Compose state holds the chosen peer, a busy flag that locks
 * both buttons and dismissal, the status message, and the last outcome, which drives the recovery
 * button.
 */
package com.teltalia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.teltalia.KbeApp
import com.teltalia.domain.Media
import com.teltalia.player.PlayerEngine
import com.teltalia.remote.TransferOutcome
import com.teltalia.remote.TransferSender
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

@Composable
fun ContinueOnTvDialog(
    media: Media,
    vm: AppViewModel,
    engine: PlayerEngine,
    onStop: suspend () -> Unit,
    onResume: (Media) -> Unit,
    onClose: () -> Unit,
) {
    val app = LocalContext.current.applicationContext as KbeApp
    // Peers are read once when the dialog enters composition, so a TV paired while it is open does
    // not appear until it is reopened.
    val peers = remember { app.remoteClient.peers() }
    var peer by remember { mutableStateOf(app.remoteClient.selectedPeer()) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var outcome by remember { mutableStateOf<TransferOutcome?>(null) }
    val scope = rememberCoroutineScope()
    // Remembered so each recomposition reuses one sender that forwards action, value and id
    // straight to the remote client.
    val sender = remember { TransferSender { action, value, id -> app.remoteClient.command(action, value, id) } }
    // The dialog cannot be dismissed while a transfer is running.
    val dismiss = remember(onClose) { { if (!busy) onClose() } }

    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(enabled = !busy && peers.isNotEmpty(), onClick = {
                busy = true
                message = "Arrêt local et vérification de la reprise…"
                scope.launch {
                    // The finally resets busy even if the transfer throws, so the buttons and
                    // dismissal become usable again.
                    try {
                        val result = TransferService.perform(sender, peer, media, engine, vm.clock) { onStop() }
                        outcome = result
                        message = result.message
                    } finally {
                        busy = false
                    }
                }
            }) { Text("Envoyer à la TV") }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onClose) { Text("Fermer") } },
        title = { Text("Continuer sur la TV") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("KBE Stream doit être ouvert sur la TV, sur le même réseau et le même profil.", color = Ink.muted)
                if (peers.isEmpty()) Text("Associez d’abord une TV depuis Télécommande TV dans le menu.", color = Ink.muted)
                peers.forEach { choice ->
                    Action(choice.name, { peer = choice.id }, selected = peer == choice.id, enabled = !busy)
                }
                if (message.isNotBlank()) Text(message, color = Ink.teal)
                // The local recovery button appears only when local playback was stopped but the
                // TV did not confirm, for example stopped=true and success=false.
                outcome?.takeIf { it.stopped && !it.success }?.let {
                    Action("Reprendre ici", {
                        outcome?.let { failed ->
                            scope.launch {
                                // busy is passed as it was when the button was tapped, and the
                                // overload below returns at once if it was already true.
                                TransferService.perform(sender, failed, engine, busy, { busy = it }, { message = it }, onResume, media, onClose)
                            }
                        }
                    }, enabled = !busy)
                }
            }
        },
    )
}

private object TransferService {
    suspend fun perform(
        sender: TransferSender,
        peer: String,
        media: Media,
        engine: PlayerEngine,
        clock: Clock,
        stopLocal: suspend () -> Unit,
    ): TransferOutcome {
        // The snapshot is taken before stopLocal runs, so the position sent is where playback
        // stood just before the handoff.
        val local = engine.snapshot(clock.nowMs())
        val result = ContinueOnTv.transferToRemote(
            sender = sender,
            mediaId = media.id,
            position = local.position,
            duration = local.duration,
            audioLang = local.audioLang,
            subtitleLang = local.subtitle,
            targetRole = ControlTargets.DISPLAY,
            deviceId = peer,
            stopLocal = stopLocal,
        )
        // A stopped result finishes local playback for this media, and any other result is passed
        // to the engine's recovery path.
        return if (result.stopped) engine.stopPlayback(media.id, clock.nowMs())
        else engine.applyRemoteRecovery(media.id, clock.nowMs(), result)
    }

    suspend fun perform(
        sender: TransferSender,
        failed: TransferOutcome,
        engine: PlayerEngine,
        busy: Boolean,
        setBusy: (Boolean) -> Unit,
        setMessage: (String) -> Unit,
        onResume: (Media) -> Unit,
        media: Media,
        onClose: () -> Unit,
    ) {
        // Keeps a second recovery from starting while one is running.
        if (busy) return
        setBusy(true); setMessage("Relecture de la reprise locale…")
        setMessage(ContinueOnTv.recoverLocally(sender, failed) { local ->
            engine.applyRemoteRecovery(media.id, System.currentTimeMillis(), local)
        }.message)
        setBusy(false)
        // The player is reopened and the dialog closed only when the failed outcome carried a
        // checkpoint; without one, only the message changes.
        if (failed.checkpoint != null) { onResume(media); onClose() }
    }
}
