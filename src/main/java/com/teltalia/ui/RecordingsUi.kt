/*
 * Renders the recordings library as one adaptive lazy grid with four tabs: videos, downloads,
 * schedule and storage. Recorder flows supply the file list, recorder state and the protection
 * flag. Files are narrowed to the current owner and profile, with adult items shown only when
 * unlocked and nothing at all for child profiles, then grouped for display. Launched effects look
 * up posters and then protect recordings, forget completed downloads, and run retention
 * maintenance. Deletion is staged in one shared list state; a non-empty list opens a confirmation
 * dialog that removes the rows and then clears the list.
 */
package com.teltalia.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.teltalia.KbeApp
import com.teltalia.domain.normalize
import com.teltalia.recording.DownloadJob
import com.teltalia.recording.LiveRecorder
import com.teltalia.recording.LocalRecording
import com.teltalia.recording.RecordingMetadata
import com.teltalia.recording.VideoDownloadState
import com.teltalia.recording.recordingGroups
import com.teltalia.recording.recordingSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * The threshold is 1_073_741_824 bytes (1024³). For example, 1_610_612_736 bytes gives "1.5 Go"
 * and 5_242_880 gives "5.0 Mo". Anything below the threshold, including zero or negative values,
 * is shown in megabytes, with the decimal separator of the default locale.
 */
internal fun recordingSize(bytes: Long) = if (bytes >= 1_073_741_824) String.format(java.util.Locale.getDefault(), "%.1f Go", bytes / 1_073_741_824.0) else String.format(java.util.Locale.getDefault(), "%.1f Mo", bytes / 1_048_576.0)

@Composable
internal fun RecordingsScreen(
    s: UiState,
    recorder: LiveRecorder,
    onOpen: (LocalRecording) -> Unit,
    download: VideoDownloadState,
    onCancelDownload: () -> Unit,
    jobs: List<DownloadJob> = emptyList(),
    onJobAction: (String, String) -> Unit = { _, _ -> }
) {
    val ctx = LocalContext.current
    val all by recorder.files.collectAsState()
    val recState by recorder.state.collectAsState()
    val protecting by recorder.protecting.collectAsState()
    val scope = rememberCoroutineScope()
    // The cast requires the application context to be KbeApp, and a null account owner becomes
    // "guest". That owner string is the key for filtering, space accounting, schedule calls and
    // deletion below.
    val owner = (ctx.applicationContext as KbeApp).accounts.owner ?: "guest"
    // Because the predicate requires a non-child profile, a child profile always gets an empty
    // list here, whatever the recorder holds.
    val files = all.filter {
        it.owner == owner && it.profile == s.profile.id &&
            !s.profile.child && (!it.adult || s.unlocked)
    }
    // Keyed on the raw recorder list, so this reruns whenever any file changes. Candidates are
    // visible files whose poster is null or blank, and the lookup runs on the IO dispatcher.
    LaunchedEffect(owner, s.profile.id, s.unlocked, all) {
        try {
            val candidates = files.filter { it.metadata?.poster.isNullOrBlank() }
            if (candidates.isNotEmpty()) {
                withContext(Dispatchers.IO) {
                    attachRecordingMetadata(ctx, candidates, recorder, s)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Poster lookup is best effort; the library is persisted either way.
        }
        val app = ctx.applicationContext as KbeApp
        // Launched in the application's persistence scope rather than the composition scope, so
        // protection keeps running after this screen leaves. It runs whether or not the poster
        // lookup succeeded.
        app.persistenceScope.launch { protectExistingRecordings(recorder, owner, s) }
    }
    // Remembered without keys, so the starting tab is chosen once: "downloads" if any job is not
    // "complete", otherwise "videos". Later job changes do not move the tab.
    val tabState = remember { mutableStateOf(if (jobs.any { it.status != "complete" }) "downloads" else "videos") }
    val tab by tabState
    val folderState = remember { mutableStateOf<String?>(null) }
    var folder by folderState
    val seasonState = remember { mutableStateOf<Int?>(null) }
    var folderSeason by seasonState
    val deletingState = remember { mutableStateOf(emptyList<LocalRecording>()) }
    var deleting by deletingState
    val schedule by rememberRecordingSchedule(s.profile.id)
    // Keyed on owner and profile, so switching either one resets the search text to empty.
    val queryState = remember(owner, s.profile.id) { mutableStateOf("") }
    val query by queryState
    // Both the combined title and series title and the trimmed query pass through normalize before
    // the substring test.
    val visibleFiles = files.filter { normalize("${it.title} ${it.metadata?.seriesTitle.orEmpty()}").contains(normalize(query.trim())) }
    // The ids passed here are filtered by owner and profile only, so adult recordings hidden by
    // the lock still count as present.
    LaunchedEffect(owner, s.profile.id, all) {
        (ctx.applicationContext as KbeApp).videoDownloads.forgetCompleted(
            owner, s.profile.id, all.filter { it.owner == owner && it.profile == s.profile.id }.map { it.id }.toSet()
        )
    }
    val groups = recordingGroups(visibleFiles)
    // This is null when no folder is open, or when the open folder's key no longer matches a
    // group, for example after deletion or a search that excludes it. The screen then falls back
    // to the library view even though the folder state keeps its value.
    val currentGroup = groups.firstOrNull { it.key == folder }
    val free = recorder.space(owner, s.profile.id)
    val retentionDays = s.settings.cleanupDays
    // Reruns when the cleanup days setting changes and skips child profiles, so they get no
    // maintenance pass from this screen.
    LaunchedEffect(owner, s.profile.id, retentionDays) {
        if (!s.profile.child) withContext(Dispatchers.IO) { maintainRecordings(recorder, owner, s) }
    }

    fun open(row: LocalRecording) = onOpen(row)

    // Protected recordings are never handed to other apps.
    fun share(context: Context, row: LocalRecording) {
        // Returns silently for protected rows, so the menu action does nothing and shows no toast.
        if (row.protectedKey != null) return
        try {
            val uri: Uri = recorder.readableUri(row)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = row.mediaType
                putExtra(Intent.EXTRA_STREAM, uri)
                // The read grant plus the clip data let the chooser and the receiving app open the
                // URI without holding storage permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                clipData = ClipData.newRawUri(row.title, uri)
            }
            context.startActivity(Intent.createChooser(intent, "Partager la vidéo"))
        } catch (e: Exception) {
            // Any failure, whether resolving the URI or starting the chooser, ends here as a long
            // toast.
            Toast.makeText(context, "Ce fichier ne peut pas être partagé.", Toast.LENGTH_LONG).show()
        }
    }

    // Columns adapt to a 148 dp minimum width. Every item except the library's group tiles spans
    // the full line through maxLineSpan.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(148.dp),
        modifier = Modifier
            .fillMaxSize()
            .testTag("recordings-list"),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text("Médiathèque", style = MaterialTheme.typography.titleLarge)
        }
        if (s.profile.child) {
            item(span = { GridItemSpan(maxLineSpan) }) { Text("Les enregistrements sont réservés aux adultes.") }
        } else {
            item(span = { GridItemSpan(maxLineSpan) }) {
                RecordingsScreenTabs(jobs, tabState)
            }
            // Search shows only on the videos tab, but its query still filters the groups listed
            // in the storage tab.
            if (tab == "videos") item(span = { GridItemSpan(maxLineSpan) }) {
                RecordingsScreenSearch(queryState, visibleFiles, folderState, seasonState)
            }
            if (protecting) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Surface(color = MaterialTheme.colorScheme.tertiaryContainer) { Text("Protection en cours avant suppression définitive.", modifier = Modifier.padding(12.dp)) }
                }
            }
            // The videos tab has no branch of its own and is handled by the else branch, which
            // shows either an open folder or the sectioned library.
            when (tab) {
                "downloads" -> {
                    item(span = { GridItemSpan(maxLineSpan) }) { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("Téléchargements", style = MaterialTheme.typography.titleSmall)
                        RecordingsScreenActions(onJobAction)
                        WifiOnlyRow(s, ctx)
                    } }
                    item(span = { GridItemSpan(maxLineSpan) }) { Text("Dossier: ${ctx.getExternalFilesDir(null)?.absolutePath.orEmpty()}/${s.profile.id}", style = MaterialTheme.typography.bodySmall) }
                    item(span = { GridItemSpan(maxLineSpan) }) { Spacer(Modifier.height(1.dp).fillMaxWidth().background(MaterialTheme.colorScheme.outlineVariant)) }
                    // The header rows above this still show when the list is empty.
                    if (jobs.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { Text("Aucun téléchargement") }
                    // An unknown total (zero or negative) divides by 1 instead of zero, so the bar
                    // shows bytes over 1.
                    items(jobs, key = { it.id }, span = { GridItemSpan(maxLineSpan) }) { job -> Card { Column(Modifier.fillMaxWidth().padding(12.dp)) { Text(job.title, maxLines = 1, overflow = TextOverflow.Ellipsis); Text("${job.status} · ${job.message} ${if (job.bytes > 0) "· ${recordingSize(job.bytes)}" else ""}"); if (job.status == "active") androidx.compose.material3.LinearProgressIndicator(progress = { job.bytes.toFloat() / (job.total.takeIf { it > 0 } ?: 1L) }, modifier = Modifier.fillMaxWidth(), strokeCap = androidx.compose.ui.graphics.StrokeCap.Round); Row(verticalAlignment = Alignment.CenterVertically) { Text("Wi-Fi uniquement"); Spacer(Modifier.weight(1f)); Switch(job.wifiOnly ?: s.settings.downloadWifiOnly, WifiToggleAction(onJobAction, job)) }; androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { with(JobActionsContent(job, onJobAction)) { Content() } } } } }
                }
                "schedule" -> {
                    if (schedule.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { Text("Aucun enregistrement planifié") }
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text("Planifications", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                            // Enabled only when at least one entry is outside the three active
                            // statuses, meaning there is history to clear.
                            TextButton({ scope.launch { ClearHistoryAction(ctx, owner, s)() } }, enabled = schedule.any { it.status !in listOf("scheduled", "starting", "running") }) { Text("Effacer l’historique") }
                        }
                    }
                    // Active entries sort by ascending id and history by descending id, so the two
                    // lists run in opposite id order.
                    val upcoming = schedule.filter { it.status in listOf("scheduled", "starting", "running") }.sortedBy { it.id }
                    val history = schedule.filter { it.status !in listOf("scheduled", "starting", "running") }.sortedByDescending { it.id }
                    for ((title, rows) in listOf("À venir" to upcoming, "Historique" to history)) {
                        item(span = { GridItemSpan(maxLineSpan) }) { Text("$title (${rows.size})", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary) }
                        // Only the upcoming list gets an empty message; an empty history shows
                        // just its header with a count of 0.
                        if (title == "À venir" && rows.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { Text("Rien d’à venir") }
                        // The first 16 characters of the local date-time give "yyyy-MM-ddTHH:mm".
                        // Rows with status "scheduled" offer no remove button.
                        items(rows, key = { it.id }, span = { GridItemSpan(maxLineSpan) }) { job -> Card { Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text(job.channel.ifBlank { job.title }, maxLines = 1, overflow = TextOverflow.Ellipsis); Text("Démarrage ${java.time.Instant.ofEpochMilli(job.start).atZone(java.time.ZoneId.systemDefault()).toLocalDateTime().toString().substring(0,16)} · Fin ${java.time.Instant.ofEpochMilli(job.end).atZone(java.time.ZoneId.systemDefault()).toLocalTime()}"); Text("État: ${job.status}"); Row(verticalAlignment = Alignment.CenterVertically) { Text("ID #${job.id}", style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f)); if (job.status != "scheduled") IconButton({ scope.launch { (ctx.applicationContext as KbeApp).recordingSchedule.clearHistory(owner, s.profile.id, job.id) } }) { Icon(Icons.Filled.Close, "Supprimer") } } } } }
                    }
                }
                "storage" -> {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Répertoire: ${ctx.getExternalFilesDir(null)?.absolutePath.orEmpty()}/${s.profile.id}\nEspace disponible: ${recordingSize(free.free)}\nUtilisé: ${recordingSize(free.used)}")
                        }
                    }
                    // SpaceSummaryItem returns something callable that is invoked with the grid
                    // item scope, so it can use item-scoped modifiers.
                    item(span = { GridItemSpan(maxLineSpan) }) { SpaceSummaryItem(free, s, ctx, files, deletingState)(this) }
                    items(groups, key = { it.key }, span = { GridItemSpan(maxLineSpan) }) { group -> StorageGroupRow(group, GroupRemoveAction(group, deletingState)) }
                }
                else -> if (currentGroup != null) {
                    // The back callback clears both folder and season, so reopening any folder
                    // starts unfiltered. The delete callback stages the rows it passes for the
                    // dialog.
                    item(span = { GridItemSpan(maxLineSpan) }) { FolderHeader(currentGroup, folderSeason, { folder = null; folderSeason = null }, { folderSeason = it }, { deleting = it }) }
                    // A missing season or episode sorts as 0, so such rows come first. For
                    // example, rows S1E2, one without metadata, and S1E1 order as the one without
                    // metadata, S1E1, S1E2.
                    val groupRows = currentGroup.rows.filter { folderSeason == null || it.metadata?.season == folderSeason }.sortedWith(compareBy<LocalRecording> { it.metadata?.season ?: 0 }.thenBy { it.metadata?.episode ?: 0 })
                    items(groupRows, key = { it.id }, span = { GridItemSpan(maxLineSpan) }) { row -> RecordingRow(row, { open(row) }, { deleting = listOf(row) }) }
                } else {
                    // Checks files rather than visibleFiles, so a search with no matches shows no
                    // empty message, only missing sections.
                    if (files.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { Text("Bibliothèque vide") }
                    for (section in listOf("Films", "Séries", "Télévision", "Autres enregistrements")) {
                        // A group's section comes from its first row's metadata, which requires
                        // every group to have at least one row. Groups whose section is not one of
                        // these four names are not listed.
                        val sectionGroups = groups.filter { recordingSection(it.rows.first().metadata) == section }
                        if (sectionGroups.isNotEmpty()) {
                            item(key = section, span = { GridItemSpan(maxLineSpan) }) { Text(section, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp, bottom = 2.dp)) }
                            // These items set no span, so each group takes a single adaptive cell
                            // and groups fill rows side by side.
                            items(sectionGroups, key = { it.key }) { group ->
                                var focused by remember { mutableStateOf(false) }
                                // Focus and menu flags are remembered per grid item, keyed by the
                                // group key through the item key.
                                var menu by remember { mutableStateOf(false) }
                                // Series open their folder, single recordings start playing.
                                fun select(row: LocalRecording) {
                                    if (group.series) {
                                        folder = group.key
                                        folderSeason = null
                                    } else {
                                        open(row)
                                    }
                                }
                                // Open, share and the single-item case all use the group's first
                                // row, while delete stages every row in the group.
                                RecordingGroupRow(group, focused, menu, { focused = it }, { menu = it }, { select(group.rows.first()) }, { share(ctx, group.rows.first()) }, { deleting = group.rows })
                            }
                        }
                    }
                }
            }
            // The recorder's status message shows at the end of every tab except for child
            // profiles.
            if (recState.message.isNotBlank()) item(span = { GridItemSpan(maxLineSpan) }) { Surface(color = MaterialTheme.colorScheme.surfaceVariant, shape = MaterialTheme.shapes.small) { Text(recState.message, modifier = Modifier.padding(10.dp), style = MaterialTheme.typography.bodySmall) } }
        }
    }
    // Confirming removes rows one at a time, calling removeVideos once per id in sequence inside
    // the composition scope. The list is cleared only after all calls return, so the dialog stays
    // open meanwhile. The freed size shown is the sum of the rows' byte counts.
    deleting.takeIf { it.isNotEmpty() }?.let { rows -> AlertDialog({ deleting = emptyList() }, { Action("Supprimer", { scope.launch { rows.forEach { recorder.removeVideos(setOf(it.id), owner, s.profile.id, s.unlocked) }; deleting = emptyList() } }) }, dismissButton = { Action("Annuler", { deleting = emptyList() }) }, title = { Text("Supprimer ${rows.size} vidéo(s) ?") }, text = { Text("${recordingSize(rows.sumOf { it.bytes })} seront libérés sur cet appareil.") }) }
}
