/*
 * Handles D-pad key-down events on one programme cell: up and down delegate to vertical with a
 * step and anchor time, while left and right move focus along rows.
 */
package com.teltalia.ui

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import com.teltalia.domain.Media
import com.teltalia.domain.Programme

private class ProgrammeCardCellKeys(
    private val from: Long,
    private val p: Programme,
    private val navigator: ProgrammeCardFocus,
    private val channelIndex: Int,
    private val index: Int,
    private val channel: Media,
    private val rows: List<Programme>,
    private val channels: List<Media>,
    private val programmes: Map<String, List<Programme>>,
    private val to: Long,
    private val toolbar: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down acts; other actions pass through unhandled.
        if (event.nativeKeyEvent.action != NativeKeyEvent.ACTION_DOWN) return false
        return when (event.nativeKeyEvent.keyCode) {
            // The anchor is clamped to the window: with a start of 100 and a from of 120, it is
            // 120.
            NativeKeyEvent.KEYCODE_DPAD_DOWN -> vertical(channelIndex, channels, programmes, from, to, navigator, toolbar, 1, maxOf(from, p.start))
            NativeKeyEvent.KEYCODE_DPAD_UP -> vertical(channelIndex, channels, programmes, from, to, navigator, toolbar, -1, maxOf(from, p.start))
            NativeKeyEvent.KEYCODE_DPAD_LEFT -> {
                val previous = rows.getOrNull(index - 1)
                // At index 0, previous is null, so focus goes to index -1 with a target that
                // carries only the channel id.
                navigator.focus(channelIndex, index - 1, GuideFocusTarget(channel.id, previous?.id))
                true
            }
            NativeKeyEvent.KEYCODE_DPAD_RIGHT -> {
                rows.getOrNull(index + 1)
                    ?.let { navigator.focus(channelIndex, index + 1, GuideFocusTarget(channel.id, it.id)) }
                // Returns true even at the last cell, which consumes the press without moving
                // focus.
                true
            }
            else -> false
        }
    }
}
