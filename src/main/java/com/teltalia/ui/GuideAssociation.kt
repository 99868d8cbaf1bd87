/*
 * Adds a TV-guide association action for a media item and a dialog for picking or clearing its
 * guide entry. While the dialog is open, a debounced effect loads the mapping for the current
 * query. Choosing an entry saves it through the view model and closes the dialog. The dialog state
 * is keyed on the media id, so it resets when another item is shown.
 */
package com.teltalia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.unit.dp

import com.teltalia.data.GuideMappingResult;
import com.teltalia.data.Repository
import com.teltalia.domain.Media

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun GuideAssociation(s: UiState, vm: AppViewModel, media: Media) {
    // Child profiles and the "kbe-demo-v1" source get no action at all.
    if (s.profile.child || media.sourceId == "kbe-demo-v1") return
    var open by remember(media.id) { mutableStateOf(false) }
    var query by remember(media.id) { mutableStateOf("") }
    var mapping by remember(media.id) { mutableStateOf<GuideMappingResult?>(null) }
    val scope = rememberCoroutineScope()

    // An empty hash restores the automatic association.
    fun choose(hash: String) {
        scope.launch {
            try {
                vm.associateGuide(media, hash)
                open = false
                vm.message("Association du guide enregistrée.")
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that a stopped scope is not reported to the user as
                // a failure.
                throw error
            } catch (error: Exception) {
                vm.message(Repository.safeError(error))
            }
        }
    }

    // A change to any of these keys cancels the running effect and restarts it, so the 200 ms
    // delay debounces typing: only a query left unchanged for 200 ms reaches guideMapping. A
    // change to s.guideRevision also reloads the list.
    LaunchedEffect(open, query, s.guideRevision) {
        if (open) {
            delay(200)
            try { mapping = vm.guideMapping(media, query) }
            catch (error: CancellationException) { throw error }
            catch (_: Exception) { vm.message("Le guide est indisponible.") }
        }
    }
    Action("Associer le guide TV", { open = true })
    if (open) AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = { TextButton(onClick = { open = false }) { Text("Fermer") } },
        title = { Text("Guide de ${media.title}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                // Shows the chosen label only when selected is non-null and not blank; a blank
                // hash means the automatic association.
                Text(if (mapping?.selected?.isNullOrBlank() == false) "Association choisie : ${mapping?.label}" else "Association automatique", color = Ink.muted)
                OutlinedTextField(query, { query = it }, label = { Text("Rechercher") })
                LazyColumn(Modifier.heightIn(max = 230.dp)) {
                    // Entry ids serve as list keys, so they must be unique within one mapping.
                    items(mapping?.entries.orEmpty(), key = { it.id }) { entry ->
                        Action(entry.label, { choose(entry.id) }, selected = entry.id == mapping?.selected)
                    }
                }
                // A null mapping, before the first load finishes, shows neither entries nor this
                // notice.
                if (mapping?.entries?.isEmpty() == true) Text("Aucune entrée correspondante dans le guide importé.", color = Ink.muted)
                // Offered only when the media's source is among the known sources.
                s.sources.find { it.id == media.sourceId }?.let { Action("Importer / actualiser le guide", { vm.epg(it) }) }
                Action("Revenir à l’association automatique", { choose("") })
            }
        },
    )
}
