package com.teltalia.ui

import com.teltalia.recording.DownloadJob

import kotlin.ranges.coerceIn

class DownloadProgress(private val job: DownloadJob) : () -> Float {
    /**
     * Example: 512 of 2048 bytes gives 0.25; any overshoot clamps to 1; an unknown (zero) total gives 0.
     */
    override fun invoke(): Float = if (job.total <= 0) 0f else (job.bytes.toDouble() / job.total).toFloat().coerceIn(0f, 1f)
}
