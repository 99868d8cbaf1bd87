package com.teltalia.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.teltalia.domain.Media
import com.teltalia.domain.PlaybackState
import com.teltalia.domain.SeriesFollow
import com.teltalia.domain.canAccess
import com.teltalia.domain.preferredActiveSources
import java.util.concurrent.CancellationException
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
    private val _state = MutableStateFlow(
        UiState(
            settings = AppSettings(
                onboarded = repo.appPrefs.isOnboarded,
                pinStartup = repo.appPrefs.pinStartup,
                offlineSources = repo.appPrefs.offlineSources,
                fullEpg = repo.appPrefs.fullEpg,
                timeshift = repo.appPrefs.timeshift,
                autoRefreshMinutes = repo.appPrefs.autoRefreshMinutes,
                playerBackend = repo.appPrefs.playerBackend,
                subtitleSize = repo.appPrefs.subtitleSize,
                subtitleColor = repo.appPrefs.subtitleColor,
                subtitleBg = repo.appPrefs.subtitleBg,
                audioBoost = repo.appPrefs.audioBoost,
            )
        )
    )
    val state: StateFlow<UiState> = _state
    private val favoriteWrites = Mutex()
    private val favoriteEpoch = AtomicLong()
    // Optimistic favorite toggles not yet confirmed, keyed by profile id and media id.
    private val favoritePending: MutableMap<Pair<String, String>, Boolean> = linkedMapOf()
    private val followEpoch = AtomicLong()
    private val followPending: MutableMap<Pair<String, String>, SeriesFollow> = linkedMapOf()

    fun favorite(m: Media): Job {
        val pid = _state.value.profile.id
        val old = _state.value.states[m.id] ?: PlaybackState(pid, m.id)
        val next = !old.favorite
        val key = pid to m.id
        favoriteEpoch.incrementAndGet()
        synchronized(favoritePending) { favoritePending[key] = next }
        // Show the toggle at once; the stored value is written afterwards.
        _state.update { current -> current.copy(states = current.states + (m.id to old.copy(favorite = next))) }
        updateSuggestions()
        return task {
            // Favorite writes run one at a time.
            favoriteWrites.withLock {
                try {
                    withContext(Dispatchers.IO) { repo.db.setFavorite(pid, m.id, next) }
                } catch (e: Exception) {
                    // Coroutine cancellation arrives as this exception, so rethrow it instead of
                    // treating it as a failed write.
                    if (e is CancellationException) {
                        throw e
                    }
                    // Roll back to the stored value unless a newer toggle has replaced this one.
                    val stored = withContext(Dispatchers.IO) { repo.db.getState(pid, m.id).favorite }
                    // Roll back only if this toggle is still the latest one for the key; a newer
                    // toggle overwrites the entry and owns the visible value.
                    val stillPending = synchronized(favoritePending) { favoritePending[key] == next }
                    if (stillPending) _state.update { current ->
                        if (current.profile.id == pid) {
                            current.copy(
                                states = current.states + (m.id to (current.states[m.id]
                                    ?: old).copy(favorite = stored))
                            )
                        } else {
                            current
                        }
                    }
                    throw e
                } finally {
                    favoriteEpoch.incrementAndGet()
                    // Clear the entry only if it still holds this toggle's value, so a newer
                    // toggle's pending entry survives.
                    synchronized(favoritePending) { if (favoritePending[key] == next) favoritePending.remove(key) }
                }
            }
        }
    }

    private suspend fun refreshFollows() {
        val before = _state.value
        // Capture the epoch before the reads so any follow change during them invalidates this
        // result.
        val version = followEpoch.get()
        val follows = withContext(Dispatchers.IO) { repo.db.follows(before.profile.id) }
        val baseline = withContext(Dispatchers.IO) { repo.db.followedSeries(before.profile.id) }
        withContext(Dispatchers.Main.immediate) {
            _state.update { now ->
                if (now.profile.id != before.profile.id || now.settings.profile != before.settings.profile || followEpoch.get() != version) {
                    return@update now
                }
                val merged = follows.toMutableMap()
                synchronized(followPending) {
                    // Unconfirmed follow changes for the current profile override the stored rows.
                    followPending.filterKeys { it.first == now.profile.id }
                        .forEach { (key, value) -> merged[key.second] = value }
                }
                // distinctBy keeps the first match, so a stored show wins over the in-memory copy
                // with the same id.
                val eligible = (baseline + now.followedSeries).distinctBy { it.id }.filter { show ->
                    val follow = merged[show.id]
                    follow?.following == true &&
                            show.sourceId in now.sources.preferredActiveSources().map { it.id } &&
                            canAccess(show, now.profile, now.unlocked, now.hidden)
                }
                now.copy(follows = merged, followedSeries = eligible, followsLoading = false)
            }
        }
    }

}
