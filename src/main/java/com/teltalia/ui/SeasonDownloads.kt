package com.teltalia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.teltalia.KbeApp
import com.teltalia.domain.Media
import com.teltalia.domain.PlaybackState
import com.teltalia.domain.episodeSeen

/**
 * Shows a season download action that opens a dialog for picking this season's episodes;
 * confirming passes the parent, the chosen episodes and the Wi-Fi choice to onConfirm, then closes
 * the dialog.
 */
@Composable
fun SeasonDownloadAction(
    parent: Media,
    episodes: List<Media>,
    season: Int,
    s: UiState,
    onConfirm: (Media, List<Media>, Boolean) -> Unit,
) {
    val context = LocalContext.current
    // When the application is not a KbeApp, both the queued and saved lists are empty, so no
    // episode is blocked.
    val app = context.applicationContext as? KbeApp
    // Jobs whose status is "complete" are left out of the blocked set below; only a saved file
    // with that media id keeps such media blocked.
    val queued = app?.videoDownloads?.jobs?.collectAsState()?.value ?: emptyList()
    val saved = app?.videoDownloads?.recorder?.files?.collectAsState()?.value ?: emptyList()
    val owner = app?.workspace?.files?.id
    // Media already queued or saved for this workspace and profile cannot be selected again.
    val blocked = (
        queued
            .filter { it.owner == owner && it.profile == s.profile.id && it.status != "complete" }
            .map { it.mediaId } +
        saved
            .filter { it.owner == owner && it.profile == s.profile.id }
            .mapNotNull { it.metadata?.mediaId }
        ).toSet()
    // Only episodes whose season equals the shown season are listed or selectable; all others in
    // episodes are ignored.
    val eligible = episodes.filter { it.season == season }
    // Keyed on parent id and season, so switching either resets the open flag, the selection and
    // the Wi-Fi choice; wifiOnly starts from the stored setting, but later setting changes do not
    // reach it until a key changes.
    var show by remember(parent.id, season) { mutableStateOf(false) }
    var selected by remember(parent.id, season) { mutableStateOf(setOf<String>()) }
    var wifiOnly by remember(parent.id, season) { mutableStateOf(s.settings.downloadWifiOnly) }
    // Opening preselects every eligible episode that is not blocked: a season of 5 episodes with 2
    // queued opens with 3 selected.
    Action("Télécharger la saison $season", {
        selected = eligible.filterNot { blocked.contains(it.id) }.map { it.id }.toSet()
        show = true
    })
    // The confirm list is recomputed from selected and blocked on each composition, so an id that
    // became blocked after being selected is not passed to onConfirm, and the button is disabled
    // when nothing remains.
    if (show) AlertDialog(
        onDismissRequest = { show = false },
        confirmButton = {
            val chosen = eligible.filter { it.id in selected && it.id !in blocked }
            TextButton(
                onClick = { onConfirm(parent, chosen, wifiOnly); show = false },
                enabled = chosen.isNotEmpty(),
            ) {
                // An empty choice shows the unavailable text; otherwise the icon and the count
                // appear, e.g. 3 chosen episodes give "Télécharger · 3 épisode(s)".
                if (chosen.isEmpty()) Text("Sélection indisponible") else Icon(Icons.Default.Download, contentDescription = null); if (chosen.isNotEmpty()) Text("Télécharger · ${chosen.size} épisode(s)")
            }
        },
        dismissButton = { TextButton(onClick = { show = false }) { Text("Annuler") } },
        title = { Text("Saison $season · Choisir les épisodes") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Les vidéos déjà disponibles ou dans la file sont exclues. La taille n’est pas annoncée par cette source.", color = Ink.muted)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Wi-Fi uniquement (facultatif)") ; Switch(checked = wifiOnly, onCheckedChange = { wifiOnly = it })
                }
                Action("Tout sélectionner", { selected = eligible.filterNot { blocked.contains(it.id) }.map { it.id }.toSet() })
                // Keeps eligible, unblocked episodes for which episodeSeen is false, and replaces
                // the current selection rather than adding to it.
                Action("Épisodes non vus", { selected = eligible.filterNot { blocked.contains(it.id) || episodeSeen(it, s.states) }.map { it.id }.toSet() })
                Action("Tout désélectionner", { selected = emptySet() })
                // Capping the height at 240dp lets a long season scroll inside the dialog; item
                // keys are episode ids, which must be unique within the season.
                LazyColumn(Modifier.heightIn(max = 240.dp)) {
                    // The toggle button does nothing for blocked episodes and labels them instead;
                    // the label tint is gold for selected rows and teal otherwise.
                    items(eligible, key = { it.id }) { episode -> val blockedEpisode = episode.id in blocked; EpisodeCard(episode, episodeState(episode, s.states), onOpen = { selected = if (episode.id in selected) selected - episode.id else selected + episode.id }, onToggle = { if (!blockedEpisode) selected = if (episode.id in selected) selected - episode.id else selected + episode.id }, toggleLabel = if (blockedEpisode) "Après suppression" else if (episode.id in selected) "Déselectionner" else "Sélectionner", toggleTint = if (episode.id in selected) Ink.gold else Ink.teal) }
                }
            }
        },
    )
}

/** "Vu", "En cours" or "" for one episode, from its stored playback state. */
internal fun episodeState(episode: Media, states: Map<String, PlaybackState>): String = when {
    // Seen is checked first, so a finished episode with a saved position shows "Vu"; a missing
    // state or a position of 0 gives an empty string, which EpisodeCard then hides.
    episodeSeen(episode, states) -> "Vu"
    (states[episode.id]?.positionMs ?: 0L) > 0L -> "En cours"
    else -> ""
}

/** One episode row: its number, title and watch state; a tap opens it, the button toggles it. */
@Composable
internal fun EpisodeCard(episode: Media, state: String, onOpen: () -> Unit, onToggle: () -> Unit, toggleLabel: String, toggleTint: Color) {
    // The whole row calls onOpen when tapped, while the trailing button calls onToggle; the test
    // tag is "episode-" followed by the id.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 6.dp).testTag("episode-${episode.id}"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text column the width left after the button, and long titles are cut
        // to two lines with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text("É${episode.episode} · ${episode.title}", color = Ink.text, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (state.isNotEmpty()) Text(state, color = Ink.muted, fontSize = 11.sp)
        }
        TextButton(onClick = onToggle) { Text(toggleLabel, color = toggleTint) }
    }
}
