/*
 * Shows a single-line search field inside a grid item, with a notice below it when a non-blank
 * query finds nothing; the caller supplies matched, and this code only writes the shared states.
 */
package com.teltalia.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.teltalia.recording.LocalRecording

@Composable
fun LazyGridItemScope.RecordingsScreenSearch(
    queryState: MutableState<String>,
    matched: List<LocalRecording>,
    folderState: MutableState<String?>,
    seasonState: MutableState<Int?>
) {
    // Every edit also resets the folder and season states to null, dropping any earlier selection.
    OutlinedTextField(
        value = queryState.value,
        onValueChange = {
            queryState.value = it
            folderState.value = null
            seasonState.value = null
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Rechercher") },
        singleLine = true
    )
    // A query of only spaces counts as blank, so no notice appears even if matched is empty.
    if (queryState.value.isNotBlank() && matched.isEmpty()) {
        Text("Aucune vidéo ne correspond à cette recherche.", color = Ink.muted)
    }
}
