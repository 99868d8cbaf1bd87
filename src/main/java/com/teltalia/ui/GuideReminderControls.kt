/*
 * Compose controls for guide reminders, driven by the view model and the app's guideReminders
 * service. ReminderAction offers a button on a future programme that opens a dialog for choosing a
 * lead time. Saving is handed to ReminderActionSave together with the lead and open state holders,
 * so it can read the choice and close the dialog. ReminderListDialog loads the profile's
 * reminders, offers buttons for the notification and exact-alarm permissions, and lists each
 * reminder with watch and delete actions. A shared refresh counter reloads the list after
 * permission results and removals.
 */
package com.teltalia.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.teltalia.KbeApp
import com.teltalia.domain.Media
import com.teltalia.domain.Programme
import com.teltalia.reminders.GuideReminder
import kotlinx.coroutines.launch

@Composable
fun ReminderAction(media: Media, programme: Programme, vm: AppViewModel) {
    // Programmes that have already started, and media from the "kbe-demo-v1" source, get no button
    // and no dialog, because nothing is composed for them.
    if (programme.start <= System.currentTimeMillis() ||
        media.sourceId == "kbe-demo-v1"
    ) {
        return
    }
    // Both holders are keyed on programme.id, so showing another programme resets the dialog to
    // closed and the lead to 10. The holders themselves, not just the delegated values, are passed
    // to ReminderActionSave so it can write to them.
    val openState = remember(programme.id) { mutableStateOf(false) }
    var open by openState
    // The default of 10 is one of the offered options, so one choice is always shown as selected
    // when the dialog opens.
    val leadState = remember(programme.id) { mutableIntStateOf(10) }
    var lead by leadState
    val scope = rememberCoroutineScope()
    // The result is ignored here; the launcher is only handed to ReminderActionSave.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    Action("Me rappeler cette émission", { open = true })
    // The dialog is composed only while open is true; dismissing or cancelling removes it.
    if (!open) return
    AlertDialog(
        onDismissRequest = { open = false },
        title = { Text("Rappel de ${programme.title}") },
        text = {
            Column {
                Text(
                    "L’appareil doit rester allumé. Les autorisations du système peuvent limiter les rappels en arrière-plan.",
                    color = Ink.muted,
                )
                // Lead times are in minutes: 0 is labelled as the programme's start, and 30, for
                // example, becomes "30 min avant". The entry equal to lead is marked selected.
                listOf(0, 5, 10, 15, 30, 60).forEach { minutes ->
                    val label = if (minutes == 0) "Au début de l’émission" else "$minutes min avant"
                    Action(label, { lead = minutes }, selected = lead == minutes)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                // ReminderActionSave closes the dialog only once the reminder is saved.
                scope.launch(block = ReminderActionSave(vm, media, programme, permission, leadState, openState))
            }) { Text("Programmer") }
        },
        dismissButton = { TextButton(onClick = { open = false }) { Text("Annuler") } },
    )
}

@Composable
fun ReminderListDialog(
    s: UiState,
    vm: AppViewModel,
    onPlay: (Media) -> Unit,
    onClose: () -> Unit,
) {
    val app = LocalContext.current.applicationContext as KbeApp
    val scope = rememberCoroutineScope()
    // Keyed on the profile, so a profile switch clears the old rows until the effect below reloads
    // them.
    var rows by remember(s.profile.id) { mutableStateOf(emptyList<GuideReminder>()) }
    // Bumping this counter changes a LaunchedEffect key and forces a reload. The holder is passed
    // to ReminderListRemoveLauncher so a removal can bump it.
    val refreshState = remember { mutableIntStateOf(0) }
    var refresh by refreshState
    // On return from the exact-alarm settings screen, the list reloads and restore(true) runs on
    // the app's persistenceScope rather than this dialog's scope.
    val exact = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        refresh++
        app.persistenceScope.launch { app.guideReminders.restore(true) }
    }
    val notifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        refresh++
    }
    // Any change of profile, guide revision or refresh restarts the load, and Compose cancels the
    // previous run.
    LaunchedEffect(s.profile.id, s.guideRevision, refresh) { rows = vm.reminders() }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Mes rappels") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Les rappels sont synchronisés avec le profil. L’appareil doit rester allumé ; les autorisations du système restent nécessaires.",
                    color = Ink.muted,
                )
                // POST_NOTIFICATIONS is a runtime permission only from API 33. The check runs on
                // each recomposition, so after a grant the refresh bump hides this button.
                if (Build.VERSION.SDK_INT >= 33 &&
                    ContextCompat.checkSelfPermission(
                        app,
                        Manifest.permission.POST_NOTIFICATIONS,
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    Action("Autoriser les notifications", {
                        notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
                    })
                }
                if (!app.guideReminders.exactAvailable()) {
                    Action("Autoriser les rappels précis", {
                        // Some devices have no activity for this settings action, and launch then
                        // throws; the user gets a message instead.
                        try {
                            exact.launch(
                                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                                    .setData(Uri.parse("package:${app.packageName}")),
                            )
                        } catch (e: Exception) {
                            vm.message("Ce réglage n’est pas proposé par cet appareil.")
                        }
                    })
                }
                if (rows.isEmpty()) {
                    Text("Choisissez une émission future dans le guide pour créer un rappel.", color = Ink.muted)
                }
                LazyColumn(Modifier.heightIn(max = 350.dp)) {
                    // Rows are keyed by entity so items keep their identity across reloads;
                    // LazyColumn requires these keys to be unique within the list.
                    items(rows, key = { it.entity }) { row ->
                        Column(Modifier.padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text("${row.programme.title} · ${row.channel}")
                            Text("${recordingDate(row.programme.start)} · ${row.status}", color = Ink.muted)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // onClose is passed along so the launcher can close the list when
                                // playback is requested.
                                Action("Regarder", ReminderListPlayLauncher(scope, onPlay, vm, row, onClose))
                                Action("Supprimer", ReminderListRemoveLauncher(scope, vm, row, refreshState))
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("Fermer") } },
    )
}
