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
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        val uri = intent.data
        val remoteLink = RemotePairLink.parse(uri)
        val link = remoteLink?.login ?: TvLoginLink.parse(uri)
        // Invalid when nothing parses, or when the fragment asks for a remote that could not be parsed
        val invalid = (remoteLink == null && link == null) ||
            (uri?.encodedFragment.orEmpty().split('&').any { it.substringBefore('=') == "remote" } && remoteLink == null)
        setIntent(Intent())

        setContent {
            val app = application as KbeApp
            val status by app.accounts.status.collectAsStateWithLifecycle()
            val client = remember { TvLoginClient() }
            val scope = rememberCoroutineScope()
            var state by remember { mutableStateOf<JsonObject?>(null) }
            var error by remember { mutableStateOf("") }
            var busy by remember { mutableStateOf(false) }
            var refresh by remember { mutableIntStateOf(0) }
            var accountChecked by remember { mutableStateOf(false) }
            var accountBoundTo by remember { mutableStateOf<String?>(null) }
            var remoteBound by remember { mutableStateOf(false) }
            var remoteError by remember { mutableStateOf("") }

            LaunchedEffect(status.connected, status.email, refresh) {
                if (invalid) {
                    error = "Cette demande d'association TV est invalide."
                } else if (link != null) try {
                    error = ""
                    accountChecked = false
                    state = if (status.connected && status.email.isNotBlank()) {
                        client.approve(link)
                    } else {
                        client.status(link)
                    }
                    accountChecked = true
                } catch (exception: Exception) {
                    error = exception.message?.take(240) ?: "Connexion impossible."
                    accountChecked = true
                }
            }
            DisposableEffect(Unit) {
                onDispose {
                    link?.key?.fill(0)
                }
            }
            KbeTheme("champagne") {
                BoxWithConstraints(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(34.dp), contentAlignment = Alignment.Center) {
                    Column(Modifier.widthIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        Text("Orbis WebTV", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Black)
                        Text("Ouvrez ce bouton sur la TV. La saisie ou lecture NFC et le code secret ne sont jamais demandes.", style = MaterialTheme.typography.headlineSmall)
                        val current = state
                        val remote = remoteLink
                        when {
                            busy -> LinearProgressIndicator(Modifier.fillMaxWidth())
                            remoteBound -> Text("Telecommande TV autorisee. Gardez votre telephone et cette identite actifs.", color = MaterialTheme.colorScheme.primary)
                            current?.boolean("bound") == true -> Text("Televiseur autorise. Basculez sur la TV pour voir le code, puis confirmez NFC ou code secret.", color = MaterialTheme.colorScheme.primary)
                            current != null -> TvCodePanel((current.int("port") ?: -1).takeIf { it in 1..65535 }?.toTvCode().orEmpty(), current.string("fingerprint"))
                            remote != null -> {
                                Text("Association locale lancee depuis le telephone ${remote.phoneName.ifBlank { "connecte" }} du meme proprietaire.", color = MaterialTheme.colorScheme.primary)
                                if (remoteError.isNotBlank()) Text(remoteError, color = MaterialTheme.colorScheme.error)
                                Button(onClick = {
                                    scope.launch { try {
                                        busy = true
                                        remoteError = ""; requireAdult(app)
                                        service(this@TvApprovalActivity).pairRemote(remote)
                                        remoteBound = true
                                    } catch (exception: Exception) {
                                        remoteError = exception.message?.take(240) ?: "Association locale impossible."
                                    } finally { busy = false } }
                                }) { Text("Autoriser cette telecommande") }
                            }
                            !status.connected || status.email != accountBoundTo -> {
                                Text("Associez ce programme au compte OrbisServe actif sur la TV. Le lien a usage unique expire rapidement et aucune saisie n'est demandee.", color = MaterialTheme.colorScheme.primary)
                                Button(onClick = { app.accounts.startLogin { url -> startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url), this@TvApprovalActivity, MainActivity::class.java)) } }) { Text("Associer le compte") }
                            }
                            error.isNotBlank() -> { Text(error, color = MaterialTheme.colorScheme.error); Button(onClick = { refresh += 1 }) { Text("Reessayer") } }
                            accountChecked -> Button(onClick = { refresh += 1 }) { Text("Verifier la demande TV") }
                            else -> LinearProgressIndicator(Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        }
    }
    private suspend fun requireAdult(app: KbeApp) = withContext(Dispatchers.IO) { val profile = app.workspace.settings.flow.first().profile; val selected = app.database.profiles().firstOrNull { it.id == profile }; require(selected != null && !selected.child) { "Passez sur un profil adulte avant d’associer une télévision." } }
}
