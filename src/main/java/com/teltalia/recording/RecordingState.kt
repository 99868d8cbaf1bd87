/*
 * Immutable recording status: availability, active and saving flags, byte count, message.
 */
package com.teltalia.recording

data class RecordingState(
    val available: Boolean = false,
    val active: Boolean = false,
    val saving: Boolean = false,
    val bytes: Long = 0,
    val message: String = "",
)
