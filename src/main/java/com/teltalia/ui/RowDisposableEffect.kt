package com.teltalia.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import com.teltalia.domain.Media

internal class RowDisposableEffect(
    private val navigator: ProgrammeCardFocus,
    private val channel: Media,
    private val horizontal: LazyListState,
) : DisposableEffectResult {
    /**
     * A replacement row may reuse this channel id before dispose runs, so its entry must survive.
     */
    override fun dispose() {
        // Only unregister if the entry still belongs to this row's list state
        if (navigator.rows[channel.id] === horizontal) navigator.rows.remove(channel.id)
    }
}
