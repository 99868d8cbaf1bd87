/*
 * Draws one channel row of the illustrated programme guide: a channel cell, then either a
 * horizontally scrolling list of programme cards or a status message when the row has no
 * programmes. Each cell and card registers its FocusRequester in the shared ProgrammeCardFocus
 * under a GuideFocusTarget. The row also registers its LazyListState there under the channel id.
 * D-pad Up and Down go through vertical, which picks the programme on the neighbouring channel
 * airing at a given instant, while Right walks along the row and is swallowed at its end.
 * ProgrammeCard renders one card with its time range, its live state and its planned-recording
 * state.
 */
package com.teltalia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.teltalia.domain.Media
import com.teltalia.domain.Programme
import com.teltalia.domain.Source
import com.teltalia.domain.guideProgrammeAt
import com.teltalia.domain.guideProgrammes
import com.teltalia.scheduling.RecordingJob
import com.teltalia.scheduling.matches
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
private fun RegisterProgrammeFocus(
    navigator: ProgrammeCardFocus,
    key: GuideFocusTarget,
    requester: FocusRequester,
) {
    // Keyed on all three arguments, so a new key or requester reruns the effect and writes a fresh
    // map entry. The returned disposable runs when those keys change or the caller leaves the
    // composition.
    DisposableEffect(navigator, key, requester) {
        navigator.nodes[key] = requester
        FocusRegistrationDisposable(navigator, key, requester)
    }
}

// Moves focus to the channel `delta` rows away, onto the programme airing at `time`;
// going above the first channel focuses the toolbar instead.
internal fun vertical(
    channelIndex: Int, channels: List<Media>, programmes: Map<String, List<Programme>>, from: Long, to: Long,
    navigator: ProgrammeCardFocus, toolbar: FocusRequester, delta: Int, time: Long,
): Boolean {
    // With channelIndex 0 and delta -1 the index is -1 and focus goes to the toolbar. With delta
    // +1 on the last channel, getOrNull finds nothing and false is returned, so the key event
    // stays unconsumed.
    val index = channelIndex + delta
    if (index < 0) {
        // runCatching stops a failing requestFocus, which throws for a requester not attached to
        // any node, from crashing key handling. The event is still reported as handled.
        runCatching { toolbar.requestFocus() }
        return true
    }
    val nextChannel = channels.getOrNull(index) ?: return false
    val next = guideProgrammes(programmes[nextChannel.id].orEmpty(), from, to)
    // p is a position in the next channel's filtered list. When no programme sits there, getOrNull
    // gives a null programme id and the target names only the channel.
    val p = guideProgrammeAt(next, time)
    navigator.focus(index, p, GuideFocusTarget(nextChannel.id, next.getOrNull(p)?.id))
    return true
}

@Composable
internal fun ProgrammeCardRow(
    channel: Media,
    channelIndex: Int,
    channels: List<Media>,
    programmes: Map<String, List<Programme>>,
    from: Long,
    to: Long,
    now: Long,
    source: Source?,
    grouped: Boolean,
    loading: Boolean,
    error: Boolean,
    channelWidth: Dp,
    navigator: ProgrammeCardFocus,
    toolbar: FocusRequester,
    scheduled: List<RecordingJob>,
    onPlay: () -> Unit,
    onDetail: (Programme) -> Unit,
) {
    // Refiltered only when this channel's list or the from/to window changes, not on every
    // recomposition caused by focus or scrolling.
    val rows = remember(programmes[channel.id], from, to) {
        guideProgrammes(programmes[channel.id].orEmpty(), from, to)
    }
    val horizontal = rememberLazyListState()
    val channelFocus = remember { FocusRequester() }
    RegisterProgrammeFocus(navigator, GuideFocusTarget(channel.id), channelFocus)
    // Puts this row's scroll state into navigator.rows under the channel id, with the same
    // effect-key rules as RegisterProgrammeFocus.
    DisposableEffect(navigator, channel.id, horizontal) {
        navigator.rows[channel.id] = horizontal
        RowDisposableEffect(navigator, channel, horizontal)
    }

    Row(
        Modifier
            .fillMaxWidth()
            .height(126.dp)
            .testTag("programme-cards-row-${channel.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProgrammeChannel(
            channel = channel,
            grouped = grouped,
            source = source,
            modifier = Modifier
                .width(channelWidth)
                .fillMaxHeight()
                .focusRequester(channelFocus)
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (event.key) {
                        // The channel cell passes the window start as the time, so Up and Down
                        // land on whatever airs at the left edge of the window on the neighbouring
                        // channel.
                        Key.DirectionUp -> vertical(channelIndex, channels, programmes, from, to, navigator, toolbar, -1, from)
                        Key.DirectionDown -> vertical(channelIndex, channels, programmes, from, to, navigator, toolbar, 1, from)
                        Key.DirectionRight -> {
                            // On an empty row the event is left unconsumed, so the default focus
                            // search handles Right.
                            val first = rows.firstOrNull() ?: return@onPreviewKeyEvent false
                            navigator.focus(channelIndex, 0, GuideFocusTarget(channel.id, first.id))
                            true
                        }
                        else -> false
                    }
                },
            onPlay = onPlay,
        )
        if (rows.isEmpty()) {
            Box(
                Modifier.weight(1f).fillMaxHeight().padding(8.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                Text(
                    when {
                        // loading is checked before error, so a row that is still loading never
                        // shows as unavailable, and both come before the empty-window message.
                        loading -> "Chargement des émissions…"
                        error -> "Programme indisponible"
                        else -> "Aucun programme fourni sur cette plage"
                    },
                    color = Ink.muted,
                    fontSize = 12.sp,
                )
            }
        } else {
            LazyRow(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .testTag("programme-cards-${channel.id}"),
                state = horizontal,
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Programme ids are the item keys, so each remembered FocusRequester stays with
                // its programme when the list changes. LazyRow requires these ids to be unique
                // within one row.
                itemsIndexed(rows, key = { _, p -> p.id }) { programmeIndex, p ->
                    val programmeFocus = remember { FocusRequester() }
                    RegisterProgrammeFocus(navigator, GuideFocusTarget(channel.id, p.id), programmeFocus)
                    ProgrammeCard(
                        programme = p,
                        channel = channel,
                        now = now,
                        source = source,
                        scheduled = scheduled,
                        modifier = Modifier
                            .fillMaxHeight()
                            .focusRequester(programmeFocus)
                            .onPreviewKeyEvent { event ->
                                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                when (event.key) {
                                    // Passing the card's own start time keeps the horizontal
                                    // position: focus moves to the neighbouring channel's
                                    // programme airing at that instant.
                                    Key.DirectionUp -> vertical(channelIndex, channels, programmes, from, to, navigator, toolbar, -1, p.start)
                                    Key.DirectionDown -> vertical(channelIndex, channels, programmes, from, to, navigator, toolbar, 1, p.start)
                                    // On the last card Right is consumed so focus cannot leave the
                                    // row. On any other card false lets the default focus search
                                    // move to the next card.
                                    Key.DirectionRight -> programmeIndex == rows.lastIndex
                                    else -> false
                                }
                            },
                        onDetail = { onDetail(p) },
                    )
                }
            }
        }
    }
}

/**
 * One programme card of the illustrated guide: artwork, time range and title. The whole card is
 * one focus and click target that opens the programme's details.
 */
@Composable
internal fun ProgrammeCard(
    programme: Programme,
    channel: Media,
    now: Long,
    source: Source?,
    scheduled: List<RecordingJob>,
    modifier: Modifier = Modifier,
    onDetail: (Programme) -> Unit,
) {
    // True when any scheduled recording job matches this channel and programme. It adds the Prévu
    // marker and goes into the card's accessibility description.
    val planned = scheduled.any { it.matches(channel, programme) }
    // The interval is half-open: for a programme from 10:00 to 11:00, now at 11:00 is no longer
    // current.
    val current = programme.start <= now && now < programme.end
    val date = Instant.ofEpochMilli(programme.start).atZone(ZoneId.systemDefault()).toLocalDate()
    // The programme's day and today are both taken in the device's default zone. The label reads
    // aujourd’hui only on the same calendar day; otherwise it shows the French weekday, day number
    // and month name.
    val dayLabel = if (date == LocalDate.now()) "aujourd’hui" else date.format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH))
    // clip precedes the focus styling and clickable, so their drawing, such as the press ripple,
    // stays inside the rounded corners. The width is fixed, and the height comes from the caller's
    // modifier.
    Column(
        modifier
            .width(200.dp)
            .clip(RoundedCornerShape(8.dp))
            .programmeFocus(current)
            .semantics(mergeDescendants = true, properties = ProgrammeCardContentDescription(channel, programme, dayLabel, planned))
            .clickable(onClick = ProgrammeCardDetailClick(onDetail, programme))
            .testTag("programme-card-${programme.id}"),
    ) {
        // weight(1f) gives the artwork all the height the text block below leaves over.
        ProgrammeArtwork(programme, channel, source, Modifier.fillMaxWidth().weight(1f))
        Column(Modifier.padding(horizontal = 8.dp, vertical = 5.dp)) {
            // The time line turns teal while the programme is airing. The marker suffix is
            // appended only for planned programmes, and one line keeps the card's text height
            // fixed.
            Text(
                "${timeLabel(programme.start)} – ${timeLabel(programme.end)}${if (planned) " · ● Prévu" else ""}",
                color = if (current) Ink.teal else Ink.muted,
                fontSize = 10.sp,
                maxLines = 1,
            )
            Text(programme.title, color = Ink.text, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
