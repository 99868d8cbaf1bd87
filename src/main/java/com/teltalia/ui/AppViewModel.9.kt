package com.teltalia.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.teltalia.KbeApp
import com.teltalia.domain.ContinueEntry
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.PlaybackState
import com.teltalia.domain.SeriesFollow
import com.teltalia.domain.reachedResumeEnd
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    /**
     * Seeded with the clock so generations stay comparable with updatedAt values already stored.
     */
    private val progressSequence = AtomicLong(System.currentTimeMillis())
    private val followEpoch = AtomicLong()
    private val followWrites = Mutex()
    // Optimistic follow states per (profile, series) that are not yet persisted.
    private val followPending = mutableMapOf<Pair<String, String>, SeriesFollow>()

    fun follow(media: Media): Job {
        require(media.kind == MediaKind.SERIES)
        requireAccess(media)
        // The profile is captured now, so the write and pending entry stay with this profile even
        // if it changes before the task runs.
        val profile = _state.value.profile.id
        val existing = _state.value.follows[media.id]
        // Toggles the current state. A series with no entry counts as not followed, so the first
        // call follows it.
        val desired = SeriesFollow(media.id, !(existing?.following ?: false), System.currentTimeMillis())
        followEpoch.incrementAndGet()
        synchronized(followPending) { followPending[profile to media.id] = desired }
        _state.update { current ->
            current.copy(
                follows = current.follows + (media.id to desired),
                followedSeries = if (desired.following) (current.followedSeries + media).distinctBy { it.id }
                    else current.followedSeries.filterNot { it.id == media.id }
            )
        }
        return task {
            // Follow writes persist one at a time, in the order the lock is taken.
            followWrites.withLock {
                try {
                    withContext(Dispatchers.IO) { persistFollow(profile, desired) }
                } finally {
                    followEpoch.incrementAndGet()
                    // Remove only if unchanged. A newer toggle made during this write keeps its
                    // pending entry.
                    synchronized(followPending) { if (followPending[profile to media.id] == desired) followPending.remove(profile to media.id) }
                    refreshFollows()
                }
            }
        }
    }
    fun removeContinue(entry: ContinueEntry): Job = task {
        val profile = _state.value.profile.id
        // Drop the entry from the visible list before the background removal.
        _state.update { snapshot -> snapshot.copy(continuing = snapshot.continuing.filterNot { it.display.id == entry.display.id }) }
        withContext(Dispatchers.IO) { removeContinueEntry(profile, entry) }
    }

    fun watched(m: Media, season: Int? = null, value: Boolean? = null): Job = task {
        val snapshot = _state.value
        val profile = snapshot.profile.id
        withContext(Dispatchers.IO) { markWatched(m, value, season, snapshot, profile) }
        reload()
    }
    fun progress(m: Media, position: Long, duration: Long, ended: Boolean = false): Job {
        val p = _state.value.profile
        // Strictly increasing, so two updates in the same millisecond keep their order.
        val writeGeneration = progressSequence.updateAndGet { previous -> maxOf(previous + 1, System.currentTimeMillis()) }
        // Runs on the application's persistence scope so it outlives the ViewModel; an older
        // write never overwrites a newer stored playback state.
        return (getApplication() as KbeApp).persistenceScope.launch {
            repo.db.transaction {
                val current = repo.db.state(p.id, m.id) ?: PlaybackState(p.id, m.id)
                if (current.updatedAt>writeGeneration) return@transaction
                val normalizedPosition = position.coerceAtLeast(0)
                // A zero or negative duration keeps the stored duration.
                val normalizedDuration = duration.takeIf { it>0 } ?: current.durationMs
                repo.db.putState(
                    current.copy(
                        positionMs=normalizedPosition,
                        durationMs=normalizedDuration,
                        completed=ended || reachedResumeEnd(position,normalizedDuration),
                        updatedAt=writeGeneration,
                        hidden=false
                    )
                )
            }
        }
    }
}
