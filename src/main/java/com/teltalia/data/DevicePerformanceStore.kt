/*
 * Holds the device performance profile. It computes an automatic profile once from system memory
 * and TV features. A stored mode of "light" or "full" overrides that profile. The result is
 * published as a StateFlow that set updates after saving the mode.
 */
package com.teltalia.data

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DevicePerformanceStore(context: Context) {
    private val prefs = context.getSharedPreferences("device_performance", Context.MODE_PRIVATE)
    /**
     * Computed once in init and not re-read from the system afterwards.
     */
    private val automatic: DevicePerformance
    private val mutable: MutableStateFlow<DevicePerformance>
    val state: StateFlow<DevicePerformance>

    init {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memory = ActivityManager.MemoryInfo().also(activityManager::getMemoryInfo)
        val television = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        automatic = DevicePerformance.automatic(
            Build.VERSION.SDK_INT, activityManager.memoryClass,
            activityManager.isLowRamDevice, memory.totalMem, television,
        )
        // automatic must already be set here, because current falls back to it in auto mode.
        mutable = MutableStateFlow(current)
        state = mutable.asStateFlow()
    }

    /**
     * Missing or unrecognised stored values read as "auto".
     */
    val mode: String get() = prefs.getString("mode", "auto")
        ?.takeIf { it in listOf("auto", "light", "full") } ?: "auto"

    val current: DevicePerformance get() = when (mode) {
        "light" -> DevicePerformance(light = true)
        "full" -> DevicePerformance(light = false)
        else -> automatic
    }

    fun set(mode: String) {
        // Any other mode throws IllegalArgumentException before anything is written.
        require(mode in listOf("auto", "light", "full"))
        // commit writes synchronously and returns false on failure; check then throws before the
        // flow changes, so state never shows an unsaved mode.
        check(prefs.edit().putString("mode", mode).commit())
        mutable.value = current
    }
}
