/*
 * Has the recorder protect existing recordings for an owner and the active profile.
 */
package com.teltalia.ui

import com.teltalia.recording.LiveRecorder

suspend fun protectExistingRecordings(
    recorder: LiveRecorder,
    owner: String,
    state: UiState,
) = recorder.protectExisting(owner, state.profile.id)
