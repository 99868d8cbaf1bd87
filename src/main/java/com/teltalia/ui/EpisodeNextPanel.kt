/*
 * Shows the "up next" card over the player once an episode is due to end or has ended. Everything
 * it shows comes from the state held by an EpisodeControls value. The function first decides
 * whether the card appears at all. It then renders one of four bodies: searching, error, no next
 * episode, or the next episode with either a live countdown or manual buttons. Buttons call the
 * retry, playNext and cancel callbacks on the controls, or the caller's lambdas for enabling
 * autoplay and restarting.
 */
package com.teltalia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teltalia.domain.MediaKind

@Composable
fun EpisodeNextPanel(
    scope: BoxScope,
    controls: EpisodeControls,
    autoplay: Boolean,
    onAutoplayChange: () -> Unit,
    onWatchAgain: () -> Unit,
) {
    val state = controls.state
    val cancelFocus = remember { FocusRequester() }
    val television = isTv()
    // True only when the countdown body with its cancel button is the one rendered: countdown
    // visible, not loading, no error, a next episode known, and not cancelled.
    val showCancel = state.countdown.visible && !state.loading && state.error.isEmpty() && state.next != null && !state.cancelled

    // On TV, move focus to the cancel button while the countdown is shown.
    LaunchedEffect(showCancel, television) {
        // The effect restarts whenever showCancel or the TV flag changes, so focus moves to cancel
        // each time a countdown appears. It sits before the early returns below, so it stays in
        // the composition even when the card is hidden.
        if (showCancel && television) {
            cancelFocus.requestFocus()
        }
    }
    // Nothing shows for non-episode media, or for an episode that is neither due nor ended.
    if (state.current?.kind != MediaKind.EPISODE || (!state.due && !state.ended)) return
    // Cancelling hides the card only until the episode ends; it then comes back with the restart
    // option.
    if (state.cancelled && !state.ended) return
    // A finished lookup that found no next episode stays hidden during playback and is only
    // reported once playback has ended.
    if (!state.loading && state.error.isEmpty() && state.next == null && !state.ended) return

    // Aligned to the bottom-end of the caller's box through its BoxScope, lifted 164dp from the
    // bottom and capped at 410dp wide.
    Column(
        with(scope) { Modifier.align(Alignment.BottomEnd) }
            .padding(end = 16.dp, start = 16.dp, bottom = 164.dp)
            .widthIn(max = 410.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Ink.surface.copy(alpha = .97f))
            .border(1.dp, Ink.line, RoundedCornerShape(18.dp))
            .padding(18.dp)
            .testTag("up-next-panel"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Order decides precedence: while loading, the spinner shows even if an error is set, and
        // an error outranks a missing next episode.
        when {
            state.loading -> {
                Text("Recherche de l’épisode suivant…", color = Ink.text)
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Ink.gold)
                if (state.ended) Action("Recommencer", onWatchAgain)
            }
            state.error.isNotEmpty() -> {
                Text(state.error, color = Ink.text)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Action("Réessayer", controls.retry)
                    Action("Recommencer", onWatchAgain)
                }
            }
            state.next == null -> if (state.ended) {
                Text("Aucun épisode suivant disponible", color = Ink.text)
                Action("Recommencer", onWatchAgain)
            }
            else -> {
                Eyebrow("À SUIVRE · S${state.next.season} / É${state.next.episode}")
                Text(state.next.title, color = Ink.text, maxLines = 1)
                if (state.countdown.visible) {
                    // For example, 3 seconds left reads "Épisode suivant dans 3 s"; at 0 the text
                    // switches to the opening message.
                    val label = if (state.countdown.seconds > 0) "Épisode suivant dans ${state.countdown.seconds} s" else "Ouverture de l’épisode suivant…"
                    Text(label, color = Ink.gold, modifier = Modifier.testTag("up-next-countdown"))
                    LinearProgressIndicator(
                        progress = { state.countdown.progress },
                        modifier = Modifier.fillMaxWidth().height(5.dp).testTag("up-next-progress"),
                        color = Ink.gold,
                        trackColor = Ink.line,
                    )
                    if (state.paused) Text("Compte à rebours en pause", color = Ink.muted, fontSize = 12.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Action("Lancer maintenant", controls.playNext, primary = true, modifier = Modifier.testTag("up-next-play"))
                        // The focus requester ties this button to the TV focus effect above.
                        Action("Annuler", controls.cancel, modifier = Modifier.testTag("up-next-cancel").focusRequester(cancelFocus))
                    }
                } else {
                    // Without a countdown, the cancelled note takes precedence over the
                    // autoplay-off note. "Activer" appears only when autoplay is off and nothing
                    // was cancelled.
                    if (state.cancelled) Text("Enchaînement annulé pour cet épisode", color = Ink.muted, fontSize = 12.sp)
                    else if (!autoplay) Text("Lecture automatique désactivée", color = Ink.muted, fontSize = 12.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Action("Épisode suivant", controls.playNext, primary = true, modifier = Modifier.testTag("up-next-play"))
                        if (!autoplay && !state.cancelled) Action("Activer", onAutoplayChange)
                    }
                    // Restart is offered here only after playback has ended.
                    if (state.ended) Action("Recommencer", onWatchAgain, modifier = Modifier.testTag("up-next-restart"))
                }
            }
        }
    }
}
