package com.teltalia.ui

import kotlinx.coroutines.flow.update

internal class ProfileRefresh(private val model: AppViewModel) {
    suspend fun run() {
        val profiles = model.repo.db.profiles()
        // Null when the active profile no longer exists in the database.
        val current = profiles.firstOrNull { it.id == model._state.value.profile.id }
        // Lock again when the active profile's PIN or child flag no longer matches the stored one
        if (current?.pinHash != model._state.value.profile.pinHash || current?.child != model._state.value.profile.child) {
            model._state.update { it.copy(unlocked = false) }
        }
        // Reloads whether or not the profile was relocked.
        model.reload()
    }
}
