/*
 * Polls the app's recording schedule for the current workspace owner and profile, and shows the
 * pending jobs in a dialog. The polling state loads the list on the IO dispatcher every two
 * seconds. The dialog takes those rows, keeps only pending ones ordered by start time, and hands
 * cancellation to the caller's callback.
 */
package com.teltalia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.teltalia.KbeApp
import com.teltalia.scheduling.RecordingJob
import com.teltalia.scheduling.pending

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Formats a recording timestamp as a compact localized date and time. */
internal fun recordingDate(value: Long) = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
    .format(Date(value))

/** Per profile schedule on this device, reloaded every two seconds. */
@Composable
internal fun rememberRecordingSchedule(profile: String, revision: Int = 0): State<List<RecordingJob>> {
    val app = LocalContext.current.applicationContext as KbeApp
    val owner = app.workspace.files.id
    // Changing owner, profile or revision restarts the producer, so bumping revision forces an
    // immediate reload; until the first load the state holds an empty list.
    return produceState(emptyList(), owner, profile, revision) {
        while (true) {
            // The list call runs off the main thread, and its result is assigned back in the
            // producer's context.
            value = withContext(Dispatchers.IO) { app.recordingSchedule.list(owner, profile) }
            // The loop only stops when produceState cancels its coroutine, on leaving composition
            // or on a key change.
            delay(2_000)
        }
    }
}

/** Dialog listing pending recordings, soonest first, each with a cancel action. */
@Composable
internal fun RecordingScheduleDialog(
    rows: List<RecordingJob>,
    onCancel: (RecordingJob) -> Unit,
    onClose: () -> Unit,
) {
    // sortedBy is stable, so jobs with equal start keep their incoming order.
    val pending = rows.filter { it.pending }.sortedBy { it.start }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { Action("Fermer", onClose) },
        title = { Text("Enregistrements programmés") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text("Enregistrements prévus sur cet appareil pour ce profil.", color = Ink.muted)
                if (pending.isEmpty()) Text("Aucun enregistrement prévu.", color = Ink.muted)
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    // Keying by id keeps each row tied to its job across reloads; duplicate ids
                    // make LazyColumn throw.
                    items(pending, key = { it.id }) { job ->
                        SettingsItemLayout(
                            title = job.title,
                            details = "OK ${recordingDate(job.start)} - Fin ${recordingDate(job.end)}",
                            action = { Action("Annuler", { onCancel(job) }) },
                        )
                    }
                }
            }
        },
    )
}
