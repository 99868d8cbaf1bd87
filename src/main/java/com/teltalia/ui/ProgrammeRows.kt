/*
 * Draws one channel's row of the programme guide in Compose. ProgrammeRow chooses between a card
 * row, a timeline row and ProgrammeListRow. ProgrammeListRow puts a ProgrammeChannel cell beside
 * the two programme slots returned by programmePair. When wide, both slots appear side by side as
 * ProgrammeEntry cells. Otherwise the second slot shrinks to a one-line upcoming text. A slot is
 * marked planned when any scheduled RecordingJob matches it, and taps go out through the play
 * callback for the channel and the detail callback for a programme.
 */
package com.teltalia.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.teltalia.domain.FrenchChannels
import com.teltalia.domain.Media
import com.teltalia.domain.Programme
import com.teltalia.domain.Source
import com.teltalia.domain.programmePair
import com.teltalia.domain.reportedCurrent
import com.teltalia.scheduling.RecordingJob
import com.teltalia.scheduling.matches

import java.time.Instant
import java.time.ZoneId

/** Channel identity for EPG rows: optional artwork plus the channel name;
 * grouped rows use the matched channel's name when one is found. */
@Composable
fun ProgrammeChannel(channel: Media, grouped: Boolean, source: Source?, modifier: Modifier, onPlay: () -> Unit) {
    // When grouped is false the raw title is always shown, and a grouped channel with no match
    // also falls back to it; the spoken contentDescription keeps channel.title even when a matched
    // name is displayed.
    val displayName = if (grouped) FrenchChannels.match(channel)?.name ?: channel.title else channel.title
    Row(
        modifier
            .programmeFocus()
            .clickable(role = Role.Button, onClick = onPlay)
            .semantics { contentDescription = "Chaîne ${channel.title} · regarder le direct" }
            .testTag("programme-channel-${channel.id}")
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // A blank poster skips the artwork entirely, so the weighted name takes the whole row
        // width.
        if (channel.poster.isNotBlank()) Artwork(channel, Modifier.size(24.dp), source = source)
        Text(
            displayName,
            Modifier.weight(1f),
            color = Ink.text,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * One programme slot. A null programme still renders as a placeholder cell and is not clickable,
 * so callers can pass an empty slot without guarding it.
 */
@Composable
fun ProgrammeEntry(
    programme: Programme?,
    heading: String,
    now: Long,
    loading: Boolean,
    error: Boolean,
    modifier: Modifier = Modifier,
    onClick: (Programme) -> Unit,
    planned: Boolean = false,
) {
    // The interval is half-open: with start 1000 and end 2000, now 2000 is not current by this
    // test, though reportedCurrent may still mark it; a null programme is never current because
    // null == true is false.
    val current = programme?.let { (it.start <= now && now < it.end) || it.reportedCurrent(now) } == true
    Column(
        modifier
            .clip(RoundedCornerShape(7.dp))
            .programmeFocus(current)
            .then(if (programme != null) Modifier.clickable { onClick(programme) } else Modifier)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // With a programme the label reads heading · start – end; without one only the heading is
        // shown.
        val time = programme?.let { "$heading · ${timeLabel(it.start)} – ${timeLabel(it.end)}" } ?: heading
        Text(
            time,
            color = if (current) Ink.teal else Ink.muted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            lineHeight = 13.sp,
        )
        // A planned slot gets an extra line, which makes this cell taller than an unplanned one.
        if (planned) Text("● Enregistrement prévu", color = Ink.teal, fontSize = 10.sp, maxLines = 1)
        Text(
            programme?.title ?: when {
                loading -> "Chargement…"
                error -> "Programme indisponible"
                else -> "Aucun horaire reçu pour ce jour"
            },
            color = Ink.text,
            fontSize = 13.sp,
            fontWeight = if (current) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 2,
            lineHeight = 18.sp,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun ProgrammeListRow(
    channel: Media,
    programmes: List<Programme>,
    now: Long,
    dayStart: Long,
    loading: Boolean,
    error: Boolean,
    source: Source?,
    grouped: Boolean,
    wide: Boolean,
    onPlay: () -> Unit,
    onDetail: (Programme) -> Unit,
    scheduled: List<RecordingJob> = emptyList(),
) {
    Box(
        Modifier
            .fillMaxWidth()
            .testTag("programme-row-${channel.id}"),
    ) {
        // IntrinsicSize.Min sizes the row to its tallest child, which lets the fillMaxHeight
        // entries in wide mode stretch to equal heights.
        Row(
            Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .border(1.dp, Ink.line, RoundedCornerShape(8.dp)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The channel column is 160 dp in wide mode and 116 dp otherwise, and it is never
            // shorter than 72 dp.
            ProgrammeChannel(
                channel = channel,
                grouped = grouped,
                source = source,
                modifier = Modifier
                    .width(if (wide) 160.dp else 116.dp)
                    .heightIn(min = 72.dp),
                onPlay = onPlay,
            )
            // The selected day is treated as today when now lies in its 26-hour window on the same local date.
            val currentEnd = ZoneId.systemDefault()
            // Both conditions must hold. With dayStart at local midnight, now at 23:30 the same
            // evening gives true. Now at 01:00 the next night is still inside the 26 hours but on
            // another date, so it gives false.
            val today = Instant.ofEpochMilli(now).atZone(currentEnd).toLocalDate() ==
                Instant.ofEpochMilli(dayStart).atZone(currentEnd).toLocalDate() &&
                dayStart <= now && now < dayStart + 26L * 3_600_000L
            // The result supplies the two slots and the headings for each, and the today flag is
            // passed on so the pairing can depend on whether the shown day is the current one.
            val pair = programmePair(programmes, now, today)
            // There are always exactly two slots, and either may be null.
            val entries = listOf(pair.first, pair.second)
            if (wide) {
                // Index 0 takes the first heading and index 1 the second; equal weights split the
                // remaining width in half.
                entries.forEachIndexed { index, item ->
                    ProgrammeEntry(
                        programme = item,
                        heading = if (index == 0) pair.heading else pair.secondHeading,
                        now = now,
                        loading = loading,
                        error = error,
                        modifier = Modifier.weight(1f).fillMaxHeight().padding(3.dp),
                        onClick = onDetail,
                        planned = item != null && scheduled.any { it.matches(channel, item) },
                    )
                }
            } else {
                // In narrow mode only the first slot gets a full entry, and a null second slot
                // shows nothing rather than a placeholder.
                Column(
                    Modifier.weight(1f).padding(3.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    // The !! repeats the null check just made, because a list element read by
                    // index cannot be smart-cast.
                    ProgrammeEntry(entries[0], pair.heading, now, loading, error, Modifier.fillMaxWidth(), onDetail,
                        planned = entries[0] != null && scheduled.any { it.matches(channel, entries[0]!!) })
                    entries[1]?.let { next ->
                        val upcomingTitle = buildString {
                            // The short prefix stands in for the planned line that a full entry
                            // would show.
                            if (scheduled.any { it.matches(channel, next) }) append("● Prévu · ")
                            append(timeLabel(next.start)).append(" · ").append(next.title)
                        }
                        Text(
                            upcomingTitle,
                            Modifier
                                .fillMaxWidth()
                                .programmeFocus()
                                .clickable { onDetail(next) }
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                            color = Ink.muted,
                            fontSize = 11.sp,
                            maxLines = 1,
                            lineHeight = 15.sp,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

/**
 * One channel of the guide in the chosen presentation: cards when illustrated, else the timeline
 * in grid mode, else the two-programme list row.
 */
@Composable
internal fun ProgrammeRow(
    index: Int,
    channel: Media,
    channels: List<Media>,
    programmes: Map<String, List<Programme>>,
    illustrated: Boolean,
    from: Long,
    to: Long,
    now: Long,
    sources: List<Source>,
    grouped: Boolean,
    loading: Set<String>,
    errors: Set<String>,
    channelWidth: Dp,
    navigator: ProgrammeCardFocus,
    toolbar: FocusRequester,
    scheduled: List<RecordingJob>,
    onPlay: ((Media) -> Unit)?,
    onDetail: ((Media, Programme) -> Unit)?,
    grid: Boolean,
    trackWidth: Dp,
    scroll: ScrollState,
    dayStart: Long,
    wide: Boolean,
) {
    // A channel whose sourceId matches no source gets null, and that null is passed on to the
    // artwork.
    val source = sources.firstOrNull { it.id == channel.sourceId }
    // Wrapping the nullable callbacks gives the children non-null lambdas; when onPlay or onDetail
    // is null, taps do nothing.
    val play = { onPlay?.invoke(channel); Unit }
    val detail = { programme: Programme -> onDetail?.invoke(channel, programme); Unit }
    // A channel with no entry in the map gets an empty list; the card row instead receives the
    // whole map together with the channel list.
    val rows = programmes[channel.id].orEmpty()
    // The branches are checked in order, so illustrated wins over grid when both are set.
    when {
        illustrated -> ProgrammeCardRow(channel, index, channels, programmes, from, to, now, source, grouped, channel.id in loading, channel.id in errors, channelWidth, navigator, toolbar, scheduled, play, detail)
        grid -> ProgrammeTimelineRow(channel, rows, from, to, now, channelWidth, trackWidth, scroll, channel.id in loading, channel.id in errors, source, grouped, play, detail, scheduled)
        else -> ProgrammeListRow(channel, rows, now, dayStart, channel.id in loading, channel.id in errors, source, grouped, wide, play, detail, scheduled)
    }
}
