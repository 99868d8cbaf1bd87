/*
 * Renders a storage summary panel inside a lazy grid cell: used and free space, the video count, a
 * quota picker, a picker for automatic cleanup of watched videos, and two bulk-removal buttons.
 * Each chip calls saveSettings, which applies one change to the active profile's stored settings
 * on the app's persistence scope. The chips show the change only after state.settings is
 * refreshed. The removal buttons delete nothing themselves; they put the chosen rows into the
 * shared removeState.
 */
package com.teltalia.ui

import android.content.Context
import com.teltalia.KbeApp
import com.teltalia.data.Settings
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.teltalia.recording.LiveRecorder
import com.teltalia.recording.LocalRecording

internal class SpaceSummaryItem(
    private val space: LiveRecorder.VideoSpace,
    private val state: UiState,
    private val context: Context,
    private val rows: List<LocalRecording>,
    private val removeState: MutableState<List<LocalRecording>>,
) {
@Composable
operator fun invoke(itemScope: LazyGridItemScope) {
        
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Text("${recordingSize(space.used)} utilisés · ${recordingSize(space.free)} libres", color = Ink.text)
            Text("${space.count} vidéo(s) pour ce profil", color = Ink.muted)
            val quota = state.settings.videoQuotaGiB
            // A quota of 0 or below shows "Sans limite"; a positive quota is truncated for
            // display, so 2.5 shows "2 Go".
            Text("Limite : " + if (quota > 0f) "${quota.toInt()} Go" else "Sans limite", color = Ink.text)
            // Zero is the no-limit choice; every other value is a whole number of gigabytes.
            val quotas = listOf(0, 1, 2, 5, 10, 20, 50, 100)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The chip whose value equals the truncated quota is selected: 2.5 selects "2 Go",
                // and 0.5 selects "Sans limite". The chips show the newly saved value once the
                // settings flow brings it into state.
                items(quotas) { q ->
                    ChoiceChip(if (q == 0) "Sans limite" else "$q Go", state.settings.videoQuotaGiB.toInt() == q) { saveSettings(context, state) { it.copy(videoQuotaGiB = q.toFloat()) } }
                }
            }
            Text("Suppression automatique des vidéos vues", color=Ink.text)
            // Days after which watched videos are removed automatically; 0 is shown as "Jamais".
            val retentions = listOf(0, 1, 3, 7, 14, 30, 90)
            // A chip is selected only when cleanupDays matches its value exactly, so a stored
            // value such as 5 leaves no chip selected.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { items(retentions) { d->ChoiceChip(if(d==0)"Jamais" else "$d jours", state.settings.cleanupDays==d){saveSettings(context, state) { it.copy(cleanupDays = d) }}} }
            // Only watched rows are offered, and the button is disabled when none are watched.
            Action("Supprimer les vidéos vues", onClick = { removeState.value = rows.filter { it.watched } }, enabled = rows.any { it.watched })
            // Offers every row, and the button is disabled when the list is empty.
            Action("Supprimer toutes mes vidéos", onClick = { removeState.value = rows }, enabled = rows.isNotEmpty())
        }
    }
}

/** Saves one change to the active profile's stored settings; the settings flow updates state. */
private fun saveSettings(context: Context, state: UiState, change: (Settings) -> Settings) {
    // The cast throws if the application context is not a KbeApp.
    val app = context.applicationContext as KbeApp
    // The change is applied to the settings for the current profile id and saved in a coroutine,
    // so this returns before the save finishes.
    app.persistenceScope.launch { app.workspace.settings.let { it.save(change(it.forProfile(state.profile.id))) } }
}
