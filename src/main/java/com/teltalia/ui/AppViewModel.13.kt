package com.teltalia.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.teltalia.data.RefreshWorker
import com.teltalia.data.Settings
import com.teltalia.data.SettingsStore
import com.teltalia.domain.Profile
import com.teltalia.domain.SourceFailure
import com.teltalia.domain.validProfileTheme
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val store = SettingsStore(application)
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    private val profileWrites = Mutex()
    private val profileEpoch = AtomicLong(0)

    fun playerPreferences(
        profile: String,
        audio: String? = null,
        subs: String? = null,
        speed: Float? = null,
        scale: Float? = null,
    ) = task {
        store.playerPreferences(profile, audio, subs, speed, scale)
    }

    fun settings(s: Settings) = task {
        store.save(s)
        // The background refresh follows the saved sync interval.
        RefreshWorker.schedule(getApplication<Application>(), s.syncHours)
    }

    fun switchProfile(p: Profile, pin: String = "") =
        task { switchProfileSteps(p, pin) }

    /**
     * Create a local profile row, then reload so every observer sees it.
     */
    fun profile(
        name: String,
        child: Boolean,
        pin: String,
        avatar: String? = null,
        themeId: String? = null,
    ) = task {
        // A child profile may never create another profile.
        require(!_state.value.profile.child)
        // A child profile can only be added once the Main profile is PIN-protected.
        if (child) {
            // Throws if no "main" profile is loaded.
            val mainPin = _state.value.profiles.first { it.id == "main" }.pinHash
            if (mainPin.isEmpty()) {
                message("Protégez d’abord le profil Principal avec un PIN.")
                return@task
            }
        }
        // The PIN is hashed off the main thread.
        val pinPair = if (pin.isNotEmpty())
            withContext(Dispatchers.Default) { hashPinPair(pin) }
        else "" to ""
        withContext(Dispatchers.IO) { repo.saveProfile(name, child, pinPair, avatar, themeId) }
        reload()
    }

    /** Name and theme are changed together in one profile update. */
    suspend fun editProfile(profile: Profile, name: String, themeId: String) {
        val trimmed = name.trim()
        // For example "  Léa  " is stored as "Léa"; a blank name, more than 40 characters or an
        // invalid theme throws.
        require(trimmed.isNotEmpty() && trimmed.length <= 40 && validProfileTheme(themeId))
        updateProfile(profile.id) { it.copy(name = trimmed, themeId = themeId) }
    }

    fun profileAvatar(profile: Profile, avatar: String) = task {
        val previous = profile.avatar
        updateProfile(profile.id) { current ->
            check(previous == null || current.avatar == previous)
            current.copy(avatar = avatar)
        }
    }

    /** Applies [transform] to the stored profile [id] inside one database
     * transaction, serialised by [profileWrites], and publishes the result.
     * A child profile may only edit its own row. */
    private suspend fun updateProfile(id: String, transform: (Profile) -> Profile) {
        profileWrites.withLock {
            // Checked inside the lock, against the profile active when the write runs.
            require(!_state.value.profile.child || _state.value.profile.id == id)
            // The row is re-read and transformed inside one transaction, so the change applies to
            // the stored profile rather than the caller's possibly stale copy.
            val updated = withContext(Dispatchers.IO) {
                repo.db.transaction {
                    val fresh = repo.db.profiles().firstOrNull { it.id == id }
                        ?: throw SourceFailure("Ce profil n’est plus disponible.")
                    transform(fresh).also { repo.db.updateProfile(it) }
                }
            }
            // The epoch is bumped and state published on the main thread, only after the
            // transaction succeeded.
            withContext(Dispatchers.Main.immediate) {
                profileEpoch.incrementAndGet()
                _state.update { s ->
                    s.copy(
                        profiles = s.profiles.map { if (it.id == id) updated else it },
                        profile = if (s.profile.id == id) updated else s.profile,
                    )
                }
            }
        }
    }

}
