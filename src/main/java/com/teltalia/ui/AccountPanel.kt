/*
 * Builds the account screen for the cloud workspace. It runs in two modes. When not dedicated, it
 * shows only a one-line status and a button that opens the full account screen. When dedicated, it
 * shows access and sync status, a sign-in, sign-up and recovery form, and a logout confirmation.
 * Each account action goes through the local task helper, which lets only one run at a time
 * through the busy flag, turns exceptions into the error text and clears the password afterwards.
 * The TV QR login calls restartAccountPanel directly, and the sign-in and logout helpers get the
 * same workspace captured at first composition.
 */
package com.teltalia.ui

import android.content.Context
import android.content.Intent
import com.teltalia.CloudWorkspace
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.work.WorkManager
import com.teltalia.KbeApp
import com.teltalia.MainActivity
import com.teltalia.domain.SourceFailure
import com.teltalia.openAccount
import com.teltalia.sync.CloudAccounts
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun AccountPanel(vm: AppViewModel? = null, dedicated: Boolean = false) {
    val context = LocalContext.current
    val app = context.applicationContext as KbeApp
    val accounts = app.accounts
    // Captured once, on first composition, so restartAccountPanel always stops the workspace that was active
    // when the panel opened, even if vm changes later.
    val originalWorkspace = remember { vm?.workspace ?: app.workspace }
    val status by accounts.status.collectAsStateWithLifecycle()
    val access by accounts.access.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Email, password, sign-up mode and message are kept as MutableState holders. The helper
    // functions receive the holders themselves rather than their current values, so they read and
    // write the same state these fields display.
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val signingUpState = remember { mutableStateOf(false) }
    var signingUp by signingUpState
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    var confirmingLogout by remember { mutableStateOf(false) }
    var tvLogin by remember { mutableStateOf(false) }
    // Keyed on dedicated, connection state and the account owner, so the access check runs again
    // whenever any of them changes. It does nothing in the compact, non-dedicated mode.
    LaunchedEffect(dedicated, status.connected, accounts.owner) {
        if (dedicated && status.connected) accounts.refreshAccess()
    }
    // While an action is running, any further call is ignored, so a double tap cannot start two
    // account operations. Error and message are cleared before the new action starts, so old text
    // never sits next to a new result.
    fun task(action: suspend () -> Unit) {
        if (busy) return
        busy = true; error = ""; message = ""
        scope.launch {
            try {
                action()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only SourceFailure and IllegalArgumentException messages reach the user, and a
                // null message becomes an empty string. Any other exception shows the generic
                // retry text.
                error = if (e is SourceFailure || e is IllegalArgumentException) e.message.orEmpty()
                else "Opération du compte impossible. Réessayez."
            } finally {
                // The password never outlives a single account operation.
                password = ""; busy = false
            }
        }
    }
    // The dialog is drawn alongside the panel. On a successful connection it is closed before the
    // restart so it does not linger.
    if (tvLogin) {
        TvQrLoginDialog(
            onDismiss = { tvLogin = false },
            onConnected = {
                tvLogin = false
                restartAccountPanel(context, originalWorkspace)
            },
        )
    }
    Column(
        Modifier.fillMaxWidth().testTag("account-panel"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Eyebrow("COMPTE KBE STREAM")
        Text("Profils, favoris, séries suivies, reprise et sources IPTV entre vos appareils.", color = Ink.muted)
        // The compact mode ends at the summary and button. Everything in the else branch,
        // including the error, message and footer texts, appears only when dedicated.
        if (!dedicated) {
            Text(
                if (status.connected) status.email.ifBlank { "Compte connecté" }
                else "Retrouvez votre collection sur vos appareils.",
                color = Ink.text
            )
            Action(
                if (status.connected) "Gérer mon compte" else "Connexion / inscription",
                onClick = { openAccount(context) }
            )
        } else {
        // The phone-based QR sign-in is offered only on TV devices and only while disconnected.
        if (!status.connected && isTv()) {
            Action(
                "Se connecter avec mon téléphone",
                onClick = { tvLogin = true },
                primary = true
            )
        }
        if (status.connected) {
            Text(status.email.ifBlank { "Compte connecté" }, color = Ink.text)
            HorizontalDivider()
            Text("MON ACCÈS KBE STREAM", color = Ink.muted)
            Text(
                access.snapshot?.title() ?: when {
                    access.error.isNotBlank() -> "Accès à vérifier"
                    else -> "Vérification de votre accès…"
                },
                color = Ink.text
            )
            // A null snapshot makes billingReady != true hold, so while access is unknown the "not
            // yet sold" note is shown under the pending title.
            if (access.snapshot?.isOwner == true) {
                Text(
                    "Mobile, TV et Windows · Sans paiement ni date d’expiration.",
                    color = Ink.muted
                )
            } else if (access.snapshot?.billingReady != true) {
                Text(
                    "Les abonnements ne sont pas encore commercialisés. Votre utilisation actuelle reste disponible.",
                    color = Ink.muted
                )
            }
            access.snapshot?.expiresAtMs?.let {
                Text(
                    "Échéance : ${DateFormat.getDateInstance().format(Date(it))}",
                    color = Ink.muted
                )
            }
            // Marks snapshots served from the device cache. It is shown only when a snapshot
            // actually exists.
            if (access.cached && access.snapshot != null) {
                Text("Dernière information enregistrée sur cet appareil.", color = Ink.muted)
            }
            if (access.error.isNotBlank()) Text(access.error, color = Ink.muted)
            // The button stays disabled while a refresh is running, so repeated taps cannot stack
            // refreshAccess calls. This refresh does not go through task and does not set busy.
            Action(
                if (access.refreshing) "Vérification en cours…" else "Actualiser mon accès",
                onClick = { scope.launch { accounts.refreshAccess() } },
                enabled = !access.refreshing
            )
            HorizontalDivider()
            Text(
                when {
                    status.syncing -> "Synchronisation en arrière-plan…"
                    // lastSync is formatted as epoch milliseconds. A value of 0 means no sync has
                    // completed, which falls through to the pending text.
                    status.lastSync > 0 -> "Dernière synchronisation : ${java.text.DateFormat.getTimeInstance(java.text.SimpleDateFormat.SHORT).format(java.util.Date(status.lastSync))}"
                    else -> "Espace local ouvert · synchronisation en attente"
                },
                color = Ink.muted
            )
            if (status.pending > 0) Text("${status.pending} modification(s) en attente", color = Ink.muted)
            if (status.unresolved > 0) Text(
                "${status.unresolved} élément(s) attendent la reconnexion de leur source ou le chargement de leurs épisodes.",
                color = Ink.muted
            )
            // Uses the current workspace, unlike restartAccountPanel, which uses the one captured at first
            // composition.
            Action("Synchroniser maintenant", onClick = {
                (vm?.workspace ?: app.workspace).synchronizeNow()
            }, enabled = !status.syncing && !busy)
            // Only opens the confirmation dialog. The logout itself runs from the dialog's confirm
            // button.
            Action("Se déconnecter", onClick = { confirmingLogout = true }, enabled = !busy)
            if (status.error.isNotBlank()) Text(status.error, color = Ink.gold)
        }
        // The sign-in form stays until the account is connected with its sources unlocked.
        if (!status.connected || !status.sourcesUnlocked) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Signing up is offered only while disconnected. A connected account with locked
                // sources sees just the sign-in choice.
                Action("Connexion", onClick = { signingUp = false }, primary = !signingUp)
                if (!status.connected) {
                    Action("Inscription", onClick = { signingUp = true }, primary = signingUp)
                }
            }
            // Input is cut off at 254 characters rather than rejected, so pasting a longer value
            // keeps only its first 254.
            OutlinedTextField(
                value = email,
                onValueChange = { email = it.take(254) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                enabled = !busy,
                label = { Text("Adresse e-mail") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it.take(1024) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                enabled = !busy,
                label = { Text("Mot de passe") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
            )
            // The label shows "please wait" while busy, even though the button is also disabled
            // then.
            Action(
                when {
                    busy -> "Veuillez patienter…"
                    signingUp -> "Créer mon compte"
                    else -> "Se connecter"
                },
                onClick = {
                    task {
                        // Sign-up shows the returned text and stays here; sign-in restarts only if
                        // it did not throw. On failure the panel stays open and shows the error.
                        accountPanelSubmit(accounts, signingUpState, emailState, passwordState, messageState, context, originalWorkspace)
                    }
                },
                enabled = !busy && email.contains('@') && password.isNotEmpty() &&
                    (!signingUp || password.length >= 12)
            )
            Action(
                "Mot de passe oublié",
                onClick = {
                    task {
                        // Set only after recover returns. If it throws, the message stays blank
                        // and the error is shown.
                        accountPanelRecover(accounts, emailState, messageState)
                    }
                },
                enabled = !busy && email.contains('@')
            )
            Text(
                "Création : 12 caractères minimum, puis confirmation par e-mail. Le mot de passe n’est pas enregistré sur l’appareil.",
                color = Ink.muted
            )
        }
        // Failures from task show in gold, and messages returned by the sign-up and recovery
        // helpers show in normal text. task clears both when the next action starts.
        if (error.isNotBlank()) Text(error, color = Ink.gold)
        if (message.isNotBlank()) Text(message, color = Ink.text)
        Text(
            "Ouverture depuis le cache, même hors connexion. Les accès IPTV sont chiffrés sur cet appareil avant synchronisation. Les fichiers M3U locaux restent à sélectionner sur chaque appareil.",
            color = Ink.muted
        )
        }
    }
    if (confirmingLogout) {
        // Confirming closes the dialog before task starts, so the logout runs with the panel
        // behind it showing the busy state. Dismissing or cancelling only closes the dialog.
        AlertDialog(
            onDismissRequest = { confirmingLogout = false },
            title = { Text("Se déconnecter ?") },
            text = { Text("Le cache local sera effacé sur cet appareil. Vos données synchronisées restent sur votre compte.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmingLogout = false
                    task {
                        // Local sign-out completes before the restart. If it throws, the app is
                        // not relaunched.
                        accountPanelLogout(accounts, app, context, originalWorkspace)
                    }
                }) { Text("Déconnecter") }
            },
            dismissButton = {
                TextButton(onClick = { confirmingLogout = false }) { Text("Annuler") }
            }
        )
    }
}

/**
 * Cancels the three named unique background jobs and stops the given workspace's cloud activity
 * before the relaunch, so these jobs and the stopped workspace do not carry over into the
 * restarted app.
 */
internal fun restartAccountPanel(context: Context, originalWorkspace: CloudWorkspace) {
    WorkManager.getInstance(context).cancelUniqueWork("kbe-refresh")
    WorkManager.getInstance(context).cancelUniqueWork("kbe-metadata")
    WorkManager.getInstance(context).cancelUniqueWork("kbe-local-index")
    originalWorkspace.stopCloud()
    // FLAG_ACTIVITY_CLEAR_TASK takes effect only together with FLAG_ACTIVITY_NEW_TASK. Together
    // they drop the current activity stack, so MainActivity starts fresh as the only activity in
    // its task.
    context.startActivity(Intent(context, MainActivity::class.java).addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    ))
}
