package com.teltalia.ui

import com.teltalia.domain.Profile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Switching to a child profile is refused until the main profile has a PIN, because leaving a
 * child profile is checked against that PIN.
 */
internal suspend fun AppViewModel.switchProfileSteps(p: Profile, pin: String) {
    if (p.child) {
        // first throws NoSuchElementException if no profile has id "main".
        val main = _state.value.profiles.first { it.id == "main" }
        if (main.pinHash.isEmpty()) { message("Définissez d’abord un PIN pour le profil Principal."); return }
    }
    val cur = _state.value.profile
    // Reselecting the current child profile skips this branch and falls to the target's own PIN
    // check.
    if (cur.child && p.id != cur.id) {
        // Child → another profile: must verify the MAIN profile's PIN.
        val main = _state.value.profiles.first { it.id == "main" }
        val ok = withContext(Dispatchers.Default) { verifyPin(pin, main) };  if (!ok) { message("Code PIN incorrect."); return }
    } else if (p.pinHash.isNotEmpty()) {
        // Target is PIN-protected: verify its own PIN.
        val ok = withContext(Dispatchers.Default) { verifyPin(pin, p) };  if (!ok) { message("Code PIN incorrect."); return }
    }
    // Rows are cleared before the store switches, so the previous profile's rows are not shown
    // under the new one.
    _state.update { it.copy(liveChannels = emptyList(), liveSelection = "builtin:french-channels") }
    store.selectProfile(p.id)
    // Wait until the store has switched to the selected profile's settings.
    val st = store.flow.first { it.profile == p.id }; _state.update { it.copy(settings = st) }
    // Runs only after the new profile's settings are in state.
    reload()
}
