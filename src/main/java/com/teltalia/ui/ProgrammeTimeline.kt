/*
 * Draws one row of a timeline programme guide. A channel column sits at a fixed width, and beside
 * it a horizontally scrolled track of width trackWidth holds the programmes. Each programme that
 * overlaps the window is clipped to it and then placed and sized by one Dp-per-millisecond ratio.
 * The caller owns every piece of state: the scroll position, the loading and error flags and the
 * list of scheduled jobs. Clicks go back to the caller through onPlay for the channel and onDetail
 * for a programme.
 */
package com.teltalia.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teltalia.domain.Media
import com.teltalia.domain.Programme
import com.teltalia.domain.Source
import com.teltalia.domain.currentProgramme
import com.teltalia.scheduling.RecordingJob
import com.teltalia.scheduling.matches

/** Une ligne du guide en timeline : colonne fixe de la chaîne puis ses programmes positionnés
 *  sur la fenêtre [from, to). Contenu pur : état et callbacks passés par l'appelant. */
@Composable
fun ProgrammeTimelineRow(
    channel: Media,
    programmes: List<Programme>,
    from: Long,
    to: Long,
    now: Long,
    channelWidth: Dp,
    trackWidth: Dp,
    scroll: ScrollState,
    loading: Boolean,
    error: Boolean,
    source: Source?,
    grouped: Boolean,
    onPlay: () -> Unit,
    onDetail: (Programme) -> Unit,
    scheduled: List<RecordingJob> = emptyList(),
) {
    // Garde par chevauchement réel avec la fenêtre : un programme commencé avant `from` mais
    // encore en cours est conservé.
    val visible = programmes.filter { it.end > from && it.start < to }
    // Dp per millisecond of the window. The floor of 1 ms stops a division by zero when to equals
    // from. Example: a track of 1200 dp over a 2 h window (7,200,000 ms) gives 1/6000, so a
    // 30-minute programme is 300 dp wide.
    val pxPerMs = trackWidth.value / (to - from).coerceAtLeast(1L)
    // Le titre sticky suit le scroll en pixels, converti en Dp via la densité.
    with(LocalDensity.current) {
        // ScrollState counts in pixels while the offsets below are in Dp, so the value is
        // converted once here and compared with startX.
        val scrollDp = scroll.value.toDp()

        Row(
            Modifier
                .fillMaxWidth()
                .height(74.dp)
                .testTag("programme-timeline-row-${channel.id}"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ProgrammeChannel(
                channel = channel, grouped = grouped, source = source,
                modifier = Modifier.width(channelWidth), onPlay = onPlay,
            )
            Box(Modifier.weight(1f).fillMaxHeight().background(Ink.surface)) {
                if (visible.isEmpty()) {
                    // Loading is checked before error, so the loading text wins when both flags
                    // are set.
                    Text(
                        when {
                            loading -> "Chargement…"
                            error -> "Programme indisponible"
                            else -> "Aucun programme fourni sur cette plage"
                        },
                        Modifier.align(Alignment.CenterStart).padding(10.dp),
                        color = Ink.muted,
                        fontSize = 12.sp,
                    )
                }
                // Le scroll est porté par le conteneur, pas par la track.
                Box(Modifier.fillMaxSize().horizontalScroll(scroll)) {
                    // Track à largeur fixe : les programmes y sont placés par offset.
                    Box(Modifier.width(trackWidth).fillMaxHeight()) {
                        visible.forEach { programme ->
                            val left = maxOf(programme.start, from) - from
                            val startX = (left * pxPerMs).dp
                            // The 1 dp floor keeps a block visible even when its clipped length
                            // rounds down to nothing.
                            val blockW = ((minOf(programme.end, to) - maxOf(programme.start, from)) * pxPerMs).dp
                                .coerceAtLeast(1.dp)
                            // The active programme is looked up in the full programmes list, not
                            // only the visible ones. Comparing by id highlights just the one
                            // programme that currentProgramme returns for now.
                            val active = currentProgramme(programmes, now)?.id == programme.id
                            // Décalage du titre pour rester visible au scroll, borné à la largeur du bloc moins 60 dp.
                            val stuck = (scrollDp - startX).coerceIn(0.dp, (blockW - 60.dp).coerceAtLeast(0.dp))
                            // The first padding leaves a 2 dp gap between blocks. The focus style
                            // and the click target sit inside that gap. The last padding adds
                            // stuck to the start inset. Example: startX 100 dp, blockW 300 dp and
                            // scroll 180 dp give stuck 80 dp, which stays under the 240 dp bound,
                            // so the text shifts right by 80 dp.
                            Column(
                                Modifier.offset(startX, 0.dp).width(blockW).fillMaxHeight().padding(2.dp)
                                    .programmeFocus(active)
                                    .clickable { onDetail(programme) }
                                    .padding(start = 6.dp + stuck, top = 7.dp, end = 6.dp, bottom = 5.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                Text(
                                    programme.title,
                                    color = Ink.text,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // A programme counts as scheduled when any job matches this
                                // channel and programme. That adds the prefix before the time
                                // range.
                                val isScheduled = scheduled.any { it.matches(channel, programme) }
                                Text(
                                    (if (isScheduled) "● Prévu · " else "") +
                                        "${timeLabel(programme.start)}–${timeLabel(programme.end)}",
                                    color = if (active) Ink.teal else Ink.muted,
                                    fontSize = 10.sp,
                                    maxLines = 1,
                                )
                            }
                        }
                        // Ligne « maintenant » si now tombe dans la fenêtre.
                        if (now in from until to) {
                            // The marker uses the same ratio as the blocks, so it lines up with
                            // the active programme. The check above limits it to the half-open
                            // range from until to.
                            Box(Modifier.offset(((now - from) * pxPerMs).dp, 0.dp).width(2.dp).fillMaxHeight().background(Ink.teal))
                        }
                    }
                }
            }
        }
    }
}
