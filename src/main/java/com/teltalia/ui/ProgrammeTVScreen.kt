/*
 * Builds a programme guide screen out of Compose controls. ProgrammeTVScreen holds the scroll
 * state, a ProgrammeCardFocus tied to the caller's list state and a focus anchor for the toolbar.
 * Its effects cancel pending focus moves, reset the scroll and, in the illustrated presentation on
 * TV, move focus to the first programme. It then hands all data and callbacks to
 * ProgrammeTvScreenContent to draw. ProgrammeControl is the shared button for the period and
 * presentation toolbars, which report choices only through onPeriod and onPresentation.
 */
package com.teltalia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teltalia.domain.Media
import com.teltalia.domain.PersonalGroup
import com.teltalia.domain.Programme
import com.teltalia.domain.Source
import com.teltalia.domain.guideProgrammes
import com.teltalia.scheduling.RecordingJob
import kotlinx.coroutines.delay
import java.time.LocalDate

/**
 * Single focusable, labelled programme-screen control.
 */
@Composable
fun ProgrammeControl(
  text: String,
  description: String = text,
  selected: Boolean = false,
  modifier: Modifier = Modifier,
  onClick: () -> Unit
) {
  // The description defaults to the visible text, so screen readers hear the same label unless the
  // caller passes another one.
  val accessibilityLabel = description
  // The padding comes after clickable in the chain, so the whole padded box responds to clicks,
  // not just the text.
  Box(
    modifier.heightIn(min = 40.dp).programmeFocus(selected, RoundedCornerShape(7.dp))
      .semantics { contentDescription = accessibilityLabel }.clickable(onClick = onClick, role = Role.Button)
      .padding(horizontal = 10.dp, vertical = 8.dp), Alignment.Center
  ) {
    // A single line keeps every control at the same height in a toolbar row.
    Text(
      text,
      color = if (selected) Ink.gold else Ink.text,
      fontSize = 12.sp,
      fontWeight = FontWeight.Medium,
      maxLines = 1
    )
  }
}

/**
 * Programme guide screen.
 */
@Composable
fun ProgrammeTVScreen(
  channels: List<Media>, programmes: Map<String, List<Programme>>, loading: Set<String>, errors: Set<String>,
  sources: List<Source>, selection: String, groups: List<PersonalGroup>, grouped: Boolean, date: LocalDate,
  now: Long, from: Long, timelineFrom: Long, timelineTo: Long, grid: Boolean, list: LazyListState, replayOnly: Boolean,
  onDay: (Int) -> Unit, onToday: () -> Unit, onMode: () -> Unit, onRefresh: () -> Unit, onMore: () -> Unit,
  onAll: () -> Unit, onPlay: (Media) -> Unit, onDetail: (Media, Programme) -> Unit,
  onReminders: (() -> Unit)? = null, scheduled: List<RecordingJob> = emptyList(),
  onSchedules: (() -> Unit)? = null,
  illustrated: Boolean = false, onPresentation: ((String) -> Unit)? = null, onPeriod: ((Int, Int) -> Unit)? = null
) {
  val scroll = rememberScrollState()
  val scope = rememberCoroutineScope()
  // Focus navigation scrolls the list state passed in.
  val focus = remember(scope, list) { ProgrammeCardFocus(scope, list) }
  // Focus anchor for the period toolbar (ProgrammePeriodChoices).
  val toolbar = remember { FocusRequester() }
  val slowTv = isTv()
  val inputModeManager = LocalInputModeManager.current
  // The delayed effect below reads programmes through this state, so it sees the newest map
  // without restarting each time programmes change.
  val currentProgrammes by rememberUpdatedState(programmes)
  // Cancel any pending focus move when the day, timeline, presentation or selection changes.
  LaunchedEffect(date, timelineFrom, illustrated, selection) {
    focus.cancelMove()
  }
  // Keyed on the first channel's id, so focus jumps again only when that channel changes, not on
  // every list update.
  LaunchedEffect(illustrated, channels.firstOrNull()?.id) {
    // The effect does nothing unless the illustrated presentation is on, isTv() is true and there
    // is at least one channel.
    if (!illustrated || !slowTv || channels.isEmpty()) return@LaunchedEffect
    // On TV, switch to keyboard input, then focus the first programme of the first channel.
    inputModeManager.requestInputMode(InputMode.Keyboard)
    // Programmes are read only after this 200 ms wait, through currentProgrammes.
    delay(200)
    val firstChannel = channels.first()
    // A channel missing from the map yields an empty list through orEmpty, not a failure.
    val firstRows = guideProgrammes(currentProgrammes[firstChannel.id].orEmpty(), timelineFrom, timelineTo)
    // When the first channel has no programmes in the timeline window, the second index is -1 and
    // the target carries a null programme id.
    focus.focus(
      0,
      if (firstRows.isEmpty()) -1 else 0,
      GuideFocusTarget(firstChannel.id, firstRows.firstOrNull()?.id)
    )
  }
  // Reset the scroll position when the day, timeline start or layout changes.
  LaunchedEffect(date, timelineFrom, grid) { scroll.scrollTo(0) }
  BoxWithConstraints(
    Modifier.fillMaxSize().padding(horizontal = 14.dp).testTag("programme-tv")
  ) {
    // All screen state, the focus helpers and every callback are bundled into one object, and
    // Content() runs with it as the receiver.
    with(ProgrammeTvScreenContent(
      channels, programmes, loading, errors, now, scheduled, selection, groups, grid, illustrated, grouped, from,
      timelineFrom, timelineTo, date, replayOnly, sources, list, scroll, focus, toolbar, slowTv, onPresentation,
      onPeriod, onPlay, onDetail, onSchedules, onReminders, onRefresh, onDay, onToday, onMode, onAll, onMore
    )) { Content() }
  }
}

/**
 * Each lambda is remembered against onPeriod, so it stays the same object across recompositions
 * until the caller passes a new callback. The first control carries the toolbar requester so focus
 * can be sent to this row.
 */
@Composable
internal fun RowScope.ProgrammePeriodChoices(
  toolbar: FocusRequester,
  onPeriod: (Int, Int) -> Unit
) {
  ProgrammeControl(
    "Maintenant",
    modifier = Modifier.focusRequester(toolbar),
    onClick = remember(onPeriod) { { onPeriod(-1, 0) } }
  )
  // Fixed pairs are sent: (6, 0) here, (14, 0) and (20, 30) below, while Maintenant sends (-1, 0).
  ProgrammeControl("Matin", onClick = remember(onPeriod) { { onPeriod(6, 0) } })
  ProgrammeControl("Après-midi", onClick = remember(onPeriod) { { onPeriod(14, 0) } })
  ProgrammeControl("Soirée", onClick = remember(onPeriod) { { onPeriod(20, 30) } })
}

/**
 * Mutually exclusive presentation choices: cards, list and grid.
 */
@Composable
internal fun RowScope.ProgrammePresentationChoices(
  illustrated: Boolean,
  grid: Boolean,
  onPresentation: (String) -> Unit
) {
  ProgrammeControl(
    "Affiches",
    selected = illustrated,
    onClick = remember(onPresentation) { { onPresentation("cards") } }
  )
  // Illustrated takes priority over grid. For example, with illustrated and grid both true, only
  // Affiches is marked selected.
  ProgrammeControl(
    "En ce moment",
    selected = !illustrated && !grid,
    onClick = remember(onPresentation) { { onPresentation("list") } }
  )
  // Selected only when illustrated is false, so at most one of the three choices is highlighted.
  ProgrammeControl(
    "Grille horaire",
    selected = grid && !illustrated,
    onClick = remember(onPresentation) { { onPresentation("grid") } }
  )
}
