/*
 * Shows which programme is airing on a live channel. rememberLiveProgrammes polls the view model
 * every minute for programmes around the current time and merges each result into its state.
 * LiveProgrammeLabel takes those rows, ticks its own clock every second, maps that clock through
 * liveProgrammeTime with the playback position and live edge, and shows the matching programme.
 */
package com.teltalia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.Programme
import com.teltalia.domain.currentProgramme
import com.teltalia.domain.liveProgrammeTime
import com.teltalia.domain.mergeProgrammes
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun rememberLiveProgrammes(
    vm: AppViewModel,
    media: Media?,
    revision: Long,
): List<Programme> = produceState(emptyList<Programme>(), vm, media?.id, revision) {
    // produceState keeps its state object across key changes, so this reset stops rows from the
    // previous media showing while the new media loads.
    value = emptyList()
    // Non-live media keeps the empty list and never starts polling.
    if (media?.kind != MediaKind.LIVE) return@produceState
    while (isActive) {
        val now = System.currentTimeMillis()
        try {
            // The window runs two hours back to three hours ahead, so at 20:00 it asks for 18:00
            // to 23:00.
            val rows = vm.programmes(media, now - 2 * 60 * 60 * 1000L, now + 3 * 60 * 60 * 1000L)
            // If nothing in the first result covers now, the same window is requested again with
            // network = true.
            val resolved = if (currentProgramme(rows, now) != null) {
                rows
            } else {
                vm.programmes(media, now - 2 * 60 * 60 * 1000L, now + 3 * 60 * 60 * 1000L, network = true)
            }
            // Merging with the current value keeps rows from earlier polls.
            value = mergeProgrammes(value, resolved)
        } catch (cancellation: CancellationException) {
            // Rethrown so that cancellation ends the loop instead of being swallowed by the
            // generic catch below.
            throw cancellation
        } catch (_: Exception) {
            // Failures are ignored; the next attempt follows after the delay.
        }
        delay(60_000L)
    }
}.value

@Composable
fun LiveProgrammeLabel(
    rows: List<Programme>,
    position: Long,
    liveEdge: Long,
    buffered: Boolean,
) {
    // The one-second tick recomposes the label, so the title changes soon after a programme
    // boundary.
    val clockNow by produceState(System.currentTimeMillis()) {
        while (isActive) {
            delay(1_000L)
            value = System.currentTimeMillis()
        }
    }
    val now = liveProgrammeTime(
        now = clockNow,
        position = position,
        liveEdge = liveEdge,
        buffered = buffered,
    )
    val programme = currentProgramme(rows, now)

    Column(
        modifier = Modifier.fillMaxWidth().testTag("live-programme-info"),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Placeholder text is shown when no row covers the computed time.
        Text(
            programme?.title ?: "Programme non renseigné",
            color = Ink.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.testTag("live-programme-title"),
        )
        if (programme != null) {
            Text(
                "${timeLabel(programme.start)} – ${timeLabel(programme.end)}",
                color = Ink.teal,
                fontSize = 11.sp,
                maxLines = 1,
            )
        }
    }
}
