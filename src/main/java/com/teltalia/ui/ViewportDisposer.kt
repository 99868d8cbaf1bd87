package com.teltalia.ui

import androidx.compose.runtime.DisposableEffectResult

import com.teltalia.data.ProgrammeViewport

/** Closes the guide's viewport when its effect leaves the composition. */
internal class ViewportDisposer(private val viewport: ProgrammeViewport) : DisposableEffectResult {
    override fun dispose() {
        // Also runs when the effect's keys change, not only on leaving.
        viewport.close()
    }
}
