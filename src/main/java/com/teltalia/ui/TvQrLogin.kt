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
import androidx.compose.runtime.remember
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
    val client = remember(loginClient) { loginClient ?: TvLoginClient() }
    // This is read once, so an owner set later does not switch the dialog's mode or texts.
    val loginRequired = remember { app.accounts.owner == null }
    var link by remember { mutableStateOf("") }
    var reloadKey by remember { mutableIntStateOf(0) }
    var request by remember { mutableStateOf<TvLoginRequest?>(null) }
    var message by remember { mutableStateOf("") }
    var expired by remember { mutableStateOf(false) }
    var remainingSeconds by remember { mutableIntStateOf(300) }
    // The running effect calls the latest onConnected without being restarted when the callback
    // changes.
    val currentOnConnected by rememberUpdatedState(onConnected)

    // Incrementing reloadKey reruns the whole flow: a new request, a new link and a new deadline.
    LaunchedEffect(reloadKey) {
        expired = false
        message = ""
        try {
            // Clearing the link resets the QR to null, so the spinner shows until the new code is
            // drawn.
            link = ""
            if (loginRequired) {
                request = client.create()
            }
            val pairing: RemotePairLink = withContext(Dispatchers.IO) {
                val uiState = app.appState.value
                if (uiState.owner == null) {
                    appTvLoginLink(uiState, request)
                } else {
                    appRemotePairLink(app, context = null, forceNew = true)
                }
            }
            link = pairing.url
            val activeRequest = request
            // The fallback is 5 × 60_000 = 300_000 ms, which matches the initial 300 s countdown.
            val deadline = activeRequest?.deadline ?: (SystemClock.elapsedRealtime() + 5 * 60_000L)
            // Polling and the countdown run only while RESUMED and restart on each resume. The
            // deadline is fixed before this point, so pausing never extends it.
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (SystemClock.elapsedRealtime() < deadline) {
                    // If 90_500 ms remain, this gives 90, which is shown as "1 min 30 s".
                    remainingSeconds = ((deadline - SystemClock.elapsedRealtime()) / 1_000L).toInt().coerceAtLeast(0)
                    if (loginRequired && request != null) {
                        client.poll(request!!)?.let { status ->
                            if (status.owner != null) {
                                app.accounts.setOwnerFromTv(status.owner, status.peopleJson)
                                currentOnConnected()
                                return@repeatOnLifecycle
                            }
                        }
                    }
                    // With a login request, the server is polled every 3 s. Otherwise the loop
                    // only ticks the countdown once per second.
                    delay(if (loginRequired) 3_000L else 1_000L)
                }
                message = when {
                    loginRequired -> "Code expiré. Fermez cette fenêtre et recommencez."
                    else -> "Code expiré. Fermez cette fenêtre, revenez dans l’application, puis rouvrez le QR."
                }
            }
        } catch (cancelled: CancellationException) {
            // Cancellation must propagate: changing reloadKey or leaving the dialog cancels this
            // effect, and catching it below would show an error and set expired.
            throw cancelled
        } catch (error: Exception) {
            // An error counts as expired, which hides the QR and shows the "Nouveau QR" and
            // "Fermer" buttons.
            message = error.message ?: "Connexion indisponible."
            expired = true
        }
    }

    // Cancels a still pending login request when the dialog goes away.
    DisposableEffect(request) {
        // The request is captured now, so onDispose cancels the one that was pending even after
        // request has changed. It is launched on appScope because this composition is going away,
        // and failures are ignored.
        val pending = request
        onDispose {
            if (pending != null && app.accounts.owner == null) {
                app.appScope.launch { runCatching { client.cancel(pending) } }
            }
        }
    }

    val density = LocalDensity.current
    // The bitmap is rendered at the box's pixel size. FilterQuality.None keeps module edges sharp
    // if it is scaled.
    val qrSize = with(density) { 220.dp.roundToPx() }
    val qr by produceState<Bitmap?>(initialValue = null, link, qrSize) {
        // The old code is dropped before the new one is generated, so a stale QR is never shown.
        value = null
        val url = link.takeIf { it.isNotBlank() } ?: return@produceState
        value = withContext(Dispatchers.Default) { qrBitmap(url, qrSize) }
    }

    fun dismiss() {
        app.remoteReceiver.cancelQr()
        onDismiss()
    }

    AlertDialog(
        onDismissRequest = ::dismiss,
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
                        if (!expired) request?.let { Text("Code : ${it.code}", color = Ink.gold) }
                        if (!expired) Text("Expire dans ${remainingSeconds / 60} min ${remainingSeconds % 60} s", color = Ink.muted)
                    }
                }
                if (message.isNotBlank()) Text(message, color = Ink.gold)
            }
        },
        confirmButton = {
            if (expired) {
                Action("Nouveau QR", {
                    // The expired request is cancelled before reloading, but only while this TV
                    // still has no owner.
                    val stale = request
                    if (stale != null && app.accounts.owner == null) {
                        app.appScope.launch { runCatching { TvLoginClient().cancel(stale) } }
                    }
                    expired = false
                    reloadKey += 1
                })
            } else {
                Action("Annuler", ::dismiss)
            }
        },
        dismissButton = { if (expired) Action("Fermer", ::dismiss) },
    )
}
