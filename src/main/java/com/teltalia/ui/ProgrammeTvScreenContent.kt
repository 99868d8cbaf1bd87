/*
 * Renders the body of the TV programme guide in Compose from state and callbacks that are fixed
 * when the object is built. Content runs inside a BoxWithConstraints scope. It switches to a
 * compact layout below 520 dp and sizes a channel column and a timeline track from the available
 * width. It then stacks a title header, toolbar rows, an optional hour ruler and a lazy list of
 * ProgrammeRow items. The same horizontal ScrollState drives the hour ruler and is handed to every
 * row. Callbacks that are null hide the controls that would call them.
 */
package com.teltalia.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.unit.sp

import com.teltalia.domain.LiveSelection
import com.teltalia.domain.Media
import com.teltalia.domain.PersonalGroup
import com.teltalia.domain.Programme
import com.teltalia.domain.Source
import com.teltalia.domain.SourceKind
import com.teltalia.scheduling.RecordingJob

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Holds one immutable snapshot of guide state, so a change in state means building a new instance.
 * The nullable callbacks act as switches. A null onPresentation replaces the presentation chips
 * with a single toggle wired to onMode. onPeriod is only used in illustrated mode. onReminders and
 * onSchedules only add buttons when present.
 */
internal class ProgrammeTvScreenContent(
    private val channels: List<Media>,
    private val programmes: Map<String, List<Programme>>,
    private val loading: Set<String>,
    private val errors: Set<String>,
    private val now: Long,
    private val scheduled: List<RecordingJob>,
    private val selection: String,
    private val groups: List<PersonalGroup>,
    private val grid: Boolean,
    private val illustrated: Boolean,
    private val grouped: Boolean,
    private val from: Long,
    private val timelineFrom: Long,
    private val timelineTo: Long,
    private val date: LocalDate,
    private val replayOnly: Boolean,
    private val sources: List<Source>,
    private val list: LazyListState,
    private val scroll: ScrollState,
    private val navigator: ProgrammeCardFocus,
    private val toolbar: FocusRequester,
    private val television: Boolean,
    private val onPresentation: ((String) -> Unit)?,
    private val onPeriod: ((Int, Int) -> Unit)?,
    private val onPlay: ((Media) -> Unit)?,
    private val onDetail: ((Media, Programme) -> Unit)?,
    private val onSchedules: (() -> Unit)?,
    private val onReminders: (() -> Unit)?,
    private val onRefresh: () -> Unit,
    private val onDay: (Int) -> Unit,
    private val onToday: () -> Unit,
    private val onMode: () -> Unit,
    private val onAll: () -> Unit,
    private val onMore: () -> Unit,
) {
    @Composable
    internal fun BoxWithConstraintsScope.Content() {
        // The 520 dp breakpoint decides whether secondary actions stay in the header or move into
        // extra scrollable rows below the toolbar.
        val compact = maxWidth < 520.dp
        // Card layouts use a narrower channel column than the text layouts. The four widths are:
        // illustrated 88 dp compact or 112 dp wide, and text 116 dp compact or 160 dp wide.
        val channelWidth = if (illustrated) {
            if (compact) 88.dp else 112.dp
        } else if (compact) {
            116.dp
        } else {
            160.dp
        }
        // The track never drops below 2160 dp, which gives at least 180 dp per hour over the
        // 12-hour window. For example, a 400 dp compact text screen gives 400 − 116 = 284, so 2160
        // dp is used. A 3000 dp wide text screen gives 2840 dp.
        val timelineWidth = max(maxWidth - channelWidth, 2160.dp)
        Column(Modifier.fillMaxSize()) {
            val corner = LocalNavigationCorner.current
            // A non-zero navigation corner raises the header's minimum height from 50 to 64 dp and
            // pads its end, so the header actions do not sit under the corner.
            Row(Modifier.fillMaxWidth().heightIn(min = if (corner > 0.dp) 64.dp else 50.dp).padding(top = 8.dp, end = corner, bottom = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(if (replayOnly) "Replay" else "Programme TV", color = Ink.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.testTag("programme-title"))
                    // The "Démo · " prefix appears only when every channel's sourceId matches a
                    // DEMO source. The isNotEmpty check matters because all() returns true on an
                    // empty list.
                    Text(
                        "${if (channels.isNotEmpty() && channels.all { channel -> sources.any { source -> source.id == channel.sourceId && source.kind == SourceKind.DEMO } }) "Démo · " else ""}${LiveSelection.label(selection, groups)} · ${channels.size} chaînes",
                        color = Ink.teal,
                        fontSize = 11.sp,
                        maxLines = 1,
                        modifier = Modifier.testTag("programme-selection"),
                    )
                }
                // On wide layouts Rappels appears only if at least one channel comes from an
                // XTREAM source. Compact layouts show these actions in the extra row further down
                // instead.
                if (!compact && channels.any { channel -> sources.any { source -> source.id == channel.sourceId && source.kind == SourceKind.XTREAM } }) onReminders?.let { Action("Rappels", it) }
                if (!compact) onSchedules?.let { Action("Programmations", it) }
                ProgrammeControl("↻", "Actualiser les programmes", onClick = onRefresh)
            }
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ProgrammeControl("‹", "Jour précédent") { onDay(-1) }
                // The label reads "Aujourd’hui" only when the date equals today in the system
                // zone. Otherwise it is formatted as day and short month in the default locale,
                // for example "07 mars".
                ProgrammeControl(if (date == LocalDate.now()) "Aujourd’hui" else date.format(DateTimeFormatter.ofPattern("dd MMM")), "Revenir à aujourd’hui", true, onClick = onToday)
                ProgrammeControl("›", "Jour suivant") { onDay(1) }
                // There are three cases. On a wide layout with a presentation callback, the chips
                // sit inline, with period chips first in illustrated mode. On a compact layout
                // they move to the rows below. With no presentation callback, a plain Liste/Grille
                // toggle is shown.
                if (!compact && onPresentation != null) {
                    if (illustrated && onPeriod != null) {
                        Spacer(Modifier.width(8.dp))
                        ProgrammePeriodChoices(toolbar, onPeriod)
                    }
                    Spacer(Modifier.width(8.dp))
                    ProgrammePresentationChoices(illustrated, grid, onPresentation)
                } else if (onPresentation == null) {
                    ProgrammeControl(if (grid) "Liste" else "Grille", "Changer la présentation", onClick = onMode)
                }
            }
            if (compact && onPresentation != null) {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) { ProgrammePresentationChoices(illustrated, grid, onPresentation) }
            }
            if (compact && illustrated && onPeriod != null) {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) { ProgrammePeriodChoices(toolbar, onPeriod) }
            }
            // This row appears when either callback exists, but Rappels still requires an XTREAM
            // channel, so the row can end up holding only Programmations.
            if (compact && (onSchedules != null || onReminders != null)) {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    if (channels.any { channel -> sources.any { source -> source.id == channel.sourceId && source.kind == SourceKind.XTREAM } } && onReminders != null) ProgrammeControl("Rappels", onClick = onReminders)
                    if (onSchedules != null) ProgrammeControl("Programmations", onClick = onSchedules)
                }
            }
            // With no channels, the screen offers only a reset to all channels, and the message
            // text depends on replayOnly.
            if (channels.isEmpty()) {
                Column(
                    Modifier.padding(top = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("Aucune chaîne dans cette sélection", color = Ink.text, fontSize = 16.sp)
                    Text(
                        if (replayOnly) "Le fournisseur n’annonce aucun replay pour ce bouquet." else "Choisissez un autre bouquet dans Live TV ou activez une source compatible.",
                        color = Ink.muted,
                        fontSize = 13.sp,
                    )
                    ProgrammeControl("Toutes les chaînes", onClick = onAll)
                }
            } else {
                // The hint under the illustrated cards changes between remote-key instructions on
                // television and touch instructions elsewhere.
                if (illustrated) Text(
                    "À partir de ${timeLabel(timelineFrom)} · ${if (television) "← → émissions · ↑ ↓ chaînes · OK détails" else "Touchez une émission pour ses détails"}",
                    color = Ink.muted,
                    fontSize = 10.sp,
                    modifier = Modifier.padding(bottom = 4.dp).testTag("programme-cards-range"),
                )
                if (grid && !illustrated) {
                    // This compares calendar days in the system zone, so a window from 18:00 to
                    // 06:00 shows the "lendemain" suffix, while 06:00 to 18:00 does not.
                    val nextDay = Instant.ofEpochMilli(timelineFrom).atZone(ZoneId.systemDefault()).toLocalDate() !=
                        Instant.ofEpochMilli(timelineTo).atZone(ZoneId.systemDefault()).toLocalDate()
                    Text(
                        "${timeLabel(timelineFrom)} → ${timeLabel(timelineTo)} · 12 heures${if (nextDay) " · lendemain" else ""}",
                        color = Ink.muted,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(bottom = 4.dp).testTag("programme-range"),
                    )
                }
                if (grid && !illustrated) {
                    Row(Modifier.fillMaxWidth().height(38.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Chaînes", color = Ink.muted, fontSize = 11.sp, modifier = Modifier.width(channelWidth).padding(start = 8.dp))
                        Box(Modifier.weight(1f).horizontalScroll(scroll).testTag("programme-timeline-hours")) {
                            Box(Modifier.width(timelineWidth).height(32.dp)) {
                                // One label per hour over the 12-hour window; the last one is shifted left to stay inside the track
                                for (i in 0..12) {
                                    // The loop yields 13 labels, from i = 0 to 12, spaced one hour
                                    // apart. Label i sits at timelineWidth × i/12, so i = 6 on a
                                    // 2160 dp track lands at 1080 dp. The i = 12 label would start
                                    // at the right edge, so it is pulled back by its own 38 dp
                                    // width.
                                    val time = timelineFrom + i * 3_600_000L
                                    Text(
                                        timeLabel(time),
                                        color = Ink.muted,
                                        fontSize = 11.sp,
                                        modifier = Modifier.offset(timelineWidth * (i / 12f) - if (i == 12) 38.dp else 0.dp).width(38.dp).padding(start = 3.dp),
                                    )
                                }
                            }
                        }
                    }
                }
                // The list state comes from the caller, so the vertical position survives
                // recomposition and can be driven from outside, for example by focus navigation.
                LazyColumn(
                    Modifier.weight(1f).testTag("programme-list"),
                    list,
                    contentPadding = PaddingValues(bottom = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // Keys use channel.id, so channel ids must be unique. LazyColumn rejects
                    // duplicate keys, and stable keys keep row state attached to the right channel
                    // when the list changes.
                    itemsIndexed(
                        channels,
                        key = { _, channel -> channel.id },
                    ) { index, channel ->
                        ProgrammeRow(index, channel, channels, programmes, illustrated, timelineFrom, timelineTo, now, sources, grouped, loading, errors, channelWidth, navigator, toolbar, scheduled, onPlay, onDetail, grid, timelineWidth, scroll, from, !compact)
                    }
                    // "Plus de chaînes" is offered when the selection is empty, or when it is
                    // neither of the two fixed selections nor the id of a personal group.
                    if (selection == "" || (selection !in setOf("builtin:french-channels", "★") && groups.none { group -> group.id == selection })) {
                        item { ProgrammeControl("Plus de chaînes", onClick = onMore) }
                    }
                }
            }
        }
    }
}
