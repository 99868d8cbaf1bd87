/*
 * Maps one light flag to artwork widths and disk budgets; automatic derives that flag from device
 * traits.
 */
package com.teltalia.data

data class DevicePerformance(val light: Boolean) {
    val posterWidth: Int get() = if (light) 240 else 500
    val backdropWidth: Int get() = if (light) 640 else 1280
    val artworkDiskBytes: Long get() = if (light) 32L * 1024 * 1024 else 128L * 1024 * 1024
    val liveDiskBytes: Long get() = if (light) 96L * 1024 * 1024 else 512L * 1024 * 1024

    companion object {
        /**
         * Light if any holds: a low-RAM device, a memory class of at most 192, total RAM from 1
         * byte to 1.5 GiB (0 is ignored), or a TV on SDK 23 or lower.
         */
        fun automatic(
            sdk: Int,
            memoryClass: Int,
            lowRam: Boolean,
            totalBytes: Long,
            television: Boolean,
        ): DevicePerformance = DevicePerformance(
            light = lowRam || memoryClass <= 192 ||
                totalBytes in 1..(1536L * 1024 * 1024) ||
                (television && sdk <= 23),
        )
    }
}
