package com.teltalia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.teltalia.domain.Media
import com.teltalia.domain.Suggestion
import com.teltalia.player.EngineState
import com.teltalia.player.PlayerEngine

import kotlinx.coroutines.CoroutineScope

@Composable
fun EndOverlayContent(
    endRows: List<Suggestion>,
    endLoading: Boolean,
    endError: String?,
    engine: PlayerEngine,
    scope: CoroutineScope,
    vm: AppViewModel,
    onPlayerVisible: (Boolean) -> Unit,
    uiState: UiState,
    engineState: EngineState,
    fullscreen: MutableState<Boolean>,
    detail: MutableState<Media?>
) {
    // Remembered so EndSuggestions gets the same callbacks across recompositions until engine,
    // scope, vm or onPlayerVisible change.
    val onSelect: (Media) -> Unit = remember(engine, scope, vm, onPlayerVisible) {
        { m: Media ->
            closePlayer(engine, onPlayerVisible, scope, vm, fullscreen)
            detail.value = m
        }
    }
    val onReplay: () -> Unit = remember(engine) {
        {
            // Replay always restarts from the beginning, then resumes playback.
            engine.player.seekTo(0L);
            engine.player.play()
        }
    }
    val onClose: () -> Unit = remember(engine, scope, vm, onPlayerVisible) {
        { closePlayer(engine, onPlayerVisible, scope, vm, fullscreen) }
    }
    PlayerOverlayTheme {
        EndSuggestions(
            endRows,
            uiState,
            engineState.media?.title ?: "",
            endLoading,
            endError,
            onSelect,
            onReplay,
            onClose
        )
    }
}

/** End-of-playback panel: what was just played, replay / close, and the related titles to open next. */
@Composable
fun EndSuggestions(
    rows: List<Suggestion>,
    s: UiState,
    title: String,
    loading: Boolean,
    error: String?,
    onSelect: (Media) -> Unit,
    onReplay: () -> Unit,
    onClose: () -> Unit,
) {
    val tv = isTv()
    val replayFocus = remember { FocusRequester() }
    // On TV, the panel takes the focus on its first action when it appears.
    LaunchedEffect(tv) {
        if (tv) replayFocus.requestFocus()
    }
    Column(
        Modifier.fillMaxSize().background(Ink.background.copy(alpha = .94f)).padding(24.dp).testTag("end-suggestions"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Eyebrow("LECTURE TERMINÉE")
        Text(title, color = Ink.text, fontSize = 24.sp, fontWeight = FontWeight.Bold, maxLines = 2)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Action("Revoir depuis le début", onReplay, Modifier.testTag("end-replay").focusRequester(replayFocus), primary = true)
            Action("Fermer", onClose, Modifier.testTag("end-close"))
        }
        SectionTitle("À voir ensuite")
        when {
            loading -> LinearProgressIndicator(Modifier.fillMaxWidth(), color = Ink.gold)
            !error.isNullOrBlank() -> Text(error, color = Ink.muted)
            rows.isEmpty() -> Text("Aucune suggestion pour ce titre.", color = Ink.muted)
            else -> LazyRow(Modifier.fillMaxWidth().focusRestorer(), horizontalArrangement = Arrangement.spacedBy(LocalVisualStyle.current.gap.dp)) {
                items(rows, key = { it.media.id }) { row ->
                    Column(Modifier.width(LocalVisualStyle.current.posterWidth.dp)) {
                        MediaTile(row.media, s, { onSelect(row.media) })
                        if (row.reason.isNotBlank()) Text(row.reason, Modifier.padding(top = 4.dp), color = Ink.muted, fontSize = 10.sp, maxLines = 2)
                    }
                }
            }
        }
    }
}
