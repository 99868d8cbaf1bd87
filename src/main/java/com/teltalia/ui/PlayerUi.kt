/*
 * Shows a PlayerEngine's video in a media3 PlayerView hosted inside Compose, and overlays a
 * buffering spinner and an error panel driven by the engine's state flow. The view is built once,
 * handed to engine.surfaceOwner, and returned to it on release. On each recomposition, the update
 * block re-applies controller, focus, subtitle size and resize mode. The error panel offers an
 * optional action routed through MainActivity, plus a retry that calls the engine.
 */
package com.teltalia.ui

import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import com.teltalia.MainActivity
import com.teltalia.player.PlayerEngine

private const val PLAYER_CONTROLS_TIMEOUT_MS = 4_000L

@Composable
fun VideoSurface(
    engine: PlayerEngine,
    modifier: Modifier = Modifier,
    controls: Boolean = true,
    resize: Int = AspectRatioFrameLayout.RESIZE_MODE_FIT,
    subtitleScale: Float = 1f
) {
    // Collecting the state flow recomposes this function whenever buffering or error fields
    // change, which also reruns the AndroidView update block.
    val state by engine.state.collectAsState()
    val context = LocalContext.current
    Box(modifier.background(Color.Black)) {
        // factory runs only when the view is created, while update runs on every recomposition, so
        // the controller and focus settings are repeated there to follow later changes to
        // controls.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    setEnableComposeSurfaceSyncWorkaround(true)
                    engine.surfaceOwner.attach(this)
                    useController = controls
                    isFocusable = controls
                    // Without controls, descendant focus is blocked so remote or D-pad focus
                    // cannot land inside the controller.
                    descendantFocusability = if (controls) PlayerView.FOCUS_AFTER_DESCENDANTS else PlayerView.FOCUS_BLOCK_DESCENDANTS
                    videoSurfaceView?.isFocusable = false
                    setShowSubtitleButton(true)
                    setShowNextButton(false)
                    setShowPreviousButton(false)
                    keepScreenOn = true
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .focusProperties { canFocus = controls },
            onRelease = { view ->
                engine.surfaceOwner.release(view)
            },
            update = { view ->
                engine.surfaceOwner.refresh(view)
                view.useController = controls
                view.isFocusable = controls
                view.descendantFocusability = if (controls) PlayerView.FOCUS_AFTER_DESCENDANTS else PlayerView.FOCUS_BLOCK_DESCENDANTS
                view.videoSurfaceView?.isFocusable = false
                view.subtitleView?.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * subtitleScale)
                view.resizeMode = resize
            }
        )
        // The spinner is centred over the video and shown only while the engine reports buffering.
        if (state.buffering) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center).size(30.dp),
                color = Ink.gold,
                strokeWidth = 2.dp
            )
        }
        // Any non-empty error string shows the panel, even when the text is only whitespace.
        if (state.error.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Ink.background.copy(alpha = 0.9f))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(state.error, color = Ink.text)
                if (state.errorAction.isNotBlank()) {
                    // If the context is not a MainActivity or onPlaybackAction is null, tapping
                    // the action does nothing.
                    Action(state.errorAction, { (context as? MainActivity)?.onPlaybackAction?.invoke(state.errorDestination) })
                }
                // Messages starting with "Reconnexion" get no retry button; every other error
                // shows one.
                if (!state.error.startsWith("Reconnexion")) Action("Réessayer", { engine.retry() })
            }
        }
    }
}
