/*
 * Undoes the window changes made for playback when a Compose effect is disposed: shows the system
 * bars, clears keep-screen-on and restores the stored brightness.
 */
package com.teltalia.ui

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class BrightnessRestoreEffect(
    private val bars: WindowInsetsControllerCompat,
    private val activity: Activity,
    private val original: Float,
) : DisposableEffectResult {
    override fun dispose() {
        bars.show(WindowInsetsCompat.Type.systemBars())
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Reassigning the attributes makes the window apply the changed brightness.
        activity.window.attributes = activity.window.attributes.also { it.screenBrightness = original }
    }
}
