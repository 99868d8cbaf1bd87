package com.teltalia.ui

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.teltalia.domain.SeekAcceleration

/**
 * Repeats a step while a key is held.
 *
 * pressed=step once, wait 400ms, then step repeats every 300ms; released=stop.
 */
class HeldAction(private val step: (Long) -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private var held = false
    /** Uptime at which the hold started. */
    private var startedAt = 0L

    private val repeat = object : Runnable {
        override fun run() {
            if (!held) return
            val elapsed = SystemClock.uptimeMillis() - startedAt
            step(SeekAcceleration.stepMs(elapsed))
            // step may call stop(), and removeCallbacks cannot cancel a post not yet made, so held
            // is rechecked.
            if (held) handler.postDelayed(this, SeekAcceleration.REPEAT_MS)
        }
    }

    fun start() {
        // Repeated key-down events while held are ignored, keeping one start time and one repeat
        // chain.
        if (held) return
        held = true
        startedAt = SystemClock.uptimeMillis()
        step(SeekAcceleration.BASE_MS)     // immediate first step (+10s)
        if (held) handler.postDelayed(repeat, SeekAcceleration.FIRST_REPEAT_MS) // then repeat after the delay
    }

    fun stop() {
        held = false
        handler.removeCallbacks(repeat)
    }
}
