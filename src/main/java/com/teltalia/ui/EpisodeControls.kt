/*
 * Builds the end-of-episode prompt state for the player and the actions that go with it. One
 * effect loads the episode context for the playing media. A second effect polls playback to decide
 * when the next-episode transition is due and when the countdown launches the next episode. All
 * local state is keyed on media id and profile id, so changing either starts afresh with a new
 * countdown, no context, no error and no cancel flag. Callers get one EpisodeNextState value plus
 * cancel, play-next, retry and reset callbacks.
 */
package com.teltalia.ui

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.teltalia.data.Repository
import com.teltalia.domain.CountdownSnapshot
import com.teltalia.domain.EpisodeContext
import com.teltalia.domain.EpisodeCountdown
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.episodeTransitionDue
import com.teltalia.player.PlayerEngine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** The next-episode state together with the actions the prompt offers. */
data class EpisodeControls(
    val state: EpisodeNextState,
    val cancel: () -> Unit,
    val playNext: () -> Unit,
    val retry: () -> Unit,
    val reset: () -> Unit,
)

@Composable
internal fun rememberEpisodeControls(
    vm: AppViewModel,
    s: UiState,
    engine: PlayerEngine,
    fullscreen: Boolean,
    inPip: Boolean,
    onPlayNext: (Media) -> Unit,
): EpisodeControls {
    val playerState by engine.state.collectAsState()
    val m = playerState.media
    val mediaId = m?.id
    val profileId = s.profile.id
    /**
     * Because the countdown is also a key of the polling effect, a new media or profile restarts
     * that loop with a fresh countdown.
     */
    val countdown = remember(mediaId, profileId) { EpisodeCountdown() }
    var episodeContext by remember(mediaId, profileId) { mutableStateOf<EpisodeContext?>(null) }
    var episodeError by remember(mediaId, profileId) { mutableStateOf("") }
    var episodeLoading by remember(mediaId, profileId) { mutableStateOf(false) }
    var countdownCancelled by remember(mediaId, profileId) { mutableStateOf(false) }
    var episodeRetry by remember(mediaId, profileId) { mutableIntStateOf(0) }
    var countdownProgress by remember(mediaId, profileId) { mutableStateOf(CountdownSnapshot()) }
    var due by remember(mediaId, profileId) { mutableStateOf(false) }
    /**
     * These wrappers let the long-running poll loop read the latest settings, picture-in-picture
     * flag and callback without restarting the effect.
     */
    val settingsState = rememberUpdatedState(s.settings)
    val inPipState = rememberUpdatedState(inPip)
    val playNextState = rememberUpdatedState(onPlayNext)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    /**
     * The retry callback increments episodeRetry, which reruns this load.
     */
    LaunchedEffect(mediaId, profileId, fullscreen, episodeRetry) {
        val media = m
        // Only fullscreen playback of an episode loads a context; anything else leaves the
        // previous state untouched.
        if (!fullscreen || media == null || media.kind != MediaKind.EPISODE) return@LaunchedEffect
        episodeLoading = true
        episodeError = ""
        // Cancellation is rethrown so that leaving the effect is not recorded as an error, and
        // finally clears loading on every path.
        try { episodeContext = vm.episodeContext(media) }
        catch (cancelled: CancellationException) { throw cancelled }
        catch (error: Exception) { episodeError = Repository.safeError(error) }
        finally { episodeLoading = false }
    }
    LaunchedEffect(mediaId, profileId, fullscreen, countdown) {
        val media = m
        if (!fullscreen || media == null || media.kind != MediaKind.EPISODE) return@LaunchedEffect
        // Polls playback every 100 ms to drive the next-episode countdown.
        while (isActive) {
            // The player is read and Compose state is written on the main dispatcher.
            withContext(Dispatchers.Main.immediate) {
                val latestState = engine.state.value
                // The engine's media is used until the loaded context supplies its own current
                // entry.
                val activeMedia = episodeContext?.current ?: media
                due = episodeTransitionDue(
                    engine.player.currentPosition, engine.player.duration, latestState.ended,
                    activeMedia.creditsStartMs, settingsState.value.nextEpisodeLeadSeconds,
                )
                // The countdown only advances while playing or ended, and only when in
                // picture-in-picture or at least RESUMED; in the background outside
                // picture-in-picture it counts as inactive.
                val playbackActive = (latestState.playing || latestState.ended) && (inPipState.value || lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
                countdownProgress = countdown.update(SystemClock.elapsedRealtime(), due, playbackActive, settingsState.value.autoplay, episodeContext?.next != null)
                // When the snapshot says launch, the latest onPlayNext is called with the next
                // episode; with no next episode nothing happens.
                if (countdownProgress.launch) episodeContext?.next?.let { playNextState.value(it) }
            }
            delay(100)
        }
    }
    val nextEpisode = episodeContext?.next
    /**
     * The marker is true only when the current entry has a credits start above zero.
     */
    val state = EpisodeNextState(
        current = m, next = nextEpisode, loading = episodeLoading, error = episodeError,
        due = due, ended = playerState.ended,
        paused = !playerState.playing && !playerState.ended,
        cancelled = countdownCancelled, countdown = countdownProgress,
        marker = episodeContext?.current?.creditsStartMs?.let { it > 0L } ?: false,
    )
    /**
     * Cancelling sets the cancelled flag and clears the snapshot, so the UI can tell a dismissed
     * prompt from an idle one; reset undoes both.
     */
    val onCancel: () -> Unit = { countdown.cancel(); countdownCancelled = true; countdownProgress = CountdownSnapshot() }
    /**
     * Playing next cancels the countdown first, then does nothing if no next episode is known.
     */
    val onLaunchNext: () -> Unit = { countdown.cancel(); episodeContext?.next?.let(playNextState.value) }
    val onRetry: () -> Unit = { episodeRetry += 1 }
    val onReset: () -> Unit = { countdown.reset(); countdownCancelled = false; countdownProgress = CountdownSnapshot() }
    return EpisodeControls(state, onCancel, onLaunchNext, onRetry, onReset)
}
