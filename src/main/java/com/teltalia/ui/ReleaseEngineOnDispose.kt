package com.teltalia.ui

import androidx.compose.runtime.DisposableEffectResult
import com.teltalia.player.PlayerEngine

/** Releases [engine] when the composition leaves. */
fun releaseEngineOnDispose(engine: PlayerEngine) = object : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or its keys change.
        engine.release()
    }
}
