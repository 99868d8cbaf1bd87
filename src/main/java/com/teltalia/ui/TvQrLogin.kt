/*
 * Shows a dialog whose QR code lets a phone pair with this TV as a remote and, when the app has no
 * account owner yet, also sign in. A LaunchedEffect keyed on a generation counter creates a login
 * request only when one is needed, runs startQrPairing on the IO dispatcher, and then runs
 * runLoginPolling while the screen is resumed. produceState turns the resulting link into a bitmap
 * sized to the QR box. The request, message and expiry values are kept as MutableState objects, so
 * the helpers read and write the same values the UI shows. Closing goes through dismiss, which
 * cancels the QR before calling onDismiss.
 */
package com.teltalia.ui

import android.graphics.Bitmap
import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.teltalia.KbeApp
import com.teltalia.remote.RemotePairLink
import com.teltalia.sync.TvLoginClient
import com.teltalia.sync.TvLoginRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun TvQrLoginDialog(
    onDismiss: () -> Unit,
    onConnected: () -> Unit,
    loginClient: TvLoginClient? = null,
) {
    val context = LocalContext.current
    val app = context.applicationContext as KbeApp
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on loginClient, so a default client is built only when none is passed, and is rebuilt
    // only if the passed instance changes.
    val client = remember(loginClient) { loginClient ?: TvLoginClient() }
    // Read once when the dialog enters composition, so the title, text and flow stay fixed even if
    // an owner appears while it is open.
    val loginRequired = remember { app.accounts.owner == null }
    var link by remember { mutableStateOf("") }
    // Incrementing generation reruns the whole flow: a new request, a new link and a new deadline.
    val generation = remember { mutableIntStateOf(0) }
    // The holder object itself goes to startQrPairing and runLoginPolling, so writes from those
    // helpers show up in this UI.
    val requestState = remember { mutableStateOf<TvLoginRequest?>(null) }
    var request by requestState
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val expiredState = remember { mutableStateOf(false) }
    var expired by expiredState
    // 300 renders as "5 min 0 s" until changed; here it is only handed to runLoginPolling.
    val remainingSeconds = remember { mutableIntStateOf(300) }
    // Lets the long-running effect call the newest onConnected without restarting when the caller
    // passes a new lambda.
    val currentOnConnected = rememberUpdatedState(onConnected)

    LaunchedEffect(generation.intValue) {
        expired = false
        message = ""
        try {
            // Clearing the link makes produceState drop the old bitmap, so the spinner shows while
            // the new request and pairing are prepared.
            link = ""
            if (loginRequired) {
                // On a retry this replaces the previous request, which makes the DisposableEffect
                // below run its cleanup for the old one.
                request = client.create()
            }
            // Without a login request the QR carries only the remote pairing.
            val pairing: RemotePairLink = withContext(Dispatchers.IO) { startQrPairing(app, requestState) }
            link = pairing.url
            // With no request the deadline is five minutes of elapsedRealtime, e.g. 1 000 000 ms
            // uptime gives 1 300 000. It is computed before repeatOnLifecycle, so pausing and
            // resuming does not extend it.
            val deadline = request?.deadline ?: (SystemClock.elapsedRealtime() + 5 * 60_000L)
            // The block is cancelled when the lifecycle drops below RESUMED and restarted on
            // resume. repeatOnLifecycle returns only when the lifecycle is destroyed.
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                runLoginPolling(deadline, loginRequired, app, requestState, remainingSeconds, currentOnConnected, client, messageState)
            }
        } catch (cancelled: CancellationException) {
            // Cancellation must propagate: changing generation or leaving the dialog cancels this
            // effect, and catching it below would show an error and set expired.
            throw cancelled
        } catch (error: Exception) {
            // An error or expiry hides the QR and shows the "Nouveau QR code" and "Fermer"
            // buttons.
            message = error.message ?: "Connexion indisponible."
            expired = true
        }
    }

    // Cancels a still pending login request when it is replaced or the dialog goes away.
    DisposableEffect(request) { TvQrLoginDisposable(request, app, client) }

    val density = LocalDensity.current
    // The bitmap matches the box's pixel size, e.g. 220 dp at density 2.0 gives 440 px, so
    // FilterQuality.None draws it without resampling.
    val qrSize = with(density) { 220.dp.roundToPx() }
    val qr by produceState<Bitmap?>(initialValue = null, link, qrSize) {
        // Reset on every key change, so a stale QR never shows for a new link. A blank link leaves
        // null and the spinner stays.
        value = null
        val url = link.takeIf { it.isNotBlank() } ?: return@produceState
        value = withContext(Dispatchers.Default) { qrBitmap(url, qrSize) }
    }

    AlertDialog(
        onDismissRequest = { dismiss(app, onDismiss) },
        title = { Text(if (loginRequired) "Connecter et piloter cette TV" else "Votre téléphone devient la télécommande") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().testTag("tv-qr-login"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    if (!expired) {
                        Box(modifier = Modifier.size(220.dp), contentAlignment = Alignment.Center) {
                            val image = qr
                            if (image != null) {
                                Image(
                                    bitmap = image.asImageBitmap(),
                                    contentDescription = "QR code de connexion",
                                    modifier = Modifier.fillMaxSize(),
                                    filterQuality = FilterQuality.None,
                                )
                            } else {
                                CircularProgressIndicator()
                            }
                        }
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                        Text(
                            if (loginRequired) {
                                "Scannez depuis votre téléphone connecté à KBE Stream. Son compte sera connecté ici, puis la télécommande s’ouvrira sur le téléphone."
                            } else {
                                "Scannez depuis votre téléphone et confirmez l’association. Le compte connecté sur cette TV est conservé."
                            },
                        )
                        Text("TV et téléphone sur le même Wi-Fi ou réseau local.", color = Ink.muted)
                        // Only the login path creates a request, so the code line appears only
                        // there.
                        if (!expired) request?.let { Text("Code : ${it.code}", color = Ink.gold) }
                        // Integer division and remainder split the seconds, e.g. 125 becomes "2
                        // min 5 s".
                        if (!expired) Text("Expire dans ${remainingSeconds.intValue / 60} min ${remainingSeconds.intValue % 60} s", color = Ink.muted)
                    }
                }
                if (message.isNotBlank()) Text(message, color = Ink.gold)
            }
        },
        confirmButton = { TvQrLoginDialogActions(app, onDismiss, expiredState, requestState, generation)() },
        dismissButton = { if (expired) Action("Fermer", { dismiss(app, onDismiss) }) },
    )
}

/** Closes the dialog and withdraws the QR pairing token it showed. */
internal fun dismiss(app: KbeApp, onDismiss: () -> Unit) {
    // The QR is withdrawn before onDismiss runs, so it is cancelled before the caller reacts to
    // the dismissal.
    app.remoteReceiver.cancelQr()
    onDismiss()
}
