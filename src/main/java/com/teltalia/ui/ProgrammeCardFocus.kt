/*
 * Moves focus to a programme card: it scrolls the channel list, then that channel's row, so the
 * card is fully in view, then requests focus on the card's registered requester. Callers fill
 * nodes and rows, and a move waits up to two seconds for each entry it needs, dropping silently
 * otherwise. Only one move runs at a time.
 */
package com.teltalia.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/** Owns EPG focus identities, requesters, and guarded scroll-then-request movement. */
internal class ProgrammeCardFocus(
    private val scope: CoroutineScope,
    private val vertical: LazyListState
) {
    val nodes = mutableStateMapOf<GuideFocusTarget, FocusRequester>()
    /**
     * Keyed by a target's channel string; a move reads this state to scroll the row horizontally.
     */
    val rows = mutableStateMapOf<String, LazyListState>()
    private var move: Job? = null

    fun cancelMove() {
        move?.cancel()
        move = null
    }

    fun focus(channelIndex: Int, programmeIndex: Int, target: GuideFocusTarget) {
        // A call made while a move is still running is dropped, not queued.
        if (move?.isActive == true) return
        move = scope.launch {
            val channel = vertical.layoutInfo.visibleItemsInfo.firstOrNull { it.index == channelIndex }
            // Scrolls only when the channel is off screen or clipped at either viewport edge.
            if (
                channel == null ||
                channel.offset < vertical.layoutInfo.viewportStartOffset ||
                channel.offset + channel.size > vertical.layoutInfo.viewportEndOffset
            ) vertical.scrollToItem(channelIndex)
            // A negative programme index skips the horizontal step.
            if (programmeIndex >= 0) {
                val row = withTimeoutOrNull(2_000) {
                    snapshotFlow { rows[target.channel] }.filterNotNull().first()
                } ?: return@launch
                val programme = row.layoutInfo.visibleItemsInfo.firstOrNull { it.index == programmeIndex }
                if (
                    programme == null ||
                    programme.offset < row.layoutInfo.viewportStartOffset ||
                    programme.offset + programme.size > row.layoutInfo.viewportEndOffset
                ) row.scrollToItem(programmeIndex)
            }
            val node = withTimeoutOrNull(2_000) {
                snapshotFlow { nodes[target] }.filterNotNull().first()
            } ?: return@launch
            // Waits one frame so the scrolled card is laid out before focus is requested.
            withFrameNanos { }
            // Any exception from requestFocus is swallowed.
            runCatching { node.requestFocus() }
        }
    }
}
