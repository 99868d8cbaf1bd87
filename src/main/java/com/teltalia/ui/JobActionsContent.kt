/*
 * Emits a download job's action buttons into a flow row, and each button passes the job id and an
 * action string to onJobAction.
 */
package com.teltalia.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import com.teltalia.recording.DownloadJob

internal class JobActionsContent(
    private val job: DownloadJob,
    private val onJobAction: (String, String) -> Unit,
) {
    @Composable
    fun FlowRowScope.Content() {
        // Jobs in these states are running or waiting, so they can be paused
        val busy = job.status in listOf("active", "saving", "queued")
        // A single toggle: a busy job offers pause, and any other status offers resume.
        Action(if (busy) "Pause" else "Reprendre", { onJobAction(job.id, if (busy) "pause" else "resume") })
        Action("Annuler", { onJobAction(job.id, "cancel") })
        if (job.status == "failed") Action("Recommencer", { onJobAction(job.id, "restart") })
        Action("En premier", { onJobAction(job.id, "prioritize") })
        // Reordering is disabled only while the job is active, so queued jobs can still move.
        Action("Monter", { onJobAction(job.id, "move-up") }, enabled = job.status != "active")
        Action("Descendre", { onJobAction(job.id, "move-down") }, enabled = job.status != "active")
    }
}
