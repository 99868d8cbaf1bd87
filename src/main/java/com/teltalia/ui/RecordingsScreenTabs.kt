/*
 * Lays out a horizontal row of four tabs inside a grid item, passing each one the job list and the
 * shared tab state.
 */
package com.teltalia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.teltalia.recording.DownloadJob

@Composable
fun LazyGridItemScope.RecordingsScreenTabs(
    jobs: List<DownloadJob>,
    tabState: MutableState<String>
) {
    // Each pair is a key followed by its displayed label, and the destructuring in items relies on
    // that order.
    val tabs = listOf("videos" to "Vidéos", "downloads" to "Téléchargements", "storage" to "Stockage", "schedule" to "Programmations")
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(tabs) { (value, label) ->
            Tab(value, label, jobs, tabState)
        }
    }
}
