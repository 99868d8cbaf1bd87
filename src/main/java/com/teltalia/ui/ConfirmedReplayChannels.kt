/*
 * Looks up confirmed replay channels for a UI state snapshot.
 */
package com.teltalia.ui

import com.teltalia.domain.Media

/**
 * Forwards the snapshot's profile, unlocked and hidden values unchanged.
 */
internal suspend fun AppViewModel.confirmedReplayChannels(snapshot: UiState): List<Media> =
    repo.replayAvailability.confirmedChannels(
        snapshot.profile,
        snapshot.unlocked,
        snapshot.hidden,
    )
