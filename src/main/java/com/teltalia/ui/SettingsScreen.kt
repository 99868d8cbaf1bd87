/*
 * Renders the settings screen as one scrolling list built from UiState, and sends every change to
 * AppViewModel. Child profiles get a shorter list with no sync, parental-control or data sections.
 * Remembered flags decide which dialog appears after the list: the PIN or unlock dialog, the
 * programme-erase confirmation, or the personal-group dialog. Export and import go through the
 * system document pickers, do file I/O on Dispatchers.IO and report the outcome through
 * vm.message. Settings edits copy the current settings with one field changed and pass the result
 * to vm.settings.
 */
package com.teltalia.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teltalia.domain.Media
import com.teltalia.domain.PersonalGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onSources and onProfiles are passed unchanged to their buttons, so any navigation happens in the
 * caller.
 */
@Composable
fun SettingsScreen(s: UiState, vm: AppViewModel, onSources: () -> Unit, onProfiles: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These flags use remember rather than rememberSaveable, so an open dialog and a half-typed
    // PIN are lost on configuration change.
    var showPin by remember { mutableStateOf(false) }
    var showUnlock by remember { mutableStateOf(false) }
    // pinValue is shared by the set-PIN and unlock dialogs, and both the Valider and Annuler
    // buttons clear it.
    var pinValue by remember { mutableStateOf("") }
    var confirmErase by remember { mutableStateOf(false) }
    var selectedGroup by remember { mutableStateOf<PersonalGroup?>(null) }

    // A null uri means the picker was cancelled and nothing happens. The success message is shown
    // only after the UTF-8 bytes are written. Any exception, including a null stream hitting !!,
    // shows the failure message instead.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri -> uri?.let { scope.launch { try { val json = vm.export(); withContext(Dispatchers.IO) { context.contentResolver.openOutputStream(it)!!.use { out -> out.write(json.toByteArray()) } }; vm.message("Données locales exportées.") } catch (e: Exception) { vm.message("L’export a échoué.") } } } }
    // The whole file is read into one string off the main thread before vm.import runs. A read
    // error and an exception thrown by vm.import both end in the same "cannot be read" message.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> uri?.let { scope.launch { try { vm.import(withContext(Dispatchers.IO) { context.contentResolver.openInputStream(it)!!.use { input -> input.readBytes().decodeToString() } }) } catch (e: Exception) { vm.message("Ce fichier ne peut pas être lu.") } } } }

    // Every lambda below copies from this snapshot, so each change builds on the settings as of
    // the last composition.
    val settings = s.settings
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 24.dp).testTag("settings-list"),
        contentPadding = PaddingValues(bottom = 36.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text("Réglages", color = Ink.text, fontSize = 34.sp, fontWeight = FontWeight.Black) }

        item { Text("Sources et compte", color = Ink.teal, fontSize = 13.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(top = 12.dp)) }
        if (!s.profile.child) {
            // While s.busy is non-empty the button shows the progress label and is disabled, so
            // retrySources cannot be started twice.
            item { Action(if (s.busy.isNotEmpty()) "Synchronisation…" else "Actualiser maintenant", vm::retrySources, primary = true, enabled = s.busy.isEmpty()) }
            // The periodic refresh interval (shared by profiles); saving reschedules RefreshWorker.
            item { ChoiceRow(listOf("0" to "Jamais", "6" to "Toutes les 6 h", "12" to "Toutes les 12 h", "24" to "Chaque jour"), settings.syncHours.toString()) { vm.settings(settings.copy(syncHours = it.toInt())) } }
        }
        item { Action("Modifier les sources personnalisées", onSources, Modifier.fillMaxWidth()) }
        if (s.indexing && !s.profile.child) {
            item { Text("Indexation des sources en cours…", color = Ink.muted, fontSize = 12.sp) }
        }
        if (s.metadata.total > 0 && !s.profile.child) {
            item { Text("Métadonnées : ${s.metadata.total} fiche(s)", color = Ink.muted, fontSize = 12.sp) }
        }

        item { Text("Préférences de lecture", color = Ink.teal, fontSize = 13.sp, fontWeight = FontWeight.Black) }
        // The toggle is on only when audioLanguage is exactly "fr". Switching it off clears the
        // language instead of storing another code.
        item { ToggleSetting("Préférer la VF", "Si aucune audio n’est choisie sur un titre", settings.audioLanguage == "fr") { vm.settings(settings.copy(audioLanguage = if (it) "fr" else "")) } }
        item { with(AutoplayToggleItem(settings, vm)) { invoke() } }
        item { with(LivePreviewToggleItem(settings, vm)) { invoke() } }

        item { Action("Gestion des profils", onProfiles, Modifier.fillMaxWidth()) }

        if (!s.profile.child) {
            item { Text("Contrôle parental", color = Ink.teal, fontSize = 13.sp, fontWeight = FontWeight.Black) }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The same dialog both creates and changes the PIN; the label only reflects
                    // whether a hash is stored.
                    Action(if (s.profile.pinHash.isEmpty()) "Créer un code PIN" else "Modifier le code PIN", { showPin = true })
                    // Unlocking is offered only when a PIN exists and the session is locked.
                    // Locking replaces it once s.unlocked is true.
                    if (s.profile.pinHash.isNotEmpty() && !s.unlocked) Action("Déverrouiller", { showUnlock = true }, primary = true)
                    if (s.unlocked) Action("Verrouiller", { vm.lock() }, primary = true)
                }
            }
        }

        item { Text("Groupes personnels", color = Ink.teal, fontSize = 13.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(top = 12.dp)) }
        if (s.groups.isEmpty()) {
            item { Text("Aucun groupe personnel", color = Ink.muted, fontSize = 12.sp) }
        }
        // Tapping a row stores that group as the dialog target. The dialog looks up a fresher copy
        // by id when it opens.
        items(s.groups.size) { index ->
            val group = s.groups[index]
            Action("${group.name}  ·  ${group.mediaIds.size} fiche(s)", { selectedGroup = group }, Modifier.fillMaxWidth())
        }

        if (!s.profile.child) {
            item { Text("Données", color = Ink.teal, fontSize = 13.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(top = 12.dp)) }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The name is only a suggestion; the user picks the final location in the
                    // picker.
                    Action("Exporter les données locales", { exportLauncher.launch("media-backup.json") })
                    Action("Importer un backup", { importLauncher.launch(arrayOf("application/json")) })
                    // Clearing the programme waits for the confirmation dialog below.
                    Action("Nettoyer la programmation", { confirmErase = true })
                }
            }
        }
    }

    // One dialog serves both modes. If both flags were set, the unlock mode wins for the title and
    // the confirm action.
    if (showPin || showUnlock) {
        AlertDialog(
            onDismissRequest = { showPin = false; showUnlock = false },
            confirmButton = {
                Action("Valider", {
                    // The digits go to the view model exactly as typed. The 4-digit minimum in the
                    // title is not checked on this screen.
                    if (showUnlock) vm.unlock(pinValue) else vm.setPin(pinValue)
                    pinValue = ""; showPin = false; showUnlock = false
                })
            },
            dismissButton = { Action("Annuler", { showPin = false; showUnlock = false; pinValue = "" }) },
            title = { Text(if (showUnlock) "Déverrouiller cette session" else "Code PIN · 4 à 12 chiffres") },
            text = {
                OutlinedTextField(
                    value = pinValue,
                    onValueChange = { pinValue = it.filter(Char::isDigit).take(12) },
                    label = { Text("Code PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
            },
        )
    }
    if (confirmErase) {
        AlertDialog(
            onDismissRequest = { confirmErase = false },
            confirmButton = { Action("Nettoyer", { vm.clearEpg(); confirmErase = false }) },
            dismissButton = { Action("Annuler", { confirmErase = false }) },
            title = { Text("Nettoyer la programmation ?") },
            text = { Text("La programmation enregistrée sur cet appareil sera supprimée.") },
        )
    }
    selectedGroup?.let { groupDraft ->
        // Prefer the current version of the group from the state, fall back to the one that was opened
        val group = s.groups.find { it.id == groupDraft.id } ?: groupDraft
        // The list starts empty and restarts whenever mediaIds changes, for example after a
        // reorder. Ids for which db.media returns null are skipped, so the row count can be lower
        // than the "fiche(s)" count.
        val members by produceState(emptyList<Media>(), group.mediaIds) { value = withContext(Dispatchers.IO) { group.mediaIds.mapNotNull(vm.repo.db::media) } }
        AlertDialog(
            onDismissRequest = { selectedGroup = null },
            confirmButton = { Action("Fermer", { selectedGroup = null }) },
            dismissButton = { Action("Supprimer le groupe", { vm.deleteGroup(group); selectedGroup = null }) },
            title = { Text(group.name) },
            text = {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(members.size) { index ->
                        val media = members[index]
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(media.title, Modifier.weight(1f), color = Ink.text, maxLines = 1)
                            // The reorder callbacks are built per row from the view model, the
                            // current group and that media item.
                            Action("↑", MoveUpAction(vm, group, media))
                            Action("↓", MoveDownAction(vm, group, media))
                        }
                    }
                }
            },
        )
    }
}

/**
 * Stateless row: the button label mirrors value, and a tap passes !value to onChange. The label
 * changes only if the caller stores the new value and recomposes.
 */
@Composable
internal fun ToggleSetting(title: String, detail: String, value: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            Text(title, color = Ink.text, fontSize = 15.sp)
            Text(detail, color = Ink.muted, fontSize = 12.sp)
        }
        Action(if (value) "Activé" else "Désactivé", { onChange(!value) }, selected = value)
    }
}

/**
 * Each option is a (key, label) pair. The label is shown, the key is compared with selected to
 * highlight one chip, and the key is what onSelect receives.
 */
@Composable
private fun ChoiceRow(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    LazyRow(contentPadding = PaddingValues(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(options.size) { index ->
            val option = options[index]
            Action(option.second, { onSelect(option.first) }, selected = option.first == selected)
        }
    }
}
