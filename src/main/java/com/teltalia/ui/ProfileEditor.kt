/*
 * Shows a modal dialog for renaming a profile, choosing its theme and toggling which media
 * categories are visible. The name and theme are local drafts that reach the caller only through
 * onSave. Category taps go straight to onHide. The caller owns saving, error and hidden, and
 * saving locks the theme choice and both buttons.
 */
package com.teltalia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teltalia.domain.MediaKind
import com.teltalia.domain.Profile
import com.teltalia.domain.categoryHidden

@Composable
fun ProfileEditor(
    profile: Profile,
    legacyAccent: String,
    onSave: (String, String) -> Unit,
    onClose: () -> Unit,
    saving: Boolean = false,
    error: String = "",
    categories: Map<MediaKind, List<String>> = emptyMap(),
    hidden: Set<String> = emptySet(),
    onHide: (MediaKind, String) -> Unit = { _, _ -> },
) {
    // The drafts are keyed on profile.id, so they survive recomposition but start over from the
    // stored values when a different profile is passed in.
    var name by remember(profile.id) { mutableStateOf(profile.name) }
    // The starting theme comes from AppThemes.resolve, given the stored themeId and legacyAccent,
    // and only the resolved id is kept as the draft.
    var themeId by remember(profile.id) { mutableStateOf(AppThemes.resolve(profile.themeId, legacyAccent).id) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Personnaliser ${profile.name}") },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Input is capped at 40 characters, so a pasted 50-character name keeps its first
                // 40. Trimming happens only on save, so a name of only spaces leaves the save
                // button disabled.
                OutlinedTextField(value = name, onValueChange = { name = it.take(40) }, label = { Text("Nom") }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("profile-name"))
                Eyebrow("COULEURS ET STYLE")
                // Theme taps are ignored while saving, so the chosen theme cannot change during a
                // save in progress.
                ThemeChoices(selected = themeId, onChoose = { if (!saving) themeId = it })
                // Each category is shown selected while visible; a tap hides or shows it at once.
                categories.forEach { (kind, names) ->
                    Eyebrow(kindLabel(kind))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Hiding goes through onHide at once and not through onSave, so pressing
                        // Annuler does not undo it.
                        items(names) { category -> Action(category, { onHide(kind, category) }, selected = !categoryHidden(hidden, kind, category)) }
                    }
                }
                // The error text shows only when it is non-empty, and the default of "" keeps it
                // hidden.
                if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
                Text("Chaque profil conserve son propre thème, ses favoris et sa progression.", color = Ink.muted, fontSize = 12.sp)
            }
        },
        confirmButton = {
            Action(if (saving) "Enregistrement…" else "Enregistrer", { onSave(name.trim(), themeId) }, Modifier.testTag("profile-save"), primary = true, enabled = !saving && name.trim().isNotEmpty())
        },
        dismissButton = { Action("Annuler", onClose, enabled = !saving) }
    )
}
