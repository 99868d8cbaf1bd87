package com.teltalia.ui

import androidx.compose.runtime.DisposableEffectResult
import com.teltalia.player.PlayerEngine

/** Clears the engine's on-ended callback when the composition leaves. */
fun clearEndedOnDispose(engine: PlayerEngine) = object : DisposableEffectResult {
    override fun dispose() {
        // Null drops the callback so later endings don't call disposed code.
        engine.onEnded = null
    }
}
