/*
 * Runs recorder maintenance for an owner and the active profile, using its cleanup-days setting.
 */
package com.teltalia.ui

import com.teltalia.recording.LiveRecorder

suspend fun maintainRecordings(
    recorder: LiveRecorder,
    owner: String,
    state: UiState,
) = recorder.maintain(owner, state.profile.id, state.settings.cleanupDays)
