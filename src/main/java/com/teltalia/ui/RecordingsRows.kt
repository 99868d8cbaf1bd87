package com.teltalia.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.teltalia.recording.DownloadJob
import com.teltalia.recording.LocalRecording
import com.teltalia.recording.RecordingGroup

// Row pieces of the Médiathèque (RecordingsScreen) and the small setting rows it shares.

/** One tab of RecordingsScreenTabs; the downloads tab counts the jobs not yet complete. */
@Composable
internal fun Tab(value: String, label: String, jobs: List<DownloadJob>, tabState: MutableState<String>) {
    val pending = jobs.count { it.status != "complete" }
    Action(if (value == "downloads" && pending > 0) "$label ($pending)" else label, { tabState.value = value }, selected = tabState.value == value)
}

/** A selectable chip. */
@Composable
internal fun ChoiceChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Action(label, onClick, selected = selected)
}

/** Title and details on the left, one action on the right. */
@Composable
internal fun SettingsItemLayout(title: String, details: String, action: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Ink.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (details.isNotEmpty()) Text(details, color = Ink.muted, fontSize = 12.sp)
        }
        action()
    }
}

/** One storage line: group title, count and size, with a delete action for all its rows. */
@Composable
internal fun StorageGroupRow(group: RecordingGroup, onDelete: () -> Unit) {
    SettingsItemLayout(group.title, "${group.rows.size} vidéo(s) · ${recordingSize(group.rows.sumOf { it.bytes })}") {
        Action("Supprimer", onDelete)
    }
}

/** Header of an open series folder: back, title, season filter and delete of the shown rows. */
@Composable
internal fun FolderHeader(
    group: RecordingGroup,
    season: Int?,
    onBack: () -> Unit,
    onSeason: (Int?) -> Unit,
    onDelete: (List<LocalRecording>) -> Unit,
) {
    val seasons = group.rows.mapNotNull { it.metadata?.season }.distinct().sorted()
    val shown = group.rows.filter { season == null || it.metadata?.season == season }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Action("‹ Retour", onBack)
            Text(group.title, color = Ink.text, fontSize = 20.sp, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Action("Supprimer", { onDelete(shown) }, enabled = shown.isNotEmpty())
        }
        if (seasons.size > 1) LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            item { ChoiceChip("Toutes les saisons", season == null) { onSeason(null) } }
            items(seasons) { number -> ChoiceChip("Saison $number", season == number) { onSeason(number) } }
        }
    }
}

/** One recording of an open folder: episode label, size and watched state, play and delete. */
@Composable
internal fun RecordingRow(row: LocalRecording, onOpen: () -> Unit, onDelete: () -> Unit) {
    val metadata = row.metadata
    val label = if (metadata != null && metadata.episode > 0) "S${metadata.season.toString().padStart(2, '0')}E${metadata.episode.toString().padStart(2, '0')} · ${row.title}" else row.title
    SettingsItemLayout(label, recordingSize(row.bytes) + if (row.watched) " · Vu" else "") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Action("Lire", onOpen, primary = true)
            Action("Supprimer", onDelete)
        }
    }
}

/**
 * Poster tile of one group. A click selects it; a long press opens the menu (share, delete).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun RecordingGroupRow(
    group: RecordingGroup,
    focused: Boolean,
    menu: Boolean,
    onFocus: (Boolean) -> Unit,
    onMenu: (Boolean) -> Unit,
    onSelect: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
) {
    val first = group.rows.first()
    val shape = RoundedCornerShape(10.dp)
    Box {
        Column(
            Modifier
                .fillMaxWidth()
                .onFocusChanged { onFocus(it.isFocused) }
                .border(2.dp, if (focused) Ink.gold else Color.Transparent, shape)
                .combinedClickable(onClick = onSelect, onLongClick = { onMenu(true) })
                .padding(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).background(Ink.raised, shape), contentAlignment = Alignment.Center) {
                val poster = first.metadata?.poster.orEmpty()
                if (poster.isNotBlank()) AsyncImage(poster, group.title, Modifier.fillMaxWidth().aspectRatio(2f / 3f), contentScale = ContentScale.Crop)
                else Text(group.title.take(2).uppercase(), color = Ink.muted, fontSize = 24.sp)
            }
            Text(group.title, color = Ink.text, maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 13.sp)
            Text(
                (if (group.series) "${group.rows.size} épisode(s) · " else "") + recordingSize(group.rows.sumOf { it.bytes }),
                color = Ink.muted, fontSize = 11.sp,
            )
        }
        DropdownMenu(expanded = menu, onDismissRequest = { onMenu(false) }) {
            DropdownMenuItem(text = { Text(if (group.series) "Ouvrir" else "Lire") }, onClick = { onMenu(false); onSelect() })
            DropdownMenuItem(text = { Text("Partager") }, onClick = { onMenu(false); onShare() })
            DropdownMenuItem(text = { Text("Supprimer") }, onClick = { onMenu(false); onDelete() })
        }
    }
}
