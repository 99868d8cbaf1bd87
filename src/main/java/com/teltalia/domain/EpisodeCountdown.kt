/*
 * Runs a five-second countdown before launching the next episode, driven by repeated update calls
 * that pass the current time. Any failing condition hides the countdown and clears its progress.
 * Reaching five seconds latches a single launch until reset.
 */
package com.teltalia.domain

class EpisodeCountdown {
    var cancelled = false
        private set
    private var elapsed = 0L
    private var last: Long? = null
    private var wasActive = false
    private var started = false
    private var launched = false

    /**
     * A cancel persists until reset, so every later update returns a hidden snapshot.
     */
    fun cancel() { cancelled = true; started = false; last = null }
    fun reset() { elapsed = 0L; last = null; wasActive = false; started = false; launched = false; cancelled = false }

    fun update(nowMs: Long, due: Boolean, active: Boolean, enabled: Boolean, hasNext: Boolean): CountdownSnapshot {
        if (!due || !enabled || !hasNext || cancelled || launched) {
            elapsed = 0L
            last = null
            wasActive = false
            started = false
            return CountdownSnapshot()
        }
        // Time accrues only between consecutive active updates, so the first call or a paused
        // interval adds nothing.
        if (started && active && wasActive) elapsed += (nowMs - (last ?: nowMs)).coerceAtLeast(0L)
        started = true
        last = nowMs
        wasActive = active
        elapsed = elapsed.coerceAtMost(5_000L)
        val launch = elapsed >= 5_000L
        if (launch) launched = true
        // Seconds round up; e.g. 1 200 ms elapsed shows ceil(3.8) = 4.
        return CountdownSnapshot(
            visible = true,
            progress = elapsed / 5_000f,
            seconds = kotlin.math.ceil((5_000 - elapsed) / 1_000.0).toInt(),
            launch = launch
        )
    }
}
