/*
 * Clears the recording-schedule history for an owner and the current profile when invoked.
 */
package com.teltalia.ui

import android.content.Context

import com.teltalia.KbeApp
import com.teltalia.scheduling.ScheduledRecordings

internal class ClearHistoryAction(
    private val context: Context,
    private val owner: String,
    private val state: UiState,
) {
    /**
     * Throws ClassCastException if the application context is not a KbeApp.
     */
    suspend operator fun invoke() {
        (context.applicationContext as KbeApp).recordingSchedule.clearHistory(owner, state.profile.id)
    }
}
