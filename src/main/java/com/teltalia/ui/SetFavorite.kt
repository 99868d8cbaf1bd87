package com.teltalia.ui

import com.teltalia.domain.Media
import com.teltalia.domain.PlaybackState

// Keeps the other playback fields; sets only the favourite flag.
internal suspend fun AppViewModel.setFavorite(profile: String, m: Media, desired: Boolean) {
    // Read and write share one transaction; a missing row falls back to a default playback state.
    repo.db.transaction {
        val current = repo.db.state(profile, m.id) ?: PlaybackState(profile, m.id)
        repo.db.putState(current.copy(favorite = desired))
    }
}
