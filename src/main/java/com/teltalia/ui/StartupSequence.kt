/*
 * Runs setup: reads the current settings, initializes the repository, loads profiles on the IO
 * dispatcher, picks the active one and reloads, updating the busy text between steps.
 */
package com.teltalia.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class StartupSequence(private val model: AppViewModel) {
    suspend fun run() {
        val settings = model.store.flow.first()
        model._state.update { it.copy(ready = false, busy = "Ouverture du cache local", message = "", settings = settings) }
        model.repo.initialize(model.workspace.files.id == "guest")
        val profiles = withContext(Dispatchers.IO) { ProfileLoad(model).load() }
        // Falls back to the first profile when the saved id matches none; first() throws on an
        // empty list.
        val active = profiles.firstOrNull { it.id == settings.profile } ?: profiles.first()
        model._state.update { it.copy(busy = "Ouverture de votre profil", profiles = profiles, profile = active) }
        model.initialized = true
        model.reload()
        model._state.update { it.copy(busy = "") }
    }
}
