/*
 * Maps how long a seek key has been held to a seek step, and formats that step as a signed label
 * such as +5min.
 */
package com.teltalia.domain

/** Acceleration for a held seek: 10s, then doubling every 2s up to 5 min. */
object SeekAcceleration {
    const val BASE_MS = 10_000L
    const val MAX_STEP_MS = 300_000L
    const val FIRST_REPEAT_MS = 400L
    const val REPEAT_MS = 300L

    fun stepMs(heldMs: Long): Long {
        // Holding for 4.5s gives 2 doublings, so 40s; from 10s on, 5 doublings give 320s, which is
        // capped to 300s.
        val steps = (heldMs.coerceAtLeast(0) / 2_000).coerceAtMost(5)
        return (BASE_MS shl steps.toInt()).coerceAtMost(MAX_STEP_MS)
    }

    fun label(stepMs: Long, forward: Boolean): String {
        val seconds = stepMs / 1_000
        val duration = when {
            seconds < 60 -> "${seconds}s"
            seconds % 60L == 0L -> "${seconds / 60}min"
            else -> "${seconds / 60}m${seconds % 60}s"
        }
        return (if (forward) "+" else "−") + duration
    }
}
