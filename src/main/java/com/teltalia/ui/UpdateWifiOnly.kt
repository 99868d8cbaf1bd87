/*
 * Saves the active profile's settings with only the Wi-Fi-only download flag replaced by the given
 * value.
 */
package com.teltalia.ui

import android.content.Context

import com.teltalia.KbeApp

suspend fun updateWifiOnly(context: Context, state: UiState, vmValue: Boolean) {
    val scopedSettings = (context.applicationContext as KbeApp).workspace.settings
    val current = scopedSettings.forProfile(state.profile.id)
    scopedSettings.save(current.copy(downloadWifiOnly = vmValue))
}
