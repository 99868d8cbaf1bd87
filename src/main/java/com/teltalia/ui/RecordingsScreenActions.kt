/*
 * Renders three bulk download-job buttons in a grid item, one alone on the first line and two side
 * by side below it, each sending a fixed action key through the caller's callback.
 */
package com.teltalia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
fun LazyGridItemScope.RecordingsScreenActions(
    onJobAction: (String, String) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Bulk actions pass an empty string as the job id, since they target no single job.
        Action("Effacer les terminés", { onJobAction("", "clear-completed") })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Action("Tout mettre en pause", { onJobAction("", "pause-all") })
            Action("Tout reprendre", { onJobAction("", "resume-all") })
        }
    }
}
