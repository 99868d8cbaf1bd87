package com.teltalia.ui

import androidx.compose.runtime.MutableState
import com.teltalia.player.PlayerEngine

/**
 * Stops the player while the profile selection is shown, unless the player is in full screen.
 */
fun stopPlayerIfNotFullscreen(showProfiles: Boolean, engine: PlayerEngine, fullscreen: MutableState<Boolean>) {
    // Either full screen or hidden profiles leaves playback running untouched.
    if (showProfiles && !fullscreen.value) engine.stop()
}
