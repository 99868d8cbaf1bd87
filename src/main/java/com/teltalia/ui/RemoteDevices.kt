/*
 * Renders the remote-control screen in one of four forms, chosen from the profile and the device:
 * a notice for child profiles, a receiver panel on a television, a controller once phone peers are
 * paired, or a pairing form otherwise. While the screen is resumed, one coroutine polls the
 * selected peer's state and another drains a bounded channel of button presses, sending each press
 * as a command to the selected peer. Both coroutines write the shared remote and message states
 * that the controller and the status text read. Pairing, peer selection and forgetting go through
 * app.remoteClient and then refresh peers and selected, while the TV panel drives
 * app.remoteReceiver and shows its collected state.
 */
package com.teltalia.ui

import android.content.Intent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.work.WorkManager
import com.teltalia.KbeApp
import com.teltalia.MainActivity
import com.teltalia.RemoteQrScannerActivity
import com.teltalia.remote.RemoteDiscovery
import com.teltalia.remote.RemoteCommand
import com.teltalia.remote.RemotePeer
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable fun RemoteDevices(s: UiState, onClose: (() -> Unit)? = null) {
    // The cast requires the application class to be KbeApp; any other application class throws
    // ClassCastException here.
    val context = LocalContext.current; val app = context.applicationContext as KbeApp
    // Captured once at first composition, so that after a QR login the dialog can compare file ids
    // and tell whether the workspace changed.
    val originalWorkspace = remember { app.workspace }
    val receiver by app.remoteReceiver.state.collectAsState(); val scope = rememberCoroutineScope(); val lifecycle = LocalLifecycleOwner.current
    var address by remember { mutableStateOf("") }; var pin by remember { mutableStateOf("") }
    // Seeded once from the client; it changes only through reloadPeers, a successful pairing or a
    // choice in the device sheet.
    var peers by remember { mutableStateOf(app.remoteClient.peers()) }
    var selected by remember { mutableStateOf(app.remoteClient.selectedPeer()) }
    var busy by remember { mutableStateOf(false) }; var message by remember { mutableStateOf("") }
    // Starts explicitly disconnected, so the controller shows offline until the first poll
    // returns.
    var remote by remember { mutableStateOf(PhoneRemoteState(connected = false)) }; var showDevices by remember { mutableStateOf(false) }
    var manual by remember { mutableStateOf(false) }; var qr by remember { mutableStateOf(false) }
    // Holds up to 16 (action, optional value) pairs; trySend fails once 16 are waiting, and the
    // controller then asks the user to retry.
    val requests = remember { Channel<Pair<String, String?>>(16) }
    // Discovered devices arrive as name and host pairs, which the phone form lists for manual
    // pairing.
    val discovery = remember { RemoteDiscovery(app) }; val devices by discovery.devices.collectAsState()
    fun reloadPeers() { peers = app.remoteClient.peers(); selected = app.remoteClient.selectedPeer() }
    fun scan() { context.startActivity(Intent(context, RemoteQrScannerActivity::class.java)) }
    // Keyed on manual, so each toggle disposes the old effect (stopping discovery) and starts
    // discovery again only when manual is on and the device lacks TV features.
    DisposableEffect(manual) {
        if (manual && !app.hasTelevisionFeatures) discovery.start()
        onDispose { discovery.stop() }
    }
    // The keys restart both loops when the selected peer or the child flag changes, so polling
    // switches to a newly chosen peer at once.
    LaunchedEffect(lifecycle, selected, s.profile.child) {
        // Both loops are cancelled when the screen drops below RESUMED and relaunched on resume,
        // so nothing polls or sends in the background.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // The poll loop runs as a child coroutine while the parent keeps receiving requests
            // below; leaving RESUMED cancels the two together.
            coroutineScope {
                launch {
                    while (isActive) {
                        val next = runCatching {
                            val client = app.remoteClient
                            val current = client.selectedPeer()
                            // With no selected peer, a default state is used without contacting
                            // any device.
                            if (current.isNullOrBlank()) PhoneRemoteState() else client.state()
                        }
                        next.onSuccess { state ->
                            remote = state
                            // Only connected states overwrite the message; otherwise the last
                            // command result or error stays visible.
                            if (state.connected) message = "Télécommande prête. KBE Stream reste ouvert en arrière-plan."
                        }.onFailure {
                            remote = PhoneRemoteState()
                            // The hint replaces the message only when it is blank or already this
                            // hint, so a command error is not hidden by each failed poll.
                            if (message.isBlank() || message.startsWith("Ouvrez KBE Stream")) message = "Ouvrez KBE Stream sur la télévision associée."
                        }
                        // The delay reads remote after this round's update: a connected state
                        // gives the next poll in 1.2 s, any other state gives 3 s.
                        delay(if (remote.connected) 1_200L else 3_000L)
                    }
                }
                while (true) {
                    // Requests are handled one at a time; receive suspends until a press arrives,
                    // and a slow command holds back the ones queued after it.
                    val request = requests.receive()
                    runCatching {
                        val client = app.remoteClient
                        val current = client.selectedPeer()
                        // error throws IllegalStateException, and onFailure shows its text as the
                        // message.
                        if (current.isNullOrBlank()) error("Associez d'abord une télévision.")
                        // The command returns the new peer state, which replaces remote on
                        // success.
                        client.command(current, RemoteCommand(request.first, request.second))
                    }.onSuccess { state -> remote = state; message = "Commande envoyée." }
                        .onFailure { remote = PhoneRemoteState(); message = it.message ?: "La télécommande n'a pas répondu." }
                }
            }
        }
    }
    // Both callbacks close the dialog; the second also calls restartAccountPanel with the original
    // workspace when the workspace's file id no longer matches the one captured at first
    // composition.
    if (qr) TvQrLoginDialog({qr=false}, {qr=false;if(originalWorkspace.files.id!=app.workspace.files.id)restartAccountPanel(context,originalWorkspace)})
    // Child profiles get only this notice, with no receiver or peer controls.
    if (s.profile.child) Column(Modifier.padding(24.dp)) { SectionTitle("Télécommande TV", "La gestion des appareils est réservée aux profils adultes.") }
    else if (app.hasTelevisionFeatures) LazyColumn(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        item { SectionTitle("Recevoir sur cette TV", "Autorisez vos téléphones; le commerçant ne reçoit rien.") } 
        // Tapping the explanation panel opens the QR login dialog.
        item { Glass(Modifier.fillMaxWidth().combinedClickable(onClick = { qr = true })) { Text("L'application reste ouverte en arrière-plan. La première connexion demande un PIN; ensuite le téléphone se reconnecte seul.", color = Ink.text, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(18.dp)) } } 
        // Sets the current workspace as owner before asking for a pairing code.
        item { Glass(Modifier.fillMaxWidth().combinedClickable(onClick = { app.remoteReceiver.owner(app.workspace.files.id); app.remoteReceiver.pairingCode() })) { Text("Activer la télécommande", color = Ink.teal, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(18.dp)) } }
        // Any paired phone count above zero shows the ready text in teal; zero shows the waiting
        // text in gold.
        if (receiver.enabled) { item { Glass(Modifier.fillMaxWidth()) { Text(if (receiver.paired > 0) "Télécommande prête" else "En attente d'un téléphone", color = if (receiver.paired > 0) Ink.teal else Ink.gold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(18.dp)) } }
            // A short press only renews the code; a long press first resets the owner to the
            // current workspace.
            item { Glass(Modifier.fillMaxWidth().combinedClickable(onClick = { app.remoteReceiver.pairingCode() }, onLongClick = { app.remoteReceiver.owner(app.workspace.files.id); app.remoteReceiver.pairingCode() })) { Text("Refaire le code PIN", color = Ink.teal, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(18.dp)) } }
            // Only a long press revokes the authorised phones; a short press just renews the code.
            if (receiver.paired > 0) item { Glass(Modifier.fillMaxWidth().combinedClickable(onClick = { app.remoteReceiver.pairingCode() }, onLongClick = { app.remoteReceiver.revoke() })) { Text("Retirer les téléphones autorisés", color = Ink.gold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(18.dp)) } }
        }
        item { Glass(Modifier.fillMaxWidth().combinedClickable(onClick = { manual = !manual })) { Text("Autres options de connexion", color = Ink.text, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(18.dp)) } } 
        if (manual) { item { Text("Connexion manuelle", color = Ink.text, style = MaterialTheme.typography.headlineSmall) } 
            // The TV code appears only once the receiver has produced a non-blank one.
            if (receiver.code.isNotBlank()) item { Glass() { Column(Modifier.padding(16.dp)) { Text("Code de la TV", color = Ink.text, style = MaterialTheme.typography.labelLarge); Text(receiver.code, color = Ink.gold, style = MaterialTheme.typography.displayLarge) } } }
            // One non-focusable row per receiver address, so D-pad focus moves past them.
            items(receiver.addresses) { value -> Glass(Modifier.fillMaxWidth(), focusable = false) { Text(value, Modifier.padding(18.dp), color = Ink.text, style = MaterialTheme.typography.bodyLarge) } } 
        } 
        // Receiver errors are shown after all other TV items.
        if (receiver.error.isNotBlank()) item { Glass() { Text(receiver.error, Modifier.padding(14.dp), color = MaterialTheme.colorScheme.error) } } }
    else if (peers.isNotEmpty()) Box(Modifier.fillMaxSize(), Alignment.TopCenter) { PhoneRemoteControls(peers.firstOrNull { it.id == selected }?.name ?: "TV associée", remote, message, { action, value -> if (!remote.connected) message = "Ouvrez KBE Stream sur la TV. La télécommande se reconnectera automatiquement." else if (requests.trySend(action to value).isFailure) message = "La TV répond encore. Réessayez dans un instant." }, { showDevices = true }, onClose) }
    else LazyColumn(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) { item { SectionTitle("Associer votre console","Scannez le QR code affiché par l'application TV, ou saisissez l'adresse dans le champ prévu.",null) }
        // Starts the QR scanner as a separate activity.
        item { Button({ scan() },Modifier.fillMaxWidth(),shape=MaterialTheme.shapes.large){Text("Scanner le QR code sur la console")}}
        item { Text("Ou connectez-vous manuellement", color = Ink.text, style = MaterialTheme.typography.bodyLarge) }
        item { Glass(Modifier.fillMaxWidth().combinedClickable(onClick = { manual = !manual })) { Text("Autres options de connexion", color = Ink.text, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(18.dp)) } }
        if (manual) {
            // Tapping a discovered device copies its host into the address field below.
            items(devices.toList()) { (name, host) -> Glass(Modifier.fillMaxWidth().combinedClickable(onClick = { address = host })) { Text(name, Modifier.padding(18.dp), color = Ink.text, style = MaterialTheme.typography.bodyLarge) } }
            item { OutlinedTextField(address, { address = it }, label = { Text("Adresse de la console") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
            // Keeps digits only and caps input at 6, the length of the TV's PIN that the pair
            // button requires.
            item { OutlinedTextField(pin, { pin = it.filter(Char::isDigit).take(6) }, label = { Text("Code affiché sur la console") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), modifier = Modifier.fillMaxWidth()) }
            // The peer id is "manual-" plus the trimmed address, which carries its port. busy blocks a
            // second tap and is cleared after success or failure.
            item { Button({ scope.launch { busy = true; message = ""; runCatching { val client = app.remoteClient; client.pair(RemotePeer("manual-${address.trim()}","Console KBE Stream",address.trim()),pin); peers=client.peers(); selected=client.selectedPeer(); message="Console associée." }.onFailure { message = it.message ?: "Association impossible." }; busy = false } }, Modifier.fillMaxWidth(), enabled = address.isNotBlank() && pin.length == 6 && !busy) { Text(if (busy) "Association..." else "Associer la console") } }
        }
        // Success messages start with "Console" and show in teal; all other messages show in gold.
        if (message.isNotBlank()) item { Text(message,color=if(message.startsWith("Console"))Ink.teal else Ink.gold) }
        // The close button appears only when the caller passed onClose.
        if (onClose != null) item { Button(onClose, Modifier.fillMaxWidth()) { Text("Fermer") } }}
    // Picking a peer stores it in the client and updates selected, which restarts the polling
    // effect, then resets remote and message. Forgetting calls forget and reloads peers, so on a
    // phone the screen falls back to the pairing form once no peers remain.
    if (showDevices) ModalBottomSheet({showDevices=false}) { Column(Modifier.fillMaxWidth().padding(24.dp), Arrangement.spacedBy(12.dp)) { Text("Vos télévisions", style = MaterialTheme.typography.titleLarge); peers.forEach { peer -> Action(peer.name, { app.remoteClient.selectPeer(peer.id); selected=peer.id; remote=PhoneRemoteState(); message=""; showDevices=false }, Modifier.fillMaxWidth(), selected = peer.id==selected) }; Action("Associer une autre TV", { showDevices=false; scan() }, Modifier.fillMaxWidth()); Action("Oublier cette association", { app.remoteClient.forget(); reloadPeers(); showDevices=false; message="" }, Modifier.fillMaxWidth()) } }
}

/** A rounded raised panel; focusable panels can take the D-pad focus on their own. */
@Composable
private fun Glass(modifier: Modifier = Modifier, focusable: Boolean = false, content: @Composable () -> Unit) {
    // The caller's modifier comes first, then the 18 dp rounded background, then the focus setting
    // applied to the whole box.
    Box(modifier.background(Ink.raised, RoundedCornerShape(18.dp)).focusable(focusable)) { content() }
}
