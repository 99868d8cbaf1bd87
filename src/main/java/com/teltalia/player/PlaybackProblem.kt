/*
 * Holds one failure's message, action, destination and kind for display.
 */
package com.teltalia.player

data class PlaybackProblem(
    val message: String,
    val action: String = "",
    val destination: String = "",
    val kind: String = "unknown",
)
