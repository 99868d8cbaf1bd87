/*
 * Shows a trailer window for one media item while this composable is in composition. It opens only
 * when a video id is found, the profile is not a child profile, the item can be accessed and its
 * source is among the preferred active sources. Otherwise it calls the close callback at once.
 */
package com.teltalia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.teltalia.domain.Media
import com.teltalia.domain.YouTubeTrailer
import com.teltalia.domain.canAccess
import com.teltalia.domain.preferredActiveSources

@Composable
fun TrailerScreen(initial: Media, s: UiState, onClose: () -> Unit) {
    val context = LocalContext.current
    val palette = LocalPalette.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Wrapping onClose lets the effect call the newest callback without rebuilding the window when
    // the caller passes a new lambda.
    val currentOnClose = rememberUpdatedState(onClose)
    val videoId = YouTubeTrailer.videoId(initial.trailer)
    val allowed = !s.profile.child &&
        canAccess(initial, s.profile, s.unlocked, s.hidden) &&
        preferredActiveSources(s.sources).any { it.id == initial.sourceId }

    // A change in any key disposes the current window and runs this block again.
    DisposableEffect(initial.id, videoId, allowed, palette, lifecycle) {
        // Nothing playable or not permitted: close right away.
        if (videoId == null || !allowed) {
            currentOnClose.value()
            onDispose {}
        } else {
            val dialog = TrailerWindow(context, initial.title, palette) {
                currentOnClose.value()
            }
            dialog.show()
            dialog.load(videoId)
            // Playback pauses on ON_STOP and resumes on ON_RESUME.
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_STOP -> dialog.pausePlayer()
                    Lifecycle.Event.ON_RESUME -> dialog.resumePlayer()
                    else -> Unit
                }
            }
            lifecycle.addObserver(observer)

            onDispose {
                lifecycle.removeObserver(observer)
                // With the listener cleared, the dismiss below notifies no dismiss listener.
                dialog.setOnDismissListener(null)
                dialog.release()
                dialog.dismiss()
            }
        }
    }
}
