/*
 * Lets the user reorder and hide the home rails of the current profile, and pick a performance
 * mode for this device. When the dialog opens, the rail order and the hidden ids are copied from
 * settings into local MutableState. Row actions change that shared state, and only the confirm
 * button writes it back through vm.settings as comma-joined strings. The performance section
 * applies its mode on its own, replacing the image loader and relaunching MainActivity.
 */
package com.teltalia.ui

import android.content.Intent
import coil.Coil
import com.teltalia.KbeApp
import com.teltalia.MainActivity
import com.teltalia.domain.HomeSection
import com.teltalia.domain.homeHidden
import com.teltalia.domain.homeOrder
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable fun HomeCustomization(s: UiState, vm: AppViewModel, showButton: Boolean = true, initiallyOpen: Boolean = false, onClose: () -> Unit = {}) {
    // Keyed on the profile id, so switching profiles resets the dialog to initiallyOpen.
    var open by remember(s.profile.id) { mutableStateOf(initiallyOpen) }
    if (showButton) Action("Personnaliser l’accueil", { open = true }, Modifier.testTag("customize-home"))
    if (open) {
        // These states are remembered inside the open branch, so closing the dialog drops any
        // unsaved edits and reopening reads the saved settings again.
        val order = remember(s.profile.id) { mutableStateOf(homeOrder(s.settings.homeOrder)) }
        val hidden = remember(s.profile.id) { mutableStateOf(homeHidden(s.settings.homeHidden)) }
        // The first argument handles dismissal from outside the dialog or by back, and closes
        // without saving, the same as Annuler. On confirm, rails a then b become "a,b".
        AlertDialog(
            { open = false; onClose() },
            confirmButton = { Action("Enregistrer", { vm.settings(s.settings.copy(homeOrder = order.value.joinToString(",") { rail -> rail.id }, homeHidden = hidden.value.joinToString(","))); open = false; onClose() }, primary = true) },
            dismissButton = { Action("Annuler", { open = false; onClose() }) },
            title = { Text("Personnaliser l'accueil", color = Ink.text) },
            text = { LazyColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item { Text("Réordonnez ou masquez les rangées de votre profil. Vos réglages sont sauvegardés après validation.", color = Ink.muted, style = MaterialTheme.typography.bodySmall) }
                // Rows are keyed by rail id, so Compose keeps each row's identity when it moves
                // position.
                itemsIndexed(order.value, key = { _, rail -> rail.id }) { index, rail ->
                    HomeCustomizationItem(order, hidden, index, rail)
                }
                item { with(HomeCustomizationRestoreItem(order, hidden)) { Content() } }
                item { DevicePerformanceControls() }
            } }
        )
    }
}

/** One rail of the editor: its title, show / hide, and move up / down. */
@Composable private fun HomeCustomizationItem(order: MutableState<List<HomeSection>>, hidden: MutableState<Set<String>>, index: Int, rail: HomeSection) {
    // A rail is shown unless its id is in the hidden set.
    val visible = rail.id !in hidden.value
    Row(Modifier.fillMaxWidth().testTag("home-rail-${rail.id}"), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(rail.title, Modifier.weight(1f), color = if (visible) Ink.text else Ink.muted)
        // The toggle is given the new visibility, the opposite of the current one.
        Action(if (visible) "Masquer" else "Afficher", { HomeCustomizationVisibilityToggle(rail, hidden)(!visible) })
        // The first row gets no up arrow and the last row gets no down arrow, so moves stay inside
        // the list.
        if (index > 0) Action("↑", HomeCustomizationMoveUpAction(order, index))
        if (index < order.value.lastIndex) Action("↓", HomeCustomizationMoveDownAction(order, index))
    }
}

@Composable fun DevicePerformanceControls() {
    val context = LocalContext.current
    // This cast fails unless the application class is KbeApp.
    val app = context.applicationContext as KbeApp
    // Holds the pending choice, which starts from the stored mode.
    var mode by remember { mutableStateOf(app.performance.mode) }
    var changed by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle("Performances de cet appareil"); Text("Le mode automatique adapte les images et les caches aux ressources disponibles.", color = Ink.muted)
        Text(if (app.performance.current.light) "Adaptation actuelle : légère" else "Adaptation actuelle : complète", color = Ink.muted)
        // Picking the stored mode again sets changed to false, which hides the apply button.
        listOf("auto" to "Automatique", "light" to "Léger", "full" to "Complet").forEach { (id, label) -> Action(label, { mode = id; changed = mode != app.performance.mode }, selected = mode == id) }
        if (changed) Action("Appliquer et rouvrir l’application", {
            // The memory cache is cleared and a new image loader is built so that images follow
            // the new mode.
            app.performance.set(mode); Coil.imageLoader(context).memoryCache?.clear(); Coil.setImageLoader(app.newImageLoader())
            // CLEAR_TASK together with NEW_TASK replaces the current task with a fresh
            // MainActivity. The trailing Unit makes the lambda return Unit.
            context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)); Unit
        }, primary = true)
    }
}
