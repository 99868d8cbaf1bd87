/*
 * Estimates download bitrate from Media3 transfer callbacks. Network bytes are summed, and once at
 * least a second has passed since the window began, they are turned into bits per second and the
 * window restarts. Every method that touches the counters is synchronized, so they are read and
 * written under one lock.
 */
package com.teltalia.player

import android.os.SystemClock
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

class ReceivedRate : TransferListener {
    private var at = SystemClock.elapsedRealtime()
    private var bytes = 0L
    private var estimate = 0L
    private var last = 0L

    override fun onTransferInitializing(source: DataSource, spec: DataSpec, isNetwork: Boolean) = Unit

    override fun onTransferStart(source: DataSource, spec: DataSpec, isNetwork: Boolean) = Unit

    @Synchronized
    override fun onBytesTransferred(source: DataSource, spec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
        // Non-network reads, such as local files, do not count toward the rate.
        if (!isNetwork) return
        bytes += bytesTransferred
        last = SystemClock.elapsedRealtime()
        val elapsed = last - at
        if (elapsed >= 1_000) {
            // For example, 250,000 bytes over 1,250 ms gives 250000 × 8000 / 1250 = 1,600,000 bits
            // per second.
            estimate = bytes * 8_000 / elapsed
            bytes = 0
            at = last
        }
    }

    override fun onTransferEnd(source: DataSource, spec: DataSpec, isNetwork: Boolean) = Unit

    @Synchronized
    fun bitrate(): Long = if (last == 0L || SystemClock.elapsedRealtime() - last > 4_000) 0 else estimate

    @Synchronized
    fun quietMs(): Long = if (last == 0L) 0 else SystemClock.elapsedRealtime() - last

    @Synchronized
    fun reset() {
        bytes = 0
        estimate = 0
        last = 0
        at = SystemClock.elapsedRealtime()
    }
}
