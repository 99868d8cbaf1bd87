/*
 * Handles D-pad key-down events on a channel's row header: up and down delegate to vertical
 * anchored at the window start, and right enters the row's first programme.
 */
package com.teltalia.ui

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import com.teltalia.domain.Media
import com.teltalia.domain.Programme

private class ProgrammeCardRowKeys(
    private val from: Long, private val rows: List<Programme>, private val channelIndex: Int,
    private val channels: List<Media>, private val programmes: Map<String, List<Programme>>, private val to: Long,
    private val navigator: ProgrammeCardFocus, private val toolbar: FocusRequester, private val channel: Media,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down acts; other actions, like left, pass through unhandled.
        if (event.nativeKeyEvent.action != NativeKeyEvent.ACTION_DOWN) return false
        return when (event.nativeKeyEvent.keyCode) {
            // The header has no programme time, so from itself is the anchor, unlike a cell's
            // clamped start.
            NativeKeyEvent.KEYCODE_DPAD_DOWN -> vertical(channelIndex, channels, programmes, from, to, navigator, toolbar, 1, from)
            NativeKeyEvent.KEYCODE_DPAD_UP -> vertical(channelIndex, channels, programmes, from, to, navigator, toolbar, -1, from)
            NativeKeyEvent.KEYCODE_DPAD_RIGHT -> {
                rows.firstOrNull()
                    ?.let { navigator.focus(channelIndex, 0, GuideFocusTarget(channel.id, it.id)) }
                // Consumed even for an empty row, so the press causes no move.
                true
            }
            else -> false
        }
    }
}
