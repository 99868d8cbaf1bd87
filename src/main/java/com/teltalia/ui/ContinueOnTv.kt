/*
 * Shows a dialog that hands the given media off to a paired TV and, if that hand-off fails after
 * local playback has already stopped, lets the user resume locally instead. The confirm button
 * builds a request from the view model and the engine's current position, then passes it to a
 * TransferSender together with the onStop callback. It stores the resulting TransferOutcome and
 * shows its message. A stopped-but-failed outcome adds a "Reprendre ici" action, which runs
 * confirmStopAndResume. That function shares the dialog's busy and message state holders, so the
 * dialog's buttons stay locked while it runs.
 */
package com.teltalia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.teltalia.KbeApp
import com.teltalia.domain.Media
import com.teltalia.player.PlayerEngine
import com.teltalia.remote.TransferOutcome
import com.teltalia.remote.TransferSender
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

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
    // The peer list is read once per dialog instance, so TVs paired while the dialog is open do
    // not appear until it is reopened.
    val peers = remember { app.remoteClient.peers() }
    var peer by remember { mutableStateOf(app.remoteClient.selectedPeer()) }
    // Busy and message keep their MutableState objects so confirmStopAndResume can write to the
    // same state the dialog reads.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    var outcome by remember { mutableStateOf<TransferOutcome?>(null) }
    val scope = rememberCoroutineScope()
    // The sender is remembered once and forwards every command to remoteClient.command.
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
                    try {
                        // The position is read before onStop can run, so the TV resumes where local
                        // playback was; another title resumes from its saved progress.
                        val playing = engine.state.value.media?.id == media.id
                        // When another title is playing, takeIf yields null for both position and
                        // duration.
                        val request = vm.transferRequest(media, engine.positionMs.takeIf { playing }, engine.durationMs.takeIf { playing })
                        val result = sender.transfer(request, peer) { onStop() }
                        outcome = result
                        message = result.message
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        message = e.message ?: "Transfert indisponible."
                    } finally {
                        // Re-enables the dialog on success, failure or cancellation alike.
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
                // With no peers, this hint replaces the choices and the send button stays
                // disabled.
                if (peers.isEmpty()) Text("Associez d’abord une TV depuis Télécommande TV dans le menu.", color = Ink.muted)
                peers.forEach { choice ->
                    Action(choice.name, { peer = choice.id }, selected = peer == choice.id, enabled = !busy)
                }
                if (message.isNotBlank()) Text(message, color = Ink.teal)
                // Only a transfer that stopped local playback but did not succeed leaves the user
                // needing a way back.
                outcome?.takeIf { it.stopped && !it.success }?.let {
                    Action("Reprendre ici", {
                        // Reads outcome at click time, not when the button was composed.
                        outcome?.let { failed ->
                            scope.launch {
                                confirmStopAndResume(sender, failed, engine, onResume, media, onClose, busyState, messageState)
                            }
                        }
                    }, enabled = !busy)
                }
            }
        },
    )
}

/**
 * Resumes locally only after the TV confirms it has cancelled the failed request.
 */
private suspend fun confirmStopAndResume(
    sender: TransferSender,
    failed: TransferOutcome,
    engine: PlayerEngine,
    onResume: (Media) -> Unit,
    media: Media,
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
    message: MutableState<String>
) {
    busy.value = true
    try {
        // The failed outcome's request and peer ids identify which transfer to cancel on the TV.
        val confirmed = sender.cancelAndConfirm(failed.requestId, failed.peerId)
        if (!confirmed) {
            message.value =
                "L’arrêt sur la TV n’est pas confirmé. Arrêtez sa lecture avant de reprendre ici."
            // Returns without resuming, leaving the dialog open with the warning shown.
            return
        }
        // Local playback is stopped and awaited before onResume starts the media again.
        engine.stopAndWait()
        onResume(media)
        onClose()
    } finally {
        // Runs on the early return and on exceptions, which then propagate to the launching scope.
        busy.value = false
    }
}
