package com.teltalia.ui

import com.teltalia.recording.DownloadJob

import kotlin.ranges.coerceIn

class DownloadProgress(private val job: DownloadJob) : () -> Float {
    /**
     * Example: 512 of 2048 bytes gives 0.25; any overshoot clamps to 1.
     */
    override fun invoke(): Float = (job.bytes.toDouble() / job.total).toFloat().coerceIn(0f, 1f)
}
