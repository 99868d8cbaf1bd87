/*
 * Handles a deep link that asks this phone to authorize a TV sign-in, a TV remote pairing, or
 * both. onCreate parses the URI once into a login link and/or a remote pairing link, and Compose
 * state then drives the flow. When the account is connected, the TV's name and code are fetched so
 * the user can compare them. A tap approves the login and, if a remote link is present, pairs the
 * remote after checking that the selected profile is not a child profile. Failures become
 * on-screen messages, and a counter lets the user rerun the fetch.
 */
package com.teltalia

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.gson.JsonObject
import com.teltalia.remote.RemotePairLink
import com.teltalia.sync.TvLoginClient
import com.teltalia.sync.TvLoginLink
import com.teltalia.ui.KbeTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TvApprovalActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps this window, which shows the pairing code, out of screenshots and
        // non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        val uri = intent.data
        val remoteLink = RemotePairLink.parse(uri)
        // A remote pairing link may itself carry the login part. Only when it does not is the URI
        // read as a plain TV login link.
        val link = remoteLink?.login ?: TvLoginLink.parse(uri)
        // Invalid when nothing parses, or when the fragment asks for a remote that could not be parsed
        val invalid = (remoteLink == null && link == null) ||
            (uri?.encodedFragment.orEmpty().split('&').any { it.substringBefore('=') == "remote" } && remoteLink == null)
        // The launching intent is replaced with an empty one after parsing, so getIntent no longer
        // exposes the pairing URI. Everything below uses the values captured above.
        setIntent(Intent())

        setContent {
            val app = application as KbeApp
            val status by app.accounts.status.collectAsStateWithLifecycle()
            val client = remember { TvLoginClient() }
            val scope = rememberCoroutineScope()
            var state by remember { mutableStateOf<JsonObject?>(null) }
            var error by remember { mutableStateOf("") }
            var busy by remember { mutableStateOf(false) }
            // Incrementing this counter is the only way the retry buttons rerun the LaunchedEffect
            // below.
            var refresh by remember { mutableIntStateOf(0) }
            // Starts false on each run of the effect and becomes true once the fetch ends, whether
            // it succeeded or failed. This lets the screen tell "still loading" apart from
            // "checked".
            var accountChecked by remember { mutableStateOf(false) }
            var approved by remember { mutableStateOf(false) }
            var remoteBound by remember { mutableStateOf(false) }
            var remoteError by remember { mutableStateOf("") }

            // The effect reruns when the connection state or email changes, so signing in
            // elsewhere and returning refreshes the TV info without a tap.
            LaunchedEffect(status.connected, status.email, refresh) {
                if (invalid) {
                    error = "Cette demande d'association TV est invalide."
                } else if (link != null) try {
                    error = ""
                    accountChecked = false
                    // The TV's name and code are read once this phone's account is connected, so
                    // they can be compared with the TV before approving.
                    state = if (status.connected) client.info(link, app.accounts) else null
                    accountChecked = true
                } catch (exception: Exception) {
                    // Server messages are cut to 240 characters, with a fallback when the
                    // exception has no message.
                    error = exception.message?.take(240) ?: "Connexion impossible."
                    accountChecked = true
                }
            }
            DisposableEffect(Unit) {
                onDispose {
                    // When the content leaves composition, the key bytes held by the link are
                    // overwritten with zeros.
                    link?.key?.fill(0)
                }
            }
            KbeTheme("champagne") {
                BoxWithConstraints(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(34.dp), contentAlignment = Alignment.Center) {
                    Column(Modifier.widthIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        Text("KBE Stream", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Black)
                        Text("Vérifiez que le code ci-dessous est celui affiché sur la TV, puis autorisez-la.", style = MaterialTheme.typography.headlineSmall)
                        val current = state
                        val remote = remoteLink
                        // Branches are tested in order and the first match wins. busy hides
                        // everything, and remoteBound is tested before approved because a combined
                        // QR sets both.
                        when {
                            busy -> LinearProgressIndicator(Modifier.fillMaxWidth())
                            remoteBound -> Text("Telecommande TV autorisee. Gardez votre telephone et cette identite actifs.", color = MaterialTheme.colorScheme.primary)
                            approved -> {
                                Text("Téléviseur autorisé. Il se connecte à votre compte.", color = MaterialTheme.colorScheme.primary)
                                if (remoteError.isNotBlank()) Text(remoteError, color = MaterialTheme.colorScheme.error)
                            }
                            // This branch needs both the fetched info and a login link. state is
                            // non-null only after a connected fetch, so this branch is never
                            // reached while disconnected.
                            current != null && link != null -> {
                                // The raw code is grouped in threes for reading, e.g. "1234567"
                                // shows as "123 456 7".
                                TvCodePanel(current.string("code").toTvCode(), current.string("name"))
                                if (remoteError.isNotBlank()) Text(remoteError, color = MaterialTheme.colorScheme.error)
                                Button(onClick = {
                                    scope.launch { try {
                                        busy = true
                                        remoteError = ""
                                        // Approval runs first and sets approved before any remote
                                        // pairing. If pairing then fails, the TV stays approved
                                        // and remoteError shows under the approved branch.
                                        client.approve(link, app.accounts)
                                        approved = true
                                        // A QR that also carries the remote pairing makes this
                                        // phone its remote.
                                        if (remote != null) { requireAdult(app); app.remoteClient.pairQr(remote, app.accounts.owner); remoteBound = true }
                                    } catch (exception: Exception) {
                                        remoteError = exception.message?.take(240) ?: "Autorisation impossible."
                                    } finally { busy = false } }
                                }) { Text("Autoriser cette TV") }
                            }
                            // Pairing only the remote needs no server info, but it still requires
                            // an adult profile before pairQr.
                            remote != null && link == null -> {
                                Text("Association locale lancée depuis la TV ${remote.name.ifBlank { "connectée" }} du même propriétaire.", color = MaterialTheme.colorScheme.primary)
                                if (remoteError.isNotBlank()) Text(remoteError, color = MaterialTheme.colorScheme.error)
                                Button(onClick = {
                                    scope.launch { try {
                                        busy = true
                                        remoteError = ""; requireAdult(app)
                                        app.remoteClient.pairQr(remote, app.accounts.owner)
                                        remoteBound = true
                                    } catch (exception: Exception) {
                                        remoteError = exception.message?.take(240) ?: "Association locale impossible."
                                    } finally { busy = false } }
                                }) { Text("Autoriser cette telecommande") }
                            }
                            // Reached only when no link or remote branch matched, for example when
                            // there is a login link but no fetched info yet.
                            !status.connected -> {
                                Text("Connectez d’abord ce téléphone au compte KBE Stream à ouvrir sur la TV, puis revenez ici.", color = MaterialTheme.colorScheme.primary)
                                Button(onClick = { openAccount(this@TvApprovalActivity) }) { Text("Associer le compte") }
                            }
                            // A fetch error shows with a retry button that bumps refresh to rerun
                            // the effect.
                            error.isNotBlank() -> { Text(error, color = MaterialTheme.colorScheme.error); Button(onClick = { refresh += 1 }) { Text("Reessayer") } }
                            // The check finished without info and without error. This happens when
                            // the fetch ran while disconnected and the connection came back
                            // without new state.
                            accountChecked -> Button(onClick = { refresh += 1 }) { Text("Verifier la demande TV") }
                            else -> LinearProgressIndicator(Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        }
    }
    /**
     * Reads the first emitted settings value for the selected profile id and looks that id up
     * among stored profiles on the IO dispatcher. require throws when no profile matches or it is
     * a child profile, and the calling button shows that message as remoteError.
     */
    private suspend fun requireAdult(app: KbeApp) = withContext(Dispatchers.IO) { val profile = app.workspace.settings.flow.first().profile; val selected = app.database.profiles().firstOrNull { it.id == profile }; require(selected != null && !selected.child) { "Passez sur un profil adulte avant d’associer une télévision." } }
}

/** The TV's code, large, with the TV's name, to compare with what the TV shows. */
@androidx.compose.runtime.Composable
private fun TvCodePanel(code: String, name: String) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A blank name from the server shows a generic label instead.
        Text(name.ifBlank { "Télévision" }, style = MaterialTheme.typography.titleMedium)
        Text(code, style = MaterialTheme.typography.displayMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
    }
}

/** "123456" reads as "123 456". */
private fun String.toTvCode() = chunked(3).joinToString(" ")

/**
 * Returns "" when the field is missing or JSON null, so the panel never receives null.
 */
private fun JsonObject.string(name: String) = get(name)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
